/*
 * Search screen with a text box that shows suggestions, plus three keyword grids: popular tags
 * from the API, and pinned favorites and search history from preferences. Every search path ends
 * in performSearch, which logs analytics and opens SearchArticleListActivity for a result. The
 * category preference captured in onCreate is restored when that screen returns. While suggestions
 * are listed, a transparent overlay covers the keyword area and its views are disabled; a search,
 * a tap on the overlay, or an empty suggestion result reverses this. The grids reload on every
 * onResume.
 */
package id.co.quavinia.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.co.quavinia.adapter.SearchSuggestionAdapter;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.ui.component.FavoriteSearchKeywordGridView;
import id.co.quavinia.ui.component.JAutoCompleteEditText;
import id.co.quavinia.ui.component.SearchKeywordGridView;
import id.co.quavinia.ui.component.SquareImageView;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

public class SearchActivity extends BaseThemeActivity implements View.OnClickListener, SearchSuggestionAdapter.OnSearchResultListener {

    /**
     * Category preference captured in onCreate and written back in onActivityResult, undoing
     * changes made by the results screen.
     */
    private int cachedUserSetting;
    private JAutoCompleteEditText searchInput;
    private LinearLayout popularContainer;
    private LinearLayout favoriteContainer;
    private LinearLayout historyContainer;
    private SearchKeywordGridView popularGrid;
    private FavoriteSearchKeywordGridView favoriteGrid;
    private SearchKeywordGridView historyGrid;
    private SquareImageView backButton;
    private SquareImageView cancelButton;

    /**
     * Null until the first API response; once it holds at least one tag, loadPopularTags stops
     * asking the server again.
     */
    private List<String> popularTags;
    private List<String> favoriteKeywords;
    /**
     * A fresh copy of the stored history, rebuilt on each resume; grid click positions index into
     * it.
     */
    private List<String> historyKeywords;


    private SearchSuggestionAdapter suggestionAdapter;
    /**
     * Transparent layer shown over the keyword area while suggestions are listed; tapping it
     * dismisses that state.
     */
    private View overlayView;
    private LinearLayout itemContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        cachedUserSetting = Managers.getPrefManager().getCategory();

        searchInput = (JAutoCompleteEditText) findViewById(R.id.txtSearch);
        popularContainer = (LinearLayout) findViewById(R.id.llPopularSearch);
        favoriteContainer = (LinearLayout) findViewById(R.id.llFavoriteSearch);
        historyContainer = (LinearLayout) findViewById(R.id.llSearchHistory);
        popularGrid = (SearchKeywordGridView) findViewById(R.id.tgvPopularSearch);
        favoriteGrid = (FavoriteSearchKeywordGridView) findViewById(R.id.tgvFavoriteSearch);
        historyGrid = (SearchKeywordGridView) findViewById(R.id.tgvSearchHistory);
        backButton = (SquareImageView) findViewById(R.id.imgBack);
        cancelButton = (SquareImageView) findViewById(R.id.btnCancel);
        overlayView = findViewById(R.id.viewTransparentEffect);
        itemContainer = (LinearLayout) findViewById(R.id.llSearchItemContainer);

