package id.co.quavinia.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import id.co.quavinia.util.AppLogger;

import technology.mainspring.babenews.R;

/**
 * Runs a fullscreen player and reports the playback position and playing state back through a
 * local broadcast when it closes.
 */
public class FullscreenYoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {
    private final String TAG = "FullscreenYoutubePlayerActivity";

    private String videoId;
    private YouTubePlayer.PlayerStyle playerStyle;
    private boolean autoPlay;
    private int startTimeMillis;
    private YouTubePlayer player;

    /**
     * Called when the YouTubePlayer was initialized
     *
     * @param provider       The provider used for creating the YouTubePlayer
     * @param youTubePlayer  Newly initialized YouTubePlayer
     * @param wasRestored    Whether an already initialized YouTubePlayer was restored
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {

        AppLogger.log(TAG, "youtube id: " + (videoId == null ? "null" : videoId));
        if (videoId == null) {
            AppLogger.log(TAG, "video id null");
        } else {
            // Listener and style setup happens only when a video id exists; otherwise player stays
            // null and later calls on it fall into the catch blocks.
            player = youTubePlayer;
            player.setPlayerStateChangeListener(this);
            player.setOnFullscreenListener(this);
            player.setFullscreenControlFlags(10);
            player.setPlayerStyle(playerStyle);
            player.setFullscreen(true);

            // Both branches start at startTimeMillis; only the autoPlay branch loads (and plays)
            // instead of cueing.
            if (autoPlay) {
                player.loadVideo(videoId, startTimeMillis);
            } else {
                player.cueVideo(videoId, startTimeMillis);
            }
        }
    }

    /**
     * Called when the provider failed to initialize a YouTubePlayer
     *
     * @param arg0 YouTubeProvider which failed to initialize
     * @param arg1 The reason why it failed to initialize
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult arg1) {
    }

    /**
     * Called when the player enters or leaves fullscreen; leaving it closes this activity.
     *
     * @param isFullscreen Whether the player is now in fullscreen
     */
    @Override
    public void onFullscreen(boolean isFullscreen) {

        if (!isFullscreen) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Forces landscape mode for smartphones
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Get fullscreen intent then launch the player
        videoId = getIntent().getStringExtra("video_id");
        playerStyle = (YouTubePlayer.PlayerStyle) getIntent().getSerializableExtra("player_style");
        // A missing or non-matching "player_style" extra falls back to DEFAULT.
        if (playerStyle == null) {
            playerStyle = YouTubePlayer.PlayerStyle.DEFAULT;
        }
        // Defaults: autoplay on, start at 0 ms.
        autoPlay = getIntent().getBooleanExtra("auto_play", true);
        startTimeMillis = getIntent().getIntExtra("start_time_millis", 0);

        YouTubePlayerView youTubeView = new YouTubePlayerView(this);
        youTubeView.initialize(getResources().getString(R.string.developer_key), this);

        setContentView(youTubeView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        youTubeView.setBackgroundResource(android.R.color.black);
    }

    /**
     * Left empty without calling super, so no instance state is saved for this activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Back first asks the player to leave fullscreen, which closes the activity through the
     * fullscreen callback; if player is null the exception path finishes directly.
     */
    @Override
    public void onBackPressed() {
        try {
            player.setFullscreen(false);
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        sendExitBroadcast();
    }

    /**
     * Any failure reading the player leaves the position at 0 and autoPlay at false.
     */
    private void sendExitBroadcast() {

        int startTimeMillis = 0;
        boolean autoPlay = false;

        try {
            startTimeMillis = player.getCurrentTimeMillis();
            autoPlay = player.isPlaying();
        } catch (Exception e) {
            startTimeMillis = 0;
        }

        Intent intent = new Intent("fullscreen_exit_event");
        intent.putExtra("start_time_millis", startTimeMillis);
        intent.putExtra("auto_play", autoPlay);
        LocalBroadcastManager.getInstance(FullscreenYoutubePlayerActivity.this).sendBroadcast(intent);
    }

    /**
     * Called when the player starts loading a video so the user interface can be updated.
     */
    @Override
    public void onLoading() {
        AppLogger.log(TAG, "onLoading");
    }

    /**
     * Called when the player finishes loading a video so the user interface can be updated.
     *
     * @param s The video id of loaded video
     */
    @Override
    public void onLoaded(String s) {
        AppLogger.log(TAG, "onLoaded: " + s);
    }

    /**
     * Called when the player could not load a video so the user interface can be updated.
     *
     * @param errorReason The reason for why the youtube player could not load a video.
     */
    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        AppLogger.log(TAG, "onError: " + errorReason.name());
        // Only an unexpected service disconnection closes the activity; other errors are just
        // logged.
        if (errorReason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
            finish();
        }
    }

    @Override
    public void onAdStarted() {
    }

    /**
     * Called when the player starts playing a video so the user interface can be updated.
     */
    @Override
    public void onVideoStarted() {
        AppLogger.log(TAG, "onVideoStarted");
    }

    /**
     * Called when the player finishes playing a video so the user interface can be updated.
     */
    @Override
    public void onVideoEnded() {
        AppLogger.log(TAG, "onVideoEnded");
    }
}
