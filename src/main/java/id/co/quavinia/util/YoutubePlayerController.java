/*
 * Hosts one embedded YouTube player fragment inside an InterceptFrameLayout of a
 * BaseThemeActivity. start picks a container id, replaces any earlier player fragment, arms a 2000
 * ms watchdog (this Runnable) and begins initialization. Success cancels the watchdog and loads or
 * cues the video; failure opens the video in the internal browser; a watchdog that fires resets
 * state and reports onPlayerCrash. initialized stays true while a setup is pending and blocks
 * overlapping starts. Going fullscreen hands playback to another activity and registers this
 * receiver to restart the embedded player on that activity's exit broadcast.
 */
package id.co.quavinia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.activity.EventWebActivity;
import id.co.quavinia.ui.activity.FullscreenYoutubePlayerActivity;
import id.co.quavinia.ui.component.InterceptFrameLayout;

import technology.mainspring.babenews.R;

public class YoutubePlayerController extends BroadcastReceiver implements
        com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener, com.google.android.youtube.player.YouTubePlayer.OnInitializedListener,
        com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener, com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener,
        Runnable {

    private final String logTag = "YoutubeInitializer";

    private final BaseThemeActivity activity;

    /**
     * Created without a looper argument, so run() is posted to the thread that constructed this
     * controller.
     */
    private final Handler handler;

    private PlayerCallback callback;

    /**
     * Set only in onInitializationSuccess, and cleared to null by the failure and watchdog paths.
     */
    private com.google.android.youtube.player.YouTubePlayer player;

    private InterceptFrameLayout layout;

    private String videoId;

    /**
     * Container id of the fragment from the last successful setup, which is also its fragment tag
     * for later removal; 0 means there is none.
     */
    private int fragmentId;

    /**
     * Start offset handed to loadVideo or cueVideo.
     */
    private int startSeconds;

    /**
     * Identifies the item the current layout belongs to. updateLayout compares it to decide
     * whether a new layout takes over the player's container id.
     */
    private long startTimeMillis;

    private boolean autoPlay;

    private int slotIndex;

    /**
     * Set when startPlayer begins a setup and cleared by success, failure or the watchdog. While
     * it is true, further startPlayer calls do nothing.
     */
    private boolean initialized;

    private int containerId;

    public interface PlayerCallback {
        void onPlayerCrash();

        void onPlayerReleased();
    }

    public YoutubePlayerController(BaseThemeActivity activity,
                                   PlayerCallback callback) {
        this.activity = activity;
        this.callback = callback;

        handler = new Handler();

        initialized = false;
        fragmentId = 0;
        startSeconds = 0;
        autoPlay = false;
    }

    /**
     * Always requests autoplay. Only the fullscreen exit broadcast can ask for a start without it.
     */
    public void start(InterceptFrameLayout layout, long startTimeMillis,
                      String videoId, int slotIndex, int startSeconds) {
        startPlayer(layout, startTimeMillis, videoId, slotIndex, startSeconds,
                true);
    }

    private void startPlayer(final InterceptFrameLayout layout,
                             long startTimeMillis, String videoId, int slotIndex,
                             int startSeconds, boolean autoPlay) {
        // Nothing happens if the activity is gone or a setup is pending. Exceptions thrown during
        // setup are swallowed.
        boolean isAlive = PopupHelper.isActivityAlive(activity);

        try {

            if (isAlive) {
                if (!initialized) {
                    initialized = true;

                    this.startSeconds = startSeconds;
                    this.autoPlay = autoPlay;
                    this.slotIndex = slotIndex;
                    this.startTimeMillis = startTimeMillis;
                    this.videoId = videoId;
                    this.layout = layout;

                    // find a free container id, or reuse one already held by an InterceptFrameLayout
                    containerId = 9999 + slotIndex * 100;
                    // For example, slotIndex 2 starts at 10199. If a view that is not an
                    // InterceptFrameLayout already uses that id, 10200 is tried next, and so on
                    // until an unused id or an InterceptFrameLayout is found.
                    while (true) {
                        if (activity.findViewById(containerId) != null) {
                            if (activity.findViewById(containerId) instanceof InterceptFrameLayout) {
                                break;
                            }
                        } else {
                            break;
                        }

                        containerId++;
                    }

                    this.layout.setId(containerId);

                    final com.google.android.youtube.player.YouTubePlayerSupportFragment youtubeFragment = com.google.android.youtube.player.YouTubePlayerSupportFragment
                            .newInstance();

                    FragmentManager fragmentManager = activity
                            .getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager
                            .beginTransaction();

                    // The previous player is paused and released before its fragment is removed.
                    // If it was already released, the exception is logged and ignored.
                    if (player != null) {
                        try {
                            player.pause();
                            player.release();
                        } catch (Exception e) {
                            AppLogger
                                    .log(logTag, "err: youtube player has been released.");
                        }
                    }

                    // The old fragment is looked up by the tag it was added under, which is its
                    // container id as text.
                    if (fragmentId != 0) {
                        fragmentTransaction.remove(fragmentManager
                                .findFragmentByTag(fragmentId + ""));
                    }

                    fragmentTransaction.add(containerId, youtubeFragment, containerId
                            + "");
                    fragmentTransaction.commitAllowingStateLoss();

                    // If neither initialization callback cancels this within 2000 ms, run() treats
                    // the player as crashed.
                    handler.postDelayed(this, 2000);

                    // Touches to the player stay blocked until playback starts, pauses or stops.
                    layout.setDisableChildTouch(true);

                    youtubeFragment.initialize(
                            activity.getResources()
                                    .getString(R.string.developer_key),
                            YoutubePlayerController.this);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * If no player exists yet, the call fails on null and is swallowed, leaving autoPlay
     * unchanged.
     */
    public void pausePlayer() {
        try {
            player.pause();
            autoPlay = false;
        } catch (Exception e) {
        }
    }

    public void releasePlayer() {
        pausePlayer();
        if (callback != null) {
            callback.onPlayerReleased();
        }
    }

    // region youtube player method

    @Override
    public void onInitializationSuccess(com.google.android.youtube.player.YouTubePlayer.Provider provider,
                  com.google.android.youtube.player.YouTubePlayer youTubePlayer,
                  boolean wasRestored) {
        AppLogger
                .log(logTag, "youtube id: "
                        + (AppUtils.extractYoutubeId(videoId) == null ? "null"
                        : AppUtils.extractYoutubeId(videoId)));

        final String youtubeId = AppUtils.extractYoutubeId(videoId);

        // With no extractable id, nothing else happens: the watchdog stays armed and initialized
        // stays true. run() then fires after 2000 ms and reports a crash.
        if (youtubeId == null) {
            AppLogger.log(logTag, "video id null");
        } else {
            layout.setVisibility(View.VISIBLE);

            handler.removeCallbacks(this);

            player = youTubePlayer;
            // Records the new fragment's tag so the next startPlayer can remove it, and clears
            // initialized so a later start can proceed.
            fragmentId = containerId;
            initialized = false;

            player.setOnFullscreenListener(this);
            player.setPlayerStateChangeListener(this);
            player.setFullscreenControlFlags(8);
            player.setPlaybackEventListener(this);

            // autoPlay chooses between loadVideo, which starts playback, and cueVideo, which only
            // prepares the video at the offset.
            if (autoPlay) {
                player.loadVideo(youtubeId, startSeconds);
            } else {
                player.cueVideo(youtubeId, startSeconds);
            }
        }
    }

    @Override
    public void onInitializationFailure(com.google.android.youtube.player.YouTubePlayer.Provider arg0,
                  com.google.android.youtube.player.YouTubeInitializationResult errorReason) {

        handler.removeCallbacks(this);

        player = null;
        fragmentId = 0;
        layout.setVisibility(View.GONE);
        initialized = false;

        // Falls back to the internal browser, passing the stored videoId value as the page URL.
        openInternalBrowser(videoId);
    }

    private void openInternalBrowser(String url) {

        Intent intent = new Intent(activity, EventWebActivity.class);
        intent.putExtra(
                "id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", true);
        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE", activity
                .getResources().getString(R.string.txt_internal_browser));
        intent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void run() {
        AppLogger.log(logTag, "onYoutubeCrash");

        handler.removeCallbacks(YoutubePlayerController.this);

        // Returns the controller to its constructor state, with no player or fragment, before
        // notifying the callback.
        player = null;
        fragmentId = 0;
        initialized = false;
        startSeconds = 0;
        autoPlay = false;

        callback.onPlayerCrash();
    }

    // endregion

    // region playback event listener
    @Override
    public void onPlaying() {
        AppLogger.log(logTag, "onPlaying");
        layout.setDisableChildTouch(false);
    }

    @Override
    public void onPaused() {
        AppLogger.log(logTag, "onPaused");
        layout.setDisableChildTouch(false);
    }

    @Override
    public void onStopped() {
        AppLogger.log(logTag, "onStopped");
        layout.setDisableChildTouch(false);
    }

    @Override
    public void onBuffering(boolean isBuffering) {
        AppLogger.log(logTag, "onBuffering: " + isBuffering);
    }

    @Override
    public void onSeekTo(int position) {
        AppLogger.log(logTag, "onSeekTo: " + position);
    }
    // endregion

    // region fullscreen listener

    @Override
    public void onFullscreen(boolean isFullscreen) {
        AppLogger.log(logTag, "onFullscreen: " + isFullscreen);

        // Registers for the exit broadcast before launching the fullscreen activity with the
        // extracted id, the playing state and the current position. It then immediately cancels
        // fullscreen on the embedded player.
        if (isFullscreen) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(YoutubePlayerController.this, new IntentFilter("fullscreen_exit_event"));
            Intent intent = new Intent(activity, FullscreenYoutubePlayerActivity.class);
            intent.putExtra("video_id", AppUtils.extractYoutubeId(videoId));
            intent.putExtra("auto_play", player.isPlaying());
            intent.putExtra("start_time_millis", player.getCurrentTimeMillis());
            activity.startActivity(intent);

            player.setFullscreen(false);
        }
    }
    // endregion

    // region playback event listener
    @Override
    public void onLoading() {
        AppLogger.log(logTag, "onLoading");
    }

    @Override
    public void onLoaded(String videoId) {
        AppLogger.log(logTag, "onLoaded: " + videoId);
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {
        AppLogger.log(logTag, "onVideoStarted");
    }

    @Override
    public void onVideoEnded() {
        AppLogger.log(logTag, "onVideoEnded");
    }

    // endregion

    // region error listeners

    @Override
    public void onError(com.google.android.youtube.player.YouTubePlayer.ErrorReason errorReason) {
        AppLogger.log(logTag, "onError: " + errorReason.name());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Restarts the embedded player in the same layout and slot, using the position and play
        // state from the broadcast (defaults 0 and true). It then unregisters, so each fullscreen
        // session triggers one restart. The restart is skipped if a setup is still pending.
        if (intent.getAction().equals("fullscreen_exit_event")) {
            int startTimeMillis = intent.getIntExtra("start_time_millis", 0);
            boolean autoPlay = intent.getBooleanExtra("auto_play", true);
            startPlayer(layout, this.startTimeMillis, videoId, slotIndex, startTimeMillis, autoPlay);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(YoutubePlayerController.this);
        }
    }

    // endregion

    // region getter
    public InterceptFrameLayout getLayout() {
        return layout;
    }
    // endregion

    public void updateLayout(InterceptFrameLayout layout, long startTimeMillisec) {
        // A new layout for the same startTimeMillis takes the old layout's id. A layout that
        // already carries that id but belongs to a different item has its id bumped by one, so it
        // no longer matches the container that holds the player.
        if (this.startTimeMillis == startTimeMillisec
                && this.layout != null) {
            layout.setId(this.layout.getId());
        }

        if (this.layout != null && layout.getId() == this.layout.getId()
                && this.startTimeMillis != startTimeMillisec) {
            layout.setId(layout.getId() + 1);
        }

        // The stored layout is always replaced, even when neither id rule applied.
        this.layout = layout;
    }
}
