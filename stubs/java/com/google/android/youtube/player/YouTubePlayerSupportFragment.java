// Stand-in for the YouTube Android Player API (not served): an empty support fragment whose
// initialize reports SERVICE_MISSING to the listener on the main thread; nothing is played.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored; the failure is posted, so it arrives after initialize has
        // returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubePlayerSupportFragment.this,
                        YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
