// Stand-in for the platform: an app's metadata (read from the host's app table by AppMetadataCache).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    String id;
    LocaleString name;
    String isv;
    String homeNum;
    boolean allUserApp;

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getIsv() {
        return isv;
    }

    public String getHomeNum() {
        return homeNum;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }
}
