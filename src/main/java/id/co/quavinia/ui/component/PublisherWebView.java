/*
 * Web view for publisher pages. setup turns on JavaScript and DOM storage and installs a tracking
 * client that reports loads to the listener; release swaps in a plain client.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.co.quavinia.util.TrackingWebViewClient;

/**
 * WebView showing a publisher's page, reporting its loads through a TrackingWebViewClient.
 */
public class PublisherWebView extends WebView {

    public PublisherWebView(Context context) {
        super(context);
    }

    public PublisherWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before loading, or the first page goes through the default client; forwardResources
     * is passed unchanged to the tracking client.
     */
    public void setup(boolean forwardResources, TrackingWebViewClient.Listener listener) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new TrackingWebViewClient(forwardResources, listener));
    }

    /**
     * Drops the listener, so a discarded page reports nothing more.
     */
    public void release() {
        setWebViewClient(new WebViewClient());
    }
}
