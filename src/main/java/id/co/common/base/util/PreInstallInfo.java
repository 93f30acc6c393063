/*
 * Looks up one string from the app's own manifest meta-data through the package manager.
 */
package id.co.common.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the pre-install marks a device maker puts in the app's manifest meta-data.
 */
public class PreInstallInfo {

    /**
     * Returns null when the key is not set.
     */
    public static String getPreInstallValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.getString also gives null when the key holds a non-string value, such as a
            // number written in the manifest.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
