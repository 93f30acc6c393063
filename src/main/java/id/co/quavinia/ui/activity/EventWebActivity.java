/*
 * Shows a web page passed by intent in a PublisherWebView, with a dotted progress line that
 * updates as resources load. A toolbar action to open the same address in an external browser is
 * added only when the intent asks for it. Back presses move through the web view's history before
 * leaving the screen.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.PublisherWebView;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackingWebViewClient;

import technology.mainspring.babenews.R;

public class EventWebActivity extends BaseThemeActivity
{
    private PublisherWebView webView;

    /**
     * Handles the open-in-browser action only while the activity is alive, reading the source URL
     * from the intent at click time.
     */
    private final View.OnClickListener openBrowserListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(PopupHelper.isActivityAlive(EventWebActivity.this))
            {
                switch(v.getId())
                {
                    case R.id.actionOpenBrowser:
                        String tempUrl = null;
                        if(getIntent().getExtras() != null)
                            tempUrl = getIntent().getExtras().getString("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL");

                        try
                        {
                            String url = "http://www.newsportal.example";
                            // The fixed address is used only when the intent gave no source URL.
                            if(tempUrl != null) url = tempUrl;

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                        catch(Exception e)
                        {
                            // Failures while starting the browser, such as no app able to open the
                            // address, are printed and the screen stays open.
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    };

    @SuppressLint("InflateParams")
    @Override
    protected void setupContent()
    {
        // The external-browser action is added only when the intent sets this flag to true.
        if(getIntent() != null && getIntent().getBooleanExtra("id.co.quavinia.ui.activity.EventWebActivity.ENABLE_OPEN_EXTERNAL", false))
        {
            FrameLayout actionView = (FrameLayout) inflater.inflate(R.layout.action_open_with_browser, null);
            actionView.setOnClickListener(openBrowserListener);
            addActionView(actionView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_source);

        String sourceUrl = "http://www.newsportal.example";
        // Source URL and title are read from the extras whenever extras exist; the defaults above
        // apply only when the intent has no extras.
        if(getIntent().getExtras() != null) sourceUrl = getIntent().getExtras().getString("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL");

        String title = getString(R.string.txt_category_title_viewsource);
        if(getIntent().getExtras() != null) title = getIntent().getExtras().getString("id.co.quavinia.ui.activity.EventWebActivity.PAGE_TITLE");

        setTitle(title);

        webView = (PublisherWebView) findViewById(R.id.wvViewSource);
        loadSourceUrl(sourceUrl);
    }

    private void loadSourceUrl(String url)
    {
        final JTextView txtPrgressCounter = (JTextView) findViewById(R.id.txtProgress);
        if(webView != null)
        {
            // Any load already running is stopped before the client listener is installed and the
            // new address loaded.
            webView.stopLoading();
            webView.setup(true, new TrackingWebViewClient.Listener()
            {
                public int loadTicks = 0;

                // Adds dots on every fifth resource only: the dot count is (ticks / 5) % 11, so
                // tick 15 gives " . . .", tick 55 gives none, and ticks that are not multiples of
                // 5 return an empty string.
                private String nextDots()
                {
                    String loadDotStr = "";
                    loadTicks++;

                    if(loadTicks % 5 == 0)
                    {
                        int loadDotNum = loadTicks / 5;
                        for(int dot = 0; dot < loadDotNum % 11; dot++)
                            loadDotStr += " .";
                    }

                    return loadDotStr;
                }

                @Override
                public void onError(int errorCode, String description, String failingUrl)
                {
                    // A load error shows the no-connection message in the progress line.
                    txtPrgressCounter.setVisibility(View.VISIBLE);
                    txtPrgressCounter.setText(getResources().getString(R.string.txt_err_no_connection));
                }

                @Override
                public void onLoadStarted(String url)
                {
                    // Each new page load restarts the dot count.
                    loadTicks = 0;
                    txtPrgressCounter.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResourceLoaded(String url)
                {
                    String currentLoadDot = nextDots();
                    txtPrgressCounter.setText(getResources().getString(R.string.txt_load_data) + currentLoadDot);
                }

                @Override
                public void onLoadFinished(String url)
                {
                    // The progress line is hidden once the page finishes loading.
                    txtPrgressCounter.setVisibility(View.GONE);
                }
            });
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed()
    {
        if(webView != null)
        {
            // Steps back through the web view's pages first and only leaves the screen when there
            // is no history.
            if(webView.canGoBack()) webView.goBack();
            else super.onBackPressed();
        }
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        // All views are detached from the window's decor view before the base class teardown.
        super.onDestroy();
    }
}
