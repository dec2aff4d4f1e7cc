// Stand-in for the platform: one menu of an app (read from the host's menu table by AppMetadataCache).
package kd.bos.entity;

public class AppMenuInfo {
    String id;
    String formId;

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }
}
