/*
 * Lets the user pick a local city and returns it to the caller. The city list is parsed from
 * cached text into a sorted list and shown through LocalCityAdapter. The header bar swaps between
 * a title header and a search header. Typing in the search header filters the full list by
 * case-insensitive substring, and cancel restores the full list and title header. Tapping a row of
 * view type 1 finishes with RESULT_OK and the chosen city under "extra_local_city".
 */
package id.co.quavinia.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import id.co.quavinia.adapter.LocalCityAdapter;
import id.co.quavinia.core.JItemLocalCity;
import id.co.quavinia.ui.component.JEditText;
import id.co.quavinia.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

public class SelectLocalCityActivity extends BaseThemeActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {


    private LocalCityAdapter cityAdapter;
    /**
     * The full, unfiltered list; filterCities always searches this, and the adapter receives
     * filtered copies or this list itself.
     */
    private List<JItemLocalCity> cities;
    private FrameLayout headerBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_local_city);
        hideActionBar();

        ListView recyclerView = (ListView) findViewById(R.id.rv_local_city_list);
        headerBar = (FrameLayout) findViewById(R.id.fl_header_bar);

        cities = new ArrayList<>();

        String cachedCities = JItemLocalCity.loadCache(this);
        // A blank cache leaves the list empty rather than trying to parse it.
        if (!cachedCities.trim().equals("")) {
            cities = JItemLocalCity.parseSortedCities(cachedCities);
        }

        cityAdapter = new LocalCityAdapter(this, R.layout.list_local_city, cities);
        recyclerView.setAdapter(cityAdapter);
        recyclerView.setOnItemClickListener(this);
        setHeaderView(createTitleHeader());
    }

    @Override
    protected void setupContent() {

    }

    private View createTitleHeader() {
        View view = getLayoutInflater().inflate(R.layout.header_select_city, null);
        ImageView back = (ImageView) view.findViewById(R.id.imgBack);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        ImageView search = (ImageView) view.findViewById(R.id.imgSearch);

        back.setOnClickListener(this);
        txtTitle.setText(AppUtils.toTitleCase(getString(R.string.option_city)));
        // The typeface is loaded from the fonts folder in assets, named by the font_normal string
        // resource.
        Typeface typeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s", getString(R.string.font_normal)));
        txtTitle.setTypeface(typeface);
        search.setOnClickListener(this);

        return view;
    }

    private View createSearchHeader() {
        // A new search header and edit field are built on each switch, with this activity as the
        // text listener, so filtering starts from an empty query.
        View headerView = getLayoutInflater().inflate(R.layout.header_search, null);
        final JEditText edtSearch = (JEditText) headerView.findViewById(R.id.edtSearch);
        ImageView cancel = (ImageView) headerView.findViewById(R.id.imgCancel);

        edtSearch.setHint(R.string.txt_search);
        edtSearch.addTextChangedListener(this);
        edtSearch.requestFocus();
        // Simulate a tap on the search field so the soft keyboard opens
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                edtSearch.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                edtSearch.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
        cancel.setOnClickListener(this);
        return headerView;
    }

    private void setHeaderView(View headerView) {
        // Clearing first keeps exactly one header in the bar when switching between title and
        // search.
        headerBar.removeAllViews();
        headerBar.addView(headerView);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private List<JItemLocalCity> filterCities(String text) {
        // Case-insensitive substring match on the title, keeping list order; an empty query
        // matches every city.
        List<JItemLocalCity> filteredCities = new ArrayList<>();
        for (JItemLocalCity city : cities) {
            if (city.getTitle().toLowerCase().contains(text.toLowerCase())) {
                filteredCities.add(city);
            }
        }
        return filteredCities;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString();
        // Filters on the final text after each edit, so the adapter always reflects the whole
        // current query.
        cityAdapter.setCities(filterCities(query));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows of view type 1 are selectable; taps on other view types are ignored.
        if (cityAdapter.getItemViewType(position) == 1) {
            Intent intent = new Intent();
            intent.putExtra("extra_local_city", cityAdapter.getCity(position));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgSearch:
                setHeaderView(createSearchHeader());
                break;
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgCancel:
                // Restores the unfiltered list and the title header, discarding the search field
                // and its text.
                hideKeyboard();
                cityAdapter.setCities(cities);
                setHeaderView(createTitleHeader());
                break;
        }
    }
}
