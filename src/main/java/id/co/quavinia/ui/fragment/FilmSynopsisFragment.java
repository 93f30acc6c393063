/*
 * Shows one film synopsis for the category item passed in the arguments. It fetches JSON over
 * HTTP, copies the "sinopsis" fields into this object, and fills the title, source, date and
 * detail text, plus a cover image when pictures are enabled. Loading depends on both the pager's
 * visibility hint and whether the view exists: setUserVisibleHint, onResume and onCreateView all
 * funnel into startLoad. The first startLoad sends the request; once data has arrived, later calls
 * redraw from the cached fields instead. A failed load shows a retry control that sends the
 * request again.
 */
package id.co.quavinia.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.activity.BaseThemeActivity;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class FilmSynopsisFragment extends Fragment implements
		HttpManagerObserver {
	private BaseThemeActivity activity;
	private boolean viewCreated;
	/**
	 * Set when the fragment becomes visible before onCreateView has run, so the load starts once
	 * the views exist.
	 */
	private boolean pendingLoad;
	/**
	 * True from startLoad until markStopped, which stops onResume from starting a second load
	 * while already shown.
	 */
	private boolean started;
	/**
	 * Once true, startLoad redraws from the cached strings instead of sending a new request.
	 */
	private boolean dataLoaded;

	private CategoryMenuItem categoryItem;
	private LinearLayout contentLayout;
	private LoadingStateController loadingView;

	private ImageView coverImage;
	private JTextView titleView;
	private JTextView theaterView;
	private JTextView dateView;
	private JTextView synopsisView;

	private String title;
	private String source;
	private String insertedTime;
	private String imageUrl;
	private String detail;

	public static FilmSynopsisFragment newInstance(CategoryMenuItem categoryItem) {

		FilmSynopsisFragment fragment = new FilmSynopsisFragment();

		Bundle b = new Bundle();
		// The key must match the one read in onCreate character for character, including its
		// spelling.
		b.putParcelable("id.co.quavinia.ui.fragment.FilmSinopsisFragment.ARG_FOCUS_CATEGORY", categoryItem);
		fragment.setArguments(b);
		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			categoryItem = getArguments().getParcelable(
					"id.co.quavinia.ui.fragment.FilmSinopsisFragment.ARG_FOCUS_CATEGORY");
		}

		// The cast throws ClassCastException if the host activity is not a BaseThemeActivity.
		activity = (BaseThemeActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_film_sinopsis,
				container, false);

		contentLayout = (LinearLayout) result
				.findViewById(R.id.llContent);

		loadingView = new LoadingStateController(activity,
				(LinearLayout) result.findViewById(R.id.llProgressBar),
				(JTextView) result.findViewById(R.id.txtLoad),
				(ProgressBar) result.findViewById(R.id.pbLoading),
				(FrameLayout) result.findViewById(R.id.btnLoad));

		coverImage = (ImageView) result.findViewById(R.id.imgFilmCover);
		titleView = (JTextView) result.findViewById(R.id.txtFilmTitle);
		theaterView = (JTextView) result
				.findViewById(R.id.txtFilmTheater);
		dateView = (JTextView) result.findViewById(R.id.txtFilmDate);
		synopsisView = (JTextView) result
				.findViewById(R.id.txtFilmSinopsisDetail);

		viewCreated = true;

		// Handles a visible hint that arrived before the views existed, and clears it through
		// startLoad.
		if (pendingLoad) {

			startLoad();

		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The fragment reloads only if it is visible and not already started, for example after
		// onStop has cleared started.
		if (getUserVisibleHint() && !started) {

			startLoad();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if (started) {

			markStopped();

		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			pendingLoad = true;
			if (viewCreated) {
				startLoad();
			}
		} else {
			// When the fragment is hidden, any pending load is dropped and started is cleared, so
			// the next visible hint runs startLoad again.
			pendingLoad = false;
			if (started) {
				markStopped();
			}
		}
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public void onFailure(HttpRequest request, int statusCode) {
		showError();
	}

	@Override
	public void onComplete(HttpRequest request, int statusCode, Response2 response) {

		// The response can arrive after the activity is gone, and then the views are left
		// untouched.
		if (PopupHelper.isActivityAlive(getActivity()) == false) {
			return;
		}

		String strResponse = "";

		// A negative status code on the response counts as a failure, the same as a null response.
		if (response == null || response.getStatusCode() < 0) {

			showError();

		} else {
			try {
				strResponse = new String(response.getBody());
				JSONObject data = new JSONObject(strResponse);
				JSONObject sinopsis = data.getJSONObject("sinopsis");

				// A missing key throws JSONException, which the catch below turns into the retry
				// state.
				title = sinopsis.getString("title");
				source = sinopsis.getString("synopsisSource");
				insertedTime = sinopsis.getString("insertedTs");
				imageUrl = sinopsis.getString("image");
				detail = sinopsis.getString("detail");

				populateViews();

			} catch (Exception e) {
				e.printStackTrace();
				showError();
			}

		}
	}

	@Override
	public void onProgress(HttpRequest request, int statusCode, double progress) {

	}

	private void loadData() {

		showLoading();
		HttpRequest request = new HttpRequest(1, this);
		BabeRequestFactory reqFactory = BabeRequestFactory.getInstance();
		// categoryItem comes only from the arguments, so a fragment built without newInstance has
		// no id to request.
		reqFactory.sendRequestDefault(request, 0, reqFactory.retrieveFilmSynopsis(activity, categoryItem.getId()));
	}

	private void populateViews() {
		// The text updates are posted to the Looper of the calling thread, while the cover image
		// task below runs on its own, so the two can finish in either order.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				showContent();
				titleView.setText(title);
				theaterView.setText(source);

				// The separator next to the source is hidden when the source is blank or only
				// spaces.
				if (source == null || source.trim().equals("")) {
					getView().findViewById(R.id.separator).setVisibility(
							View.GONE);
				}

				// insertedTs is given in seconds
				SimpleDateFormat smpFormat = new SimpleDateFormat("dd-MM-yyyy");
				// The value is multiplied by 1000 to get milliseconds, so 1000000000 becomes
				// 1000000000000 ms, formatted in the device's default time zone.
				String tempdate = smpFormat.format(new Date(Long
						.valueOf(insertedTime) * 1000));
				dateView.setText(tempdate);
				synopsisView.setText(AppUtils.toSpanned(detail));

				contentLayout.requestFocus();
			}
		});

		// The cover is loaded only when the preference allows pictures; otherwise the view is
		// removed from the layout.
		if (Managers.getPrefManager().shouldShowPic() == true) {
			new AsyncTask<Object, Integer, Bitmap>() {

				// The activity is captured when the task is created, so the liveness check in
				// onPostExecute still works after onDestroy nulls the field.
				private final Activity hostActivity = FilmSynopsisFragment.this.activity;

				@Override
				protected Bitmap doInBackground(Object... params) {
					return loadImageInBackground(params);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					showCoverImage(result);
				}

				protected Bitmap loadImageInBackground(Object... params) {
					Bitmap result = ImageLoader.loadBitmap(getContext(),
							imageUrl, ImageLoader.ImageType.KCategoryIcon);
					return result;
				}

				protected void showCoverImage(Bitmap result) {
					if (!PopupHelper.isActivityAlive(hostActivity)) {
						return;
					}

					try {

						if (result != null) {

							coverImage.setVisibility(View.VISIBLE);

							int imageWidth = result.getWidth();
							int imageHeight = result.getHeight();

							// The image is sized to half the smallest screen width with its aspect
							// ratio kept. For example, a width of 720 gives 360, and a 200x300
							// bitmap gives a ratio of 1.8 and a height of 540.
							int screenWidth = (int) Math.round(AppUtils
									.getSmallestScreenWidth(activity) / 2.0);

							double aspectRatio = (double) screenWidth
									/ imageWidth;
							int calculatedImageHeight = (int) Math
									.round((imageHeight * aspectRatio));

							coverImage.getLayoutParams().width = screenWidth;
							coverImage.getLayoutParams().height = calculatedImageHeight;

							coverImage.setImageBitmap(result);

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}.execute();
		} else {
			coverImage.setVisibility(View.GONE);
		}

		// The flag is set at once, before the posted runnable or the image task have run.
		dataLoaded = true;
	}

	private void showContent() {
		this.contentLayout.setVisibility(View.VISIBLE);
		this.loadingView.hide();
	}

	private void showLoading() {
		this.loadingView.showLoading(getString(R.string.txt_load_data));
		this.contentLayout.setVisibility(View.GONE);
	}

	private void showError() {

		// No retry UI is shown once the activity is no longer alive.
		if (PopupHelper.isActivityAlive(activity) == false) {
			return;
		}

		Runnable retryAction = new Runnable() {
			@Override
			public void run() {
				// Retry calls loadData directly, leaving started and pendingLoad as they are.
				loadData();
			}
		};

		this.loadingView.showRetry(retryAction,
				getString(R.string.txt_load_click_to_refresh),
				getString(R.string.txt_load_news));

		this.contentLayout.setVisibility(View.GONE);
	}

	private void startLoad() {

		// Clearing pendingLoad here stops onCreateView from starting the same load a second time.
		pendingLoad = false;
		started = true;
		if (!dataLoaded) {
			loadData();
		} else {
			populateViews();
		}

	}

	private void markStopped() {

		// Only the started flag is cleared; the cached data and dataLoaded stay, so the next start
		// redraws without a request.
		started = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// References to the host and the views are dropped, while the cached strings and flags are
		// kept.
		this.activity = null;
		this.categoryItem = null;
		this.coverImage = null;
		this.contentLayout = null;
		this.loadingView = null;
		this.titleView = null;
		this.theaterView = null;
		this.dateView = null;
		this.synopsisView = null;
		
	}
}
