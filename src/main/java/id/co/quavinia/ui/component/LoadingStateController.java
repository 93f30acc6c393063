/*
 * Drives a loading area made of a container, a progress bar, a title text and a retry frame,
 * switching them between four states: loading, retry, text only and hidden. The views are passed
 * in by the caller, and only their visibility, their text and the retry click listener are changed
 * here. isLoading reads the progress bar, so it is true after showLoading or a retry tap, and
 * false after hide, showRetry or showText.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import id.co.quavinia.util.PopupHelper;

public class LoadingStateController {
    private final Context context;
    private final LinearLayout container;
    private final JTextView titleView;
    private final ProgressBar progressBar;
    private final FrameLayout retryLayout;

    public LoadingStateController(Context context, LinearLayout container, JTextView txtTitle, ProgressBar progressBar,
            FrameLayout retryLayout) {
        this.context = context;
        this.container = container;
        this.titleView = txtTitle;
        this.progressBar = progressBar;
        this.retryLayout = retryLayout;
    }

    public void showLoading(String message) {
        container.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

        titleView.setText(message);
    }

    public void hide() {
        container.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
    }

    /**
     * Shows the text with the progress bar hidden, and the retry frame appears only when the
     * action is non-null. Each call replaces the previous click listener, so a tap runs only the
     * latest action. That action runs only while PopupHelper reports the context's activity as
     * alive, and the area then switches back to loading with loadingText.
     */
    public void showRetry(final Runnable retryAction, String text, final String loadingText) {
        container.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        titleView.setText(text);
        progressBar.setVisibility(View.GONE);
        if (retryAction != null) retryLayout.setVisibility(View.VISIBLE);
        else retryLayout.setVisibility(View.GONE);

        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PopupHelper.isActivityAlive(context) && retryAction != null) {
                    retryAction.run();
                    showLoading(loadingText);
                }
            }
        });
    }

    public boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    public void showText(String text) {
        titleView.setText(text);
        progressBar.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
    }
}
