// Stand-in for the platform: the session's open pages, as the host registered them.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, FormShowParameter> params = new ConcurrentHashMap<>();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Registers an open page under its page id, with an empty page cache; gives its view. */
    public IFormView register(FormShowParameter param) {
        Map<String, String> cache = new ConcurrentHashMap<>();
        IPageCache pageCache = new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
        IFormView view = new IFormView() {
            public <T> T getService(Class<T> type) {
                // Only IPageCache is served here, and any other service type gives null, whereas
                // the platform's view supplies its other services as well.
                return type == IPageCache.class ? type.cast(pageCache) : null;
            }
        };
        params.put(param.getPageId(), param);
        views.put(param.getPageId(), view);
        return view;
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        return pageId == null ? null : params.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }
}
