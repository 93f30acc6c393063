/*
 * Holds the app-wide content, settings and preference objects as static fields that stay null
 * until reinit runs.
 */
package id.co.quavinia.util;

import android.content.Context;

import id.co.quavinia.core.ContentManager;
import id.co.quavinia.core.ContentManager2;
import id.co.quavinia.core.AppSettings;

public class Managers {
    private static ContentManager2 articleManager;
    private static ContentManager settingsManager;
    private static AppSettings prefManager;

    /**
     * Each call rebuilds the settings manager and reloads categories. The article manager is
     * created once and afterwards only receives the new category list, and preferences are created
     * and load their cache only on the first call.
     */
    public static void reinit(Context context) {
        AppLogger.log("JBabeArticleManager", "Reinit");
        settingsManager = new ContentManager(context);
        settingsManager.loadCategories();

        if (articleManager == null) {
            articleManager = new ContentManager2(context, settingsManager.getCategories());
        } else {
            articleManager.setCategories(settingsManager.getCategories());
        }

        if (prefManager == null) {
            prefManager = new AppSettings(context);
            prefManager.loadCache();
        }
    }

    public static ContentManager2 getArticleManager() {
        return articleManager;
    }

    public static ContentManager getSettingsManager() {
        return settingsManager;
    }

    public static AppSettings getPrefManager() {
        return prefManager;
    }

}
