/*
 * Debug logger that prints only when AppUtils reports a pre-release build, using the context
 * stored by setContext, which is null until that is called. Long messages are split into
 * 4000-character pieces, so a 9000-character message prints as 4000, 4000 and 1000.
 */
package id.co.quavinia.util;

import android.content.Context;
import android.util.Log;

public class AppLogger {

    private static Context appContext;

    public static void setContext(final Context context) {
        appContext = context;
    }

    public static void log(final String tag, final String message) {
        if (AppUtils.isPreReleaseBuild(appContext)) {
            logChunked(tag, message);
        }
    }

    private static void logChunked(final String tag, final String message) {
        if (message.length() > 4000) {
            try {
                Log.d(tag, message.substring(0, 4000));
                logChunked(tag, message.substring(4000));
            }
            catch (OutOfMemoryError | Exception e) {
                // Exceptions and out-of-memory errors are printed and swallowed here, so they do
                // not reach callers. Any remaining chunks are dropped.
                e.printStackTrace();
            }
        } else {
            try {
                Log.d(tag, message);
            }
            catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
            }
        }
    }
}
