/*
 * WebViewClient that reports page progress to a Listener. In forwarding mode every loaded resource
 * URL is passed on. Otherwise resource loads are counted per page and turned into a "7" or "14"
 * milestone and a "21" finish report, depending on whether a navigation went through
 * shouldOverrideUrlLoading. A page start resets the counters, completion is reported at most once
 * per page, and errors clear all state.
 */
package id.co.quavinia.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TrackingWebViewClient extends WebViewClient {
    // {{@methods
    public interface Listener {
        void onLoadStarted(String url);
        void onResourceLoaded(String url);
        void onLoadFinished(String url);
        void onError(int responseCode, String responseMessage, String requestUrl);
    }

    // }}

    private final Listener listener;
    private String currentUrl;
    private boolean forwardResources = false;
    private int loadStep = 0;           // 0 for load start, 7 for after redirect, 14 for no redirect, 21 for done
    /**
     * Ensures that at most one of the "7" and "14" milestones is reported per page.
     */
    private boolean milestoneReported = false;
    /**
     * Shared by onPageFinished and the 21st-step check, so completion reaches the listener once
     * per page.
     */
    private boolean pageFinished = false;
    private boolean redirectSeen = false;

    // {{@constructors
    public TrackingWebViewClient(boolean forwardResources, Listener listener) {
        this.forwardResources = forwardResources;
        this.listener = listener;
    }

    // }}

    // {{@overrides
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading market links and that one ad host. Any
        // other URL loads normally and marks a redirect as seen.
        boolean result = url.startsWith("market://") || url.startsWith("http://onclickads.net");
        if (!result) {
            redirectSeen = true;
        }

        return result;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // redirectSeen is not cleared here, so a navigation seen before this page started still
        // counts for its milestones.
        currentUrl = url;
        loadStep = 0;
        milestoneReported = false;
        pageFinished = false;

        if (listener != null) {
            listener.onLoadStarted(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Finish events for any URL other than the last started one are ignored.
        if (url.equals(currentUrl) && !pageFinished) {
            pageFinished = true;
            if (listener != null) {
                listener.onLoadFinished(url);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (listener != null) {
            // State, including redirectSeen, is reset only when a listener exists, and always
            // before the error is reported.
            resetState();
            listener.onError(errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        if (listener != null) {
            resetState();
            listener.onError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (forwardResources) {
            if (listener != null) {
                listener.onResourceLoaded(url);
            }
        } else {
            // loadStep is checked before it is incremented, so the 8th counted load sees 7, the
            // 15th sees 14 and the 22nd sees 21. For example, with a redirect seen, the 8th load
            // reports "7". The 22nd load then reports "21" unless onPageFinished has already
            // reported.
            switch (loadStep) {
                case 7:
                    if (redirectSeen && listener != null && !milestoneReported) {
                        milestoneReported = true;
                        listener.onResourceLoaded("7");
                    }
                    break;
                case 14:
                    if (!redirectSeen && listener != null && !milestoneReported) {
                        milestoneReported = true;
                        listener.onResourceLoaded("14");
                    }
                    break;
                case 21:
                    if (!pageFinished && listener != null) {
                        pageFinished = true;
                        listener.onLoadFinished("21");
                    }
                    break;
            }

            loadStep += 1;
        }
    }

    // }}

    // {{@helpers
    private void resetState() {
        loadStep = 0;
        milestoneReported = false;
        pageFinished = false;
        redirectSeen = false;
    }

    // }}
}
