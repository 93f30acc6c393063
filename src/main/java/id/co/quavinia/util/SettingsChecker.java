/*
 * Reports whether the last breaking-news id in settings differs from oldId, returning true on any
 * difference.
 */
package id.co.quavinia.util;

import id.co.quavinia.core.AppSettings;

public class SettingsChecker {

    public static boolean isChanged(AppSettings settings, long oldId) {
        boolean changed = false;

        long newId = settings.getNotifBreakingNewsLastId();

        if (newId != oldId) {
            changed = true;
        }

        return changed;
    }
}
