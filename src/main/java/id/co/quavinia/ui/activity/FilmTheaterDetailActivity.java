/*
 * Shows the detail of one film theater passed in the launch intent, fetched from the server as a
 * title, picture and description. onCreate reads the theater extra, sets the title, caches the
 * stored category icon, wires a LoadingStateController to the progress views, then calls
 * onScrollStart to fetch. onScrollStart hides the content and shows loading through
 * getLastActionIndex, then sends the detail request. A parsed response is stored in theaterDetail
 * and shown by onScrollThresholdPassed; any failure goes to onHalfRead, whose retry button calls
 * onScrollStart again, so the fetch can repeat until it succeeds.
 */
package id.co.quavinia.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.JFilmTheaterDetail;
import id.co.quavinia.core.JItemFilmTheater;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.data.CategoryRepository;
import id.co.quavinia.util.ImageDownloader;

import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class FilmTheaterDetailActivity extends BaseThemeActivity {

    /**
     * Set only after a response parses successfully; read by onScrollThresholdPassed to fill the
     * views.
     */
    private JFilmTheaterDetail theaterDetail;
    private JItemFilmTheater filmTheater;
    private LoadingStateController loadingHelper;
    private LinearLayout contentLayout;
    private ImageView pictureView;
    private JTextView descriptionView;

    @Override
    protected void setupContent() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_film_theater_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // The theater comes only from this extra; the title and fetch below read it, so the
            // activity must be launched with it.
            filmTheater = extras.getParcelable("id.co.quavinia.ui.activity.FilmTheaterDetailActivity.EXTRA_FILM_THEATER");

            setTitle(Category.getCategoryTitle(this, "", 0, 0));

            CategoryRepository categoryRepository = new CategoryRepository(FilmTheaterDetailActivity.this);
            categoryRepository.open();
            Category category = categoryRepository.getCategoryById(Managers.getPrefManager().getCategory());
            categoryRepository.close();

            if (category != null) {
                // Download image toolbar silently
                ImageDownloader categoryDownloader = new ImageDownloader(this, null);
                categoryDownloader.cacheImage(category.getId(), category.getIcon());
            }
        }

        // Loading state controller setup
        loadingHelper = new LoadingStateController(
                this,
                (LinearLayout) findViewById(R.id.llProgressBar),
                (JTextView) findViewById(R.id.txtLoad),
                (ProgressBar) findViewById(R.id.pbLoading),
                (FrameLayout) findViewById(R.id.btnLoad));

        JTextView filmThetaerTitleTextView = (JTextView) findViewById(R.id.txtFilmTitle);
        filmThetaerTitleTextView.setText(filmTheater.getName());

        contentLayout = (LinearLayout) findViewById(R.id.llContent);
        pictureView = (ImageView) findViewById(R.id.imgTheaterPic);
        descriptionView = (JTextView) findViewById(R.id.txtTheaterDesc);

        // Starts the first fetch as soon as the views and loading controller exist.
        onScrollStart();
    }

    @Override
    protected void onHomeClicked(View v) {
        onBackPressed();
        super.onHomeClicked(v);
    }

    private void onScrollStart() {
        getLastActionIndex();
        HttpRequest request = new HttpRequest(
                1,
                new HttpManagerObserver() {
                    @Override
                    public void onProgress(HttpRequest httpRequest, int i, double v) {
                    }

                    @Override
                    public void onFailure(HttpRequest httpRequest, int i) {
                        onHalfRead();
                    }

                    @Override
                    public void onComplete(HttpRequest httpRequest, int i, Response2 httpResponse) {

                        // Any status code of 0 or more counts as a response to parse; a null
                        // response or a negative code goes straight to the retry path.
                        if (httpResponse != null && httpResponse.getStatusCode() >= 0) {
                            try {
                                String jsonString = new String(httpResponse.getBody());
                                // Expects a top-level theater object with id, name, image and
                                // detail; a missing key or malformed body throws JSONException,
                                // which is caught below and shown as a retry.
                                JSONObject json = new JSONObject(jsonString).getJSONObject("theater");

                                Long id = json.getLong("id");
                                String name = json.getString("name");
                                String image = json.getString("image");
                                String detail = json.getString("detail");

                                // The empty strings fill the constructor slots this response does
                                // not supply.
                                theaterDetail = new JFilmTheaterDetail(id, name, "", image, detail, "", "");
                                onScrollThresholdPassed();
                            } catch (Exception e) {
                                e.printStackTrace();
                                onHalfRead();
                            }
                        } else {
                            onHalfRead();
                        }
                    }
                });
        BabeRequestFactory factory = BabeRequestFactory.getInstance();
        factory.sendRequestDefault(request, 0, factory.retrieveFilmTheaterDetail(FilmTheaterDetailActivity.this, filmTheater.getId()));
    }

    private void onScrollThresholdPassed() {
        // View changes are posted through a Handler bound to the looper of the thread that calls
        // this method.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onArticleEnd();

                // The picture is hidden when the image value is empty or the literal text null,
                // which is what getString returns for a JSON null.
                pictureView.setVisibility(TextUtils.isEmpty(theaterDetail.getImage()) || theaterDetail.getImage().equals("null") ?
                        View.GONE : View.VISIBLE);

                descriptionView.setText(AppUtils.toSpanned(theaterDetail.getDetail()));
            }
        });

        // A failure to load the picture is only printed; the text content still shows.
        try {
            ImageLoader.loadImage(this, theaterDetail.getImage(), pictureView, ImageLoader.ImageType.KSquareImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onHalfRead() {
        Runnable retryCallback = new Runnable() {
            @Override
            public void run() {
                onScrollStart();
            }
        };
        // The retry callback restarts the whole fetch, which shows the loading state again before
        // re-sending.
        loadingHelper.showRetry(retryCallback,
                getString(R.string.txt_load_click_to_refresh),
                getResources().getString(R.string.txt_load_news));
    }

    private void onArticleEnd() {
        // Reverses getLastActionIndex: content visible, loading controller hidden.
        contentLayout.setVisibility(View.VISIBLE);

        loadingHelper.hide();
    }

    private void getLastActionIndex() {
        loadingHelper.showLoading(getString(R.string.txt_load_news));

        contentLayout.setVisibility(View.GONE);
    }

}
