/*
 * Builds the User-Agent string for a request, choosing one of four fixed formats by a numeric
 * source.
 */
package id.co.quavinia.core;

import android.content.Context;
import android.os.Build;

import id.co.quavinia.util.AppUtils;

public class UserAgentHelper {

    public static final AppUtils.Edition region = AppUtils.Edition.KMalaysia;

    /**
     * Sources 0 and 2 append the app version and the Android release, 1 uses no version, and 3
     * appends only the app version. Any other value keeps the default "BacaBerita".
     */
    public static String buildUserAgent(Context context, int source) {
        String agent = "BacaBerita";

        switch (source) {
            case 0: {
                agent = "BabeNewsAndro/" + AppUtils.getVersionName(context)
                        + " (Linux; U; Android " + Build.VERSION.RELEASE + "; en-us) Mobile Safari";
            } break;
            case 1: {
                agent = "BabeNewsAndro (Linux; U; Android; en-us) Mobile Safari";
            } break;
            case 2: {
                agent = "BabeNews App/" + AppUtils.getVersionName(context)
                        + " (Linux; U; Android " + Build.VERSION.RELEASE + "; en-us) Mobile Safari";
            } break;
            case 3: {
                agent = "BabeNews App/" + AppUtils.getVersionName(context);
            } break;
        }

        return agent;
    }
}
