/*
 * Loads the schedule in two steps through one HttpRequest that reports back to this fragment. The
 * first time the tab becomes visible it fetches the film's cities and fills the spinner, then
 * fetches the theaters of the selected city into the list the adapter already holds. Both answers
 * arrive in onComplete and are told apart by the request id. A failed or empty answer puts a retry
 * button on the loading view that repeats the same step. Spinner changes reload the theaters, list
 * taps open the detail screen, and onDestroy cancels the request and drops the views.
 */
package id.co.quavinia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.adapter.TheaterScheduleAdapter;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.JItemFilmCity;
import id.co.quavinia.core.JItemFilmTheater;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.activity.FilmTheaterDetailActivity;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingStateController;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Film schedule tab: the cities showing the film, then the theaters of the chosen city with their
 * show times. The chosen city is kept in the settings; a theater row opens its detail screen.
 */
public class FilmScheduleFragment extends BaseFragment implements HttpManagerObserver,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    // request slots: 0 loads the cities, 1 the theaters of a city
    private static final int REQ_CITIES = 0;
    private static final int REQ_THEATERS = 1;

    /**
     * Read from the arguments in onCreate; both requests send its id, and it stays null when the
     * fragment was given no arguments.
     */
    private CategoryMenuItem categoryItem;
    private HttpRequest httpRequest;
    private LoadingStateController loadingView;
    private Spinner citySpinner;
    private ListView theaterList;
    /**
     * Replaced as a whole by each cities answer and given to the spinner adapter; spinner
     * positions index into it in onItemSelected and in the theater retry.
     */
    private List<String> cityNames = new ArrayList<>();
    /**
     * One list object is handed to the adapter in onCreateView and refilled in place, so
     * notifyDataSetChanged shows the new rows; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<JItemFilmTheater> theaters = new ArrayList<>();
    /**
     * Set only after a non-empty city list has arrived, so onVisible repeats the city request on
     * each visit until one succeeds and skips it after that.
     */
    private boolean loaded;

    /**
     * The category travels in the arguments under the key that onCreate reads back.
     */
    public static FilmScheduleFragment newInstance(CategoryMenuItem categoryItem) {
        FilmScheduleFragment fragment = new FilmScheduleFragment();
        Bundle b = new Bundle();
        b.putParcelable("id.co.quavinia.ui.fragment.FilmScheduleFragment.ARG_FOCUS_CATEGORY", categoryItem);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryItem = getArguments().getParcelable("id.co.quavinia.ui.fragment.FilmScheduleFragment.ARG_FOCUS_CATEGORY");
        }
        httpRequest = new HttpRequest(2, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_film_schedule, container, false);
        loadingView = new LoadingStateController(getActivity(),
                (LinearLayout) view.findViewById(R.id.llProgressBar),
                (JTextView) view.findViewById(R.id.txtLoad),
                (ProgressBar) view.findViewById(R.id.pbLoading),
                (FrameLayout) view.findViewById(R.id.btnLoad));
        citySpinner = (Spinner) view.findViewById(R.id.spnCity);
        theaterList = (ListView) view.findViewById(R.id.lvTheater);
        // The adapter gets the theaters list itself, which onComplete later refills.
        theaterList.setAdapter(new TheaterScheduleAdapter(getActivity(), theaters));
        theaterList.setOnItemClickListener(this);
        return view;
    }

    @Override
    void onVisible() {
        super.onVisible();
        if (!loaded) {
            loadCities();
        }
    }

    private void loadCities() {
        loadingView.showLoading(getString(R.string.txt_load_data));
        BabeRequestFactory reqFactory = BabeRequestFactory.getInstance();
        reqFactory.sendRequestDefault(httpRequest, REQ_CITIES, reqFactory.retrieveFilmListKota(getActivity(), categoryItem.getId()));
    }

    private void loadTheaters(String city) {
        loadingView.showLoading(getString(R.string.txt_load_data));
        BabeRequestFactory reqFactory = BabeRequestFactory.getInstance();
        reqFactory.sendRequestDefault(httpRequest, REQ_THEATERS, reqFactory.retrieveFilmListTheater(getActivity(), categoryItem.getId(), city));
    }

    @Override
    public void onComplete(HttpRequest request, int requestId, Response2 response) {
        // Answers that come after onDestroy has nulled loadingView, or after the activity is gone,
        // are dropped because the views they would touch no longer exist.
        if (!PopupHelper.isActivityAlive(getActivity()) || loadingView == null) {
            return;
        }
        // A missing response and any status other than 200 both show the retry for the step that
        // failed.
        if (response == null || response.getStatusCode() != 200) {
            showError(requestId);
            return;
        }
        // The body bytes are decoded with the platform's default charset.
        String body = new String(response.getBody());
        if (requestId == REQ_CITIES) {
            cityNames = JItemFilmCity.extractNames(JItemFilmCity.parseCities(body));
            // An empty city list is treated like a failed request, and loaded stays false so the
            // next visit asks again.
            if (cityNames.size() == 0) {
                showError(requestId);
                return;
            }
            loaded = true;
            // The city chosen last time is selected again when the film still shows there.
            int selected = Math.max(0, cityNames.indexOf(Managers.getPrefManager().getFilmCity()));
            // Example: cities [A, B] with B stored gives index 1; a stored city missing from the
            // list gives indexOf -1, which Math.max turns into 0, so the first city is chosen.
            ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cityNames);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
            citySpinner.setSelection(selected);
            // The chosen city is stored even when it fell back to the first entry.
            Managers.getPrefManager().setSearchFilmCity(cityNames.get(selected));
            citySpinner.setOnItemSelectedListener(this);
            // The first theater load is started here for the chosen city.
            loadTheaters(cityNames.get(selected));
        } else {
            // Cleared and refilled in place so the adapter keeps the same list.
            theaters.clear();
            theaters.addAll(JItemFilmTheater.parseTheaters(body));
            ((TheaterScheduleAdapter) theaterList.getAdapter()).notifyDataSetChanged();
            loadingView.hide();
        }
    }

    /**
     * The retry repeats the failed step; for theaters it reads the spinner's current position, so
     * it loads whatever city is selected at the time of the tap.
     */
    private void showError(final int requestId) {
        loadingView.showRetry(new Runnable() {
            @Override
            public void run() {
                if (requestId == REQ_CITIES) {
                    loadCities();
                } else {
                    loadTheaters(cityNames.get(citySpinner.getSelectedItemPosition()));
                }
            }
        }, getString(R.string.txt_load_click_to_refresh), getString(R.string.txt_load_data));
    }

    @Override
    public void onFailure(HttpRequest request, int requestId) {
        // Same guard as onComplete: no retry is shown once the views are gone.
        if (PopupHelper.isActivityAlive(getActivity()) && loadingView != null) {
            showError(requestId);
        }
    }

    @Override
    public void onProgress(HttpRequest request, int requestId, double progress) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Theaters are reloaded only when the picked city differs from the stored film city, and
        // the new city is stored before the load starts.
        String city = cityNames.get(position);
        if (!city.equals(Managers.getPrefManager().getFilmCity())) {
            Managers.getPrefManager().setSearchFilmCity(city);
            loadTheaters(city);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), FilmTheaterDetailActivity.class);
        // The tapped row's theater goes to the detail screen as an extra.
        intent.putExtra("id.co.quavinia.ui.activity.FilmTheaterDetailActivity.EXTRA_FILM_THEATER", theaters.get(position));
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // The request is cancelled and the view fields are nulled; onComplete and onFailure test
        // loadingView for null and do nothing afterwards.
        httpRequest.cancel();
        httpRequest = null;
        loadingView = null;
        citySpinner = null;
        theaterList = null;
        super.onDestroy();
    }
}
