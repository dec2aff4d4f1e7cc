// Stand-in for the platform: a text in several languages, keyed by locale id (zh_CN, en_US...).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {
    /** The text of the current request's language, null when it has none. */
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().name());
    }

    /** Written into a text, it gives the current language's text. */
    @Override
    public String toString() {
        return getLocaleValue();
    }
}
