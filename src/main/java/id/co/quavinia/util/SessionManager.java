/*
 * Lazily created singleton whose clear() resets the paging of every feed in ContentListManager and
 * empties the article manager's loaded contents.
 */
package id.co.quavinia.util;

import id.co.quavinia.core.ContentListManager;

/**
 * The reading session's in-memory state: the feeds' paging cursors and the loaded article lists.
 */
public class SessionManager {

    private static SessionManager instance;

    public static SessionManager getInstance() {
        // Created on the first call and never replaced afterwards.
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Ends the session: the next one pages the feeds from their first page.
     */
    public void clear() {
        ContentListManager.getInstance().resetAll();
        // When no article manager exists yet, only the feeds are reset.
        if (Managers.getArticleManager() != null) {
            Managers.getArticleManager().clearContents();
        }
    }
}
