package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * Host stand-in: the user session and the form views open in it, by page id. The host runs one
 * user's session, shared by the threads of its job; the host runner (or a form stand-in) puts
 * the views it opens. A page id that no open view has gives null.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    private final ThreadLocal<Boolean> requestThread = ThreadLocal.withInitial(() -> Boolean.TRUE);

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, without running its plug-ins; null when none is open. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The open view of the page with its plug-ins; null when none is open. */
    public IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }

    /** Records a view opened in this session. */
    public void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    /** Marks whether the current thread serves a client request (false: a background task). */
    public void setRequestThread(boolean isRequestThread) {
        requestThread.set(isRequestThread);
    }

    public boolean isRequestThread() {
        return requestThread.get();
    }
}