        suggestionAdapter = new SearchSuggestionAdapter(this);
        suggestionAdapter.setListener(this);
        searchInput.setAdapter(suggestionAdapter);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Queries shorter than 3 characters only show a toast; returning false for
                    // them (e.g. "ab") leaves the key event unconsumed.
                    if (v.getText().length() >= 3) {
                        search(searchInput.getText().toString());
                        Managers.getPrefManager().addSearchHistory(searchInput.getText().toString());
                        return true;
                    } else {
                        PopupHelper.showInfoToast(SearchActivity.this, getResources().getString(R.string.babe_search_min));
                    }
                }
                return false;
            }
        });

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a suggestion searches the field's current text with no length check, and
                // records it in history.
                search(searchInput.getText().toString());
                Managers.getPrefManager().addSearchHistory(searchInput.getText().toString());
            }
        });

        // The keyword area starts enabled; onResultsFound later disables it.
        setChildrenEnabled(itemContainer, true);

        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        overlayView.setOnClickListener(this);
        // The base toolbar is hidden; the search layout acts as the header instead.
        toolbar.setVisibility(View.GONE);

        Intent intent = getIntent();
        if (intent != null) {
            // The header color arrives as a color string; Color.parseColor throws on a null or
            // malformed value, which is caught here. In that case the layout keeps its background
            // and the stored category color is set to "#212121" instead.
            if (intent.hasExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR")) {
                try {
                    String headerColor = intent.getStringExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR");
                    findViewById(R.id.layoutSearch).setBackgroundColor(Color.parseColor(headerColor));
                } catch (Exception e) {
                    Managers.getPrefManager().setCategoryColor("#212121");
                    e.printStackTrace();
                }
            }
        }

        popularGrid.setKeywordListener(new SearchKeywordGridView.KeywordListener() {
            @Override
            public void onKeywordClick(int pos) {
                // Popular tags are searched and added to history; history clicks below only
                // search, so they are not added again.
                search(popularTags.get(pos));
                Managers.getPrefManager().addSearchHistory(popularTags.get(pos));
            }
        });
        historyGrid.setKeywordListener(new SearchKeywordGridView.KeywordListener() {
            @Override
            public void onKeywordClick(int pos) {
                search(historyKeywords.get(pos));
            }
        });
        favoriteGrid.setKeywordListener(new SearchKeywordGridView.KeywordListener() {
            @Override
            public void onKeywordClick(int pos) {
                String keyword = favoriteKeywords.get(pos);
                // Keep only the part after the first ';'
                if (keyword.contains(";")) {
                    // A limit of 2 keeps any later semicolons, e.g. "a;b;c" becomes "b;c".
                    keyword = keyword.split(";", 2)[1];
                }
                search(keyword);
                Managers.getPrefManager().addSearchHistory(keyword);
            }
        });

        favoriteGrid.setPinListener(new FavoriteSearchKeywordGridView.PinListener() {
            @Override
            public void onPinClick(int pos) {
                // The keyword is read from the grid's own item list, and the pin state shown is
                // read back from preferences after adding, not assumed.
                String selectedKeyword = favoriteGrid.getItemList().get(pos);
                Managers.getPrefManager().addPinnedTopic(selectedKeyword);
                favoriteGrid.setPinned(pos, Managers.getPrefManager().isPinnedTopic(selectedKeyword));
            }
        });
    }

    private void loadPopularTags() {
        // Requests only while no tags are held; the container stays hidden until the response
        // decides whether there is anything to show.
        if (popularTags == null || popularTags.size() <= 0) {
            BabeApiClient.getInstance(this).getPopularSearches(new BabeApiClient.ResultCallback() {
                @Override
                public void onResult(int status, String response) {
                    List<String> tagList = new ArrayList<>();
                    // Any parse error is swallowed; tags added before the error are kept, so a bad
                    // response yields a partial or empty list.
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray jar = json.getJSONArray("tags");
                        for (int i = 0; i < jar.length(); i++) {
                            tagList.add(jar.get(i).toString());
                            Log.i("Called", "popular tag " + i + ": " + jar.get(i).toString());
                        }
                    } catch (Exception e) {
                    }
                    showPopularTags(tagList);
                }
            });

            popularContainer.setVisibility(View.GONE);
        }
    }

    private void showPopularTags(List<String> data) {
        // Checked again because the callback arrives later; tags already set are not replaced. An
        // empty result is stored, so the next resume requests again.
        if (popularTags == null || popularTags.size() <= 0) {
            popularTags = data;
            popularGrid.setData(popularTags);
            popularGrid.refresh();

            popularContainer.setVisibility(popularTags.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void loadFavoriteKeywords() {
        // Reread from preferences on every resume, so pins added on this screen appear the next
        // time it resumes.
        favoriteKeywords = Managers.getPrefManager().getPinnedTopics();
        favoriteGrid.setData(favoriteKeywords);
        favoriteGrid.refresh();
        favoriteContainer.setVisibility(favoriteKeywords.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void loadSearchHistory() {
        historyKeywords = new ArrayList<>();
        historyKeywords.addAll(Managers.getPrefManager().getSearchHistory());
        historyGrid.setData(historyKeywords);
        historyGrid.refresh();
        historyContainer.setVisibility(historyKeywords.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private static void setChildrenEnabled(View rootView, boolean enabled) {
        // Applies the flag to the view itself and then recursively to every descendant, so nested
        // rows and chips are disabled too.
        rootView.setEnabled(enabled);
        if (rootView instanceof ViewGroup) { // group can have children, viewgroup is the superclass
            ViewGroup vg = (ViewGroup) rootView;
            int count = vg.getChildCount();
            for (int i = 0; i < count; ++i) {
                setChildrenEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    @Override
    protected void setupContent() {

    }

    private void search(String keyword) {
        // -1 means no publisher filter; it reaches the results screen as int -1.
        performSearch(keyword, -1L);
    }

    private void performSearch(String keyword, long publisherId) {
        // Clears any suggestion overlay state and hides the keyboard before leaving for the
        // results screen.
        overlayView.setVisibility(View.GONE);
        setChildrenEnabled(itemContainer, true);
        AppUtils.hideKeyboard(searchInput.getWindowToken(), this);
        String searchEntity = keyword.toLowerCase();
        TrackerHub.logFlurryEventPairs("Search", new Pair<String, String>("Entity Name", searchEntity.toLowerCase(Locale.getDefault())));
        TrackerHub.logGaEventWithLabel(this, TrackerHub.GaAction.KGaHomeAct, "Search", searchEntity.toLowerCase(Locale.getDefault()));

        Map<String, String> params = new HashMap<>();
        params.put("item", "[]");
        params.put("type", "");
        params.put("pos", "");

        // Spaces become underscores inside a one-element JSON-style array, e.g. "harga emas"
        // becomes ["harga_emas"].
        String data = String.format("[\"%s\"]", searchEntity.replace(" ", "_"));
        params.put("data", data);
        params.put("loc", "search");
        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KNav, 0.0, params);

        Intent intent = new Intent(this, SearchArticleListActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY", searchEntity);
        intent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_PUBLISHER_ID", (int) publisherId);
        intent.putExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_SEARCH_FILTER", Managers.getPrefManager().getSearchFilter());

        // Request code 1; onActivityResult does not check it and restores the category for any
        // returning result.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Managers.getPrefManager().setCategory(cachedUserSetting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three grids reload on each resume, so history recorded by a search just made shows
        // on return.
        loadPopularTags();
        loadFavoriteKeywords();
        loadSearchHistory();
        TrackerHub.sendScreenIfValid(this, "Search");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackerHub.startAll(this, "Search");
    }

    @Override
    protected void onStop() {
        // Trackers are stopped before super.onStop, the reverse of onStart's order.
        TrackerHub.stopAll(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.btnCancel:
                // Cancel only clears the text; it does not hide the overlay.
                searchInput.setText("");
                break;
            case R.id.viewTransparentEffect:
                overlayView.setVisibility(View.GONE);
                setChildrenEnabled(itemContainer, true);
                break;
        }
    }

    @Override
    public void onResultsFound() {
        overlayView.setVisibility(View.VISIBLE);
        setChildrenEnabled(itemContainer, false);
    }

    @Override
    public void onNoResults() {
        overlayView.setVisibility(View.GONE);
        setChildrenEnabled(itemContainer, true);
    }
}
