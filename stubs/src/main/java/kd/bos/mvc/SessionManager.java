package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * Host stand-in: the user session of the current thread and the form views open in it, by page
 * id. The host runner (or a form stand-in) puts the views it opens; a page id that no open view
 * has gives null.
 */
public class SessionManager {

    private static final ThreadLocal<SessionManager> CURRENT = ThreadLocal.withInitial(SessionManager::new);

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT.get();
    }

    /** The open view of the page, without running its plug-ins; null when none is open. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Records a view opened in this session. */
    public void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }
}
