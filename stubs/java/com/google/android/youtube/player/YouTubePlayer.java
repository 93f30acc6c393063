// Stand-in for the YouTube Android Player API (not served): the player interface and its
// listeners. No player is ever created here: every initialize reports SERVICE_MISSING.
package com.google.android.youtube.player;

/**
 * Declares only part of the real player interface's methods.
 */
public interface YouTubePlayer {

    void release();

    void pause();

    void loadVideo(String videoId);

    void loadVideo(String videoId, int timeMillis);

    void cueVideo(String videoId, int timeMillis);

    boolean isPlaying();

    int getCurrentTimeMillis();

    void setFullscreen(boolean fullscreen);

    void setFullscreenControlFlags(int flags);

    void setPlayerStyle(PlayerStyle style);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum PlayerStyle {
        DEFAULT,
        MINIMAL,
        CHROMELESS
    }

    /**
     * Three of the real values; others, such as NOT_PLAYABLE, are absent.
     */
    enum ErrorReason {
        UNEXPECTED_SERVICE_DISCONNECTION,
        INTERNAL_ERROR,
        UNKNOWN
    }
}
