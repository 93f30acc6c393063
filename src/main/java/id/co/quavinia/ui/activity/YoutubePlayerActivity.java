/*
 * Plays one YouTube video, whose id comes from the launching intent, in an embedded player under a
 * custom header bar whose back image closes the screen. If the player fails to initialise, or
 * reports a playback error while the activity is alive, it opens the video's watch page in
 * EventWebActivity and finishes. The player calls back into this activity both for initialisation
 * and for state changes.
 */
package id.co.quavinia.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import id.co.quavinia.util.PopupHelper;

import technology.mainspring.babenews.R;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements View.OnClickListener,
    YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {

    private String videoId;

    private YouTubePlayerView playerView;

    private FrameLayout headerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        headerContainer = (FrameLayout) findViewById(R.id.fl_header_bar);
        playerView = (YouTubePlayerView) findViewById(R.id.ytpv_video);

        // The id is read before initialize, so it is already set when onInitializationSuccess
        // loads the video.
        videoId = getIntent().getStringExtra("extra_youtube_video_id");

        // Initialisation is asynchronous; the result arrives in onInitializationSuccess or
        // onInitializationFailure.
        playerView.initialize(getString(R.string.developer_key), this);

        setHeaderView(createHeaderView());
    }

    private void setHeaderView(View headerView) {
        headerContainer.removeAllViews();
        headerContainer.addView(headerView);
    }

    private View createHeaderView() {
        View headerView = getLayoutInflater().inflate(R.layout.header_youtube_player, null);

        TextView txtTitle = (TextView) headerView.findViewById(R.id.txtTitle);
        ImageView imgLogo = (ImageView) headerView.findViewById(R.id.imgBack);

        imgLogo.setOnClickListener(this);

        Typeface tf = Typeface.createFromAsset(
            getAssets(), String.format("fonts/%s", getString(R.string.font_normal))
        );
        txtTitle.setTypeface(tf);

        return headerView;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
                           boolean wasRestored) {
        // The state listener is registered before loadVideo, so a load error also reaches onError.
        player.setPlayerStateChangeListener(this);
        player.loadVideo(videoId);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                             YouTubeInitializationResult result) {
        // Any result other than SUCCESS sends the user to the web page, so the video can still be
        // watched.
        if (result != YouTubeInitializationResult.SUCCESS) {
            openVideoInWebPage();
        }
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onLoaded(String reason) {
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onVideoEnded() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason result) {
        // A player error opens the video's web page instead, but only while the activity is still
        // alive, so nothing is opened after it has finished.
        if (PopupHelper.isActivityAlive(this)) {
            openVideoInWebPage();
        }
    }

    private void openVideoInWebPage() {
        // Builds the watch URL from videoId and passes a title and an open-externally flag to the
        // web screen.
        Intent webIntent = new Intent(this, EventWebActivity.class);
        webIntent.putExtra(
            "id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL",
            "https://www.youtube.com/watch?v=" + videoId
        );
        webIntent.putExtra(
            "id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE",
            getString(R.string.txt_label_video)
        );
        webIntent.putExtra("id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", true);
        startActivity(webIntent);

        // Finishing means Back from the web page skips this failed player screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;

            default: break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view reference is dropped once the activity is destroyed.
        playerView = null;
    }
}
