// Stand-in for the YouTube Android Player API (not served): the YouTube service is never
// available here, as on a device without the YouTube app.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
