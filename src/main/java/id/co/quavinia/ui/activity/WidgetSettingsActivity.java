/*
 * Shows a three-row settings list for the home-screen widget (refresh interval, background
 * transparency and article category) and opens a dialog for whichever row is tapped. The interval
 * and transparency dialogs write straight to the shared AppSettings when OK is pressed. The
 * category dialog needs a category list. When the settings manager holds none, the activity first
 * settles the edition (country, locale and language) from the manifest. It then fetches the
 * category map and stores it before the picker is shown. Every dialog writes its result back into
 * the matching SettingItem and re-sets the adapter so the row text is redrawn.
 */
package id.co.quavinia.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import id.co.talrolor.core.edition.CountryPrefs;
import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.talrolor.core.edition.LocaleLoader;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.ManifestCallback;
import id.co.talrolor.core.edition.UrlManager;
import id.co.talrolor.net.parse.dto.CountriesResponse;
import id.co.a.util.ResultCode;
import id.co.quavinia.adapter.CategoryAdapter2;
import id.co.quavinia.adapter.SettingsAdapter;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.PushReceiver;
import id.co.quavinia.util.TrackerHub;
import id.co.quavinia.core.CategoryMenuItem;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.SettingItem;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import technology.mainspring.babenews.R;

/**
 * Row positions are fixed by the order rows are added in onCreate: 0 is the refresh interval, 1 is
 * transparency and 2 is category. onItemClick and the getItem(0/1/2) calls in the dialogs depend
 * on that order, so all of them must change together.
 */
@SuppressLint({"NewApi", "UseSparseArrays"})
public class WidgetSettingsActivity extends BaseThemeActivity implements AdapterView.OnItemClickListener {

    // Shared preference object that every dialog reads when it opens and writes on confirm; the
    // category picker also reads it when it is built.
    private AppSettings settings;

    private final String tag = "WidgetSettingsActivity";

    private ListView settingsList;

    private SettingsAdapter settingsAdapter;

    // Created in onCreate on the UI thread, so the Runnables posted by showLoading and hideLoading
    // run there, whichever thread the loader and API callbacks come from.
    private Handler handler;

    // Set only inside the Runnable posted by showLoading and dismissed by the one posted by
    // hideLoading; it stays null until the first showLoading Runnable has run.
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = Managers.getPrefManager();
        handler = new Handler();

        setContentView(R.layout.activity_listview_settingswidget);
        setTitle(getString(R.string.babe_widget_setting).toUpperCase(Locale.getDefault()));

        settingsList = (ListView) findViewById(R.id.list_settings);

        ArrayList<SettingItem> items = new ArrayList<SettingItem>();

        // Turns the stored interval in milliseconds into a label, for example 21600000 gives "6
        // hours" and 900000 gives "15 mins". Any value not listed, including 3600000, falls
        // through to "1 hour", matching the default case of onScrollStart.
        String value1 = settings.getWidgetRefreshInterval() == 43200000L? "12 "+ getResources().getString(R.string.time_hours) :
            settings.getWidgetRefreshInterval() == 21600000L? "6 "+getResources().getString(R.string.time_hours) :
                settings.getWidgetRefreshInterval() == 10800000L? "3 "+ getResources().getString(R.string.time_hours) :
                    settings.getWidgetRefreshInterval() == 1800000L? "30 "+getResources().getString(R.string.time_mins) :
                        settings.getWidgetRefreshInterval() == 900000L? "15 "+getResources().getString(R.string.time_mins) : "1 ".concat(getResources().getString(R.string.time_hour));
        SettingItem ri = new SettingItem(
            getString(R.string.widget_setting_refresh_interval), value1, true
        );
        items.add(ri);

        SettingItem v = new SettingItem(
            getString(R.string.widget_setting_bg_transparency),
            String.valueOf(settings.getWidgetTransparency()), true
        );
        items.add(v);

        // The category row shows the title that onArticleEnd resolves from the stored widget
        // category id.
        v = new SettingItem(getString(R.string.widget_setting_category), onArticleEnd(), true);
        items.add(v);

        settingsAdapter = new SettingsAdapter(this, R.layout.list_settings, items);

        // Views are bound here rather than in setupContent, which is left empty so the list exists
        // before the adapter is attached.
        settingsList.setAdapter(settingsAdapter);
        settingsList.setOnItemClickListener(this);
    }

    @Override
    protected void setupContent() {
        // Do nothing here! View should be setup earlier, before adapters.
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The row is handled by the Runnable given to the bounce animation rather than directly,
        // and position is final so that Runnable can read it.
        Animation anim = PopupHelper.createBounceAnimation(new Runnable() {
            @Override
            public void run() {
                AppLogger.log(tag, "Item clicked: " + position);

                // Positions match the order rows were added in onCreate; any other position is
                // ignored.
                switch (position) {
                    case 0:
                        onScrollStart();
                        break;

                    case 1:
                        onScrollThresholdPassed();
                        break;

                    case 2:
                        onHalfRead();
                        break;

                    default: break;
                }
            }
        });
        view.startAnimation(anim);
    }

    // Opens a six-step seek bar for the refresh interval. Steps 0 to 5 stand for 15 min, 30 min, 1
    // h, 3 h, 6 h and 12 h, and the dialog writes the setting only when OK is pressed.
    private void onScrollStart() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_widgetrefresh_setting);
        d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        d.setCanceledOnTouchOutside(false);

        final SeekBar sizeBar = (SeekBar) d.findViewById(R.id.sizeBar);
        final JTextView txtSize = (JTextView) d.findViewById(R.id.txtSize);

        // Places the bar and label on the step for the stored value. An unknown value lands on
        // step 2 (1 hour), the same fallback used by the row label.
        if (settings.getWidgetRefreshInterval() == 43200000L) {
            txtSize.setText("12 ".concat(getResources().getString(R.string.time_hours)));
            sizeBar.setProgress(5);
        } else {
            if (settings.getWidgetRefreshInterval() == 21600000L) {
                txtSize.setText("6 ".concat(getResources().getString(R.string.time_hours)));
                sizeBar.setProgress(4);
            } else {
                if (settings.getWidgetRefreshInterval() == 10800000L) {
                    txtSize.setText("3 ".concat(getResources().getString(R.string.time_hours)));
                    sizeBar.setProgress(3);

                } else {
                    if (settings.getWidgetRefreshInterval() == 1800000L) {
                        txtSize.setText("30 ".concat(getResources().getString(R.string.time_mins)));
                        sizeBar.setProgress(1);

                    } else {
                        if (settings.getWidgetRefreshInterval() == 900000L) {
                            txtSize.setText("15 ".concat(getResources().getString(R.string.time_mins)));
                            sizeBar.setProgress(0);
                        } else {
                            txtSize.setText("1 ".concat(getResources().getString(R.string.time_hour)));
                            sizeBar.setProgress(2);
                        }
                    }
                }
            }
        }
        // Only the label follows the bar while dragging; nothing is stored until OK.
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                switch(progress){
                    case 0:
                        txtSize.setText("15 ".concat(getResources().getString(R.string.time_mins)));
                        break;
                    case 1:
                        txtSize.setText("30 ".concat(getResources().getString(R.string.time_mins)));
                        break;
                    case 2:
                        txtSize.setText("1 ".concat(getResources().getString(R.string.time_hour)));
                        break;
                    case 3:
                        txtSize.setText("3 ".concat(getResources().getString(R.string.time_hours)));
                        break;
                    case 4:
                        txtSize.setText("6 ".concat(getResources().getString(R.string.time_hours)));
                        break;
                    case 5:
                        txtSize.setText("12 ".concat(getResources().getString(R.string.time_hours)));
                        break;
                }
            }
        });
        Button okButton = (Button) d.findViewById(R.id.popUpButtonOK);
        Button cancelButton = (Button) d.findViewById(R.id.popUpButtonCancel);

        // One listener serves both buttons. Only the OK id stores the value, logs analytics and
        // updates the row; both buttons dismiss the dialog.
        View.OnClickListener okListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.popUpButtonOK) {
                    // Maps the step back to milliseconds, for example step 3 gives 3 × 3600000 =
                    // 10800000.
                    switch(sizeBar.getProgress()){
                        case 0:
                            settings.setWidgetRefreshInterval(900000L); // 15 mins
                            break;
                        case 1:
                            settings.setWidgetRefreshInterval(1800000L); // 30 mins
                            break;
                        case 2:
                            settings.setWidgetRefreshInterval(3600000L); // 60 mins
                            break;
                        case 3:
                            settings.setWidgetRefreshInterval(10800000L); // 3 hours
                            break;
                        case 4:
                            settings.setWidgetRefreshInterval(21600000L); // 6 hours
                            break;
                        case 5:
                            settings.setWidgetRefreshInterval(43200000L); // 12 hours
                            break;
                    }
                    TrackerHub.logFlurryEvent("Widget Interval");
                    TrackerHub.logGaEvent(
                        WidgetSettingsActivity.this,
                        TrackerHub.GaAction.KGaWidgetAct, "Change widget interval"
                    );

                    ((SettingItem) settingsAdapter.getItem(0)).value = txtSize.getText().toString();
                    // Row 0 takes the label text already shown in the dialog, and re-setting the
                    // same adapter makes the list redraw the changed row.
                    settingsList.setAdapter(settingsAdapter);
                }

                d.dismiss();
            }
        };

        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(okListener);
        d.show();

    }

    // Transparency dialog: the seek bar value itself is the stored number, with no step table in
    // between.
    private void onScrollThresholdPassed() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_transparency_setting);
        d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        d.setCanceledOnTouchOutside(false);

        final JTextView txtSize = (JTextView) d.findViewById(R.id.txtSize);
        txtSize.setText(String.valueOf(settings.getWidgetTransparency()));

        final SeekBar sizeBar = (SeekBar) d.findViewById(R.id.sizeBar);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                txtSize.setText(String.valueOf(progress));
            }
        });
        // Called after the listener is attached so that onProgressChanged also fills the label
        // with the stored value.
        sizeBar.setProgress(settings.getWidgetTransparency());

        Button okButton = (Button) d.findViewById(R.id.popUpButtonOK);
        Button cancelButton = (Button) d.findViewById(R.id.popUpButtonCancel);

        View.OnClickListener okListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.popUpButtonOK) {
                    TrackerHub.logFlurryEvent("Widget Transparency");
                    TrackerHub.logGaEvent(
                        WidgetSettingsActivity.this,
                        TrackerHub.GaAction.KGaWidgetAct, "Change Transparency"
                    );
                    // Progress is stored as a byte, and row 1 then re-reads it from settings
                    // rather than from the bar.
                    settings.setWidgetTransparency((byte) sizeBar.getProgress());

                    ((SettingItem) settingsAdapter.getItem(1)).value = String.valueOf(settings.getWidgetTransparency());
                    settingsList.setAdapter(settingsAdapter);
                }

                d.dismiss();
            }
        };

        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(okListener);
        d.show();
    }

    // With no categories loaded, the edition and category fetch run first and the picker opens at
    // the end of that chain; otherwise the picker opens at once.
    private void onHalfRead() {
        if (Managers.getSettingsManager().getCategories().size() == 0) {
            getLastActionIndex();
        } else {
            CategoryPickerDialog picker = new CategoryPickerDialog(this);
            picker.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackerHub.startAll(this, "Widget settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerHub.stopAll(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackerHub.sendScreenIfValid(this, "Widget settings");
    }

    @Override
    protected void onDestroy() {
        // Tells the widget provider that settings are closed, so it can pick up the new values;
        // then logs a configuration event with fixed parameter values.
        Intent i = new Intent("id.co.quavinia.ui.receiver.JWidgetProvider.finishSetting");
        sendBroadcast(i);
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("item", "[]");
        parameter.put("type", "widget");
        parameter.put("loc", "");
        parameter.put("pos", "");
        parameter.put("data", "[]");
        TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KConf, 0.0, parameter);
        super.onDestroy();
    }

    // Looks up the title for the stored widget category id among the loaded categories; the first
    // matching id wins.
    private String onArticleEnd() {
        String value = "";
        for (Category m : Managers.getSettingsManager().getCategories()) {
            if (m.getId() == settings.getWidgetArticleCategory()) {
                value = m.getTitle();
                break;
            }
        }

        // With no match, or a matching category whose title is empty, the title comes from
        // CategoryMenuItem for that id instead.
        if (value.equals("")) {
            value = CategoryMenuItem.getCategoryTitle(this, settings.getWidgetArticleCategory());
        }

        return value;
    }

    // Single-choice category list. Whether the choice is saved or the stored id is put back is
    // decided in dismiss, so every way of closing the dialog runs through that one path.
    private class CategoryPickerDialog extends Dialog
        implements AdapterView.OnItemClickListener {

        private List<Category> categories;

        private ListView listView;

        private final Context context;

        private CategoryAdapter2 adapter;

        private JButton okButton, cancelButton;

        /**
         * Starts true. Only the OK button clears it, and dismiss stores the tapped category only
         * when it is false.
         */
        private boolean confirmed = true;

        /**
         * Stays -1 unless the stored category is found while the list is built or a row is tapped.
         */
        private int selectedIndex = -1;
        /**
         * Read at construction and read again in onCreate, so dismiss restores the value held when
         * the dialog was built.
         */
        private int originalCategoryId = settings.getWidgetArticleCategory();


        public CategoryPickerDialog(Context ctx) {
            super(ctx);
            setCanceledOnTouchOutside(false);
            context = ctx;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_widgetcategory_setting);
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            setCanceledOnTouchOutside(false);

            categories = Managers.getSettingsManager().getCategories();
            // Inserts a category with id 3 and type 0 at the top of the list; it has type 0, so
            // the filter below keeps it.
            categories.add(0, new Category(
                3, (byte) 0, CategoryMenuItem.getCategoryTitle(context, 3),
                "default", true, 0, "#3598DB", (byte) 0
            ));

            originalCategoryId = settings.getWidgetArticleCategory();

            listView = (ListView) findViewById(R.id.lvComboCategory);
            // One pass both records the row holding the stored category and drops every category
            // whose type is not 0. The i-- after a removal makes the loop re-check the element
            // that moved into slot i.
            for (int i = 0; i < categories.size(); i++) {
                if (settings.getWidgetArticleCategory() == categories.get(i).getId()) {
                    selectedIndex = i;
                }

                if (categories.get(i).getType() != 0) {
                    categories.remove(i);
                    i--;
                }
            }

            okButton = ((JButton) findViewById(R.id.popUpButtonOK));
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing the flag before dismiss makes dismiss store the category chosen in
                    // the adapter.
                    confirmed = false;
                    dismiss();
                }
            });

            cancelButton = ((JButton) findViewById(R.id.popUpButtonCancel));
            // Cancel leaves the flag true, so dismiss writes back originalCategoryId.
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            adapter = new CategoryAdapter2(
                context, R.layout.list_widget_category_selection, categories,
                selectedIndex
            );
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Also restores the original when no row was preselected or tapped (selectedIndex is
            // -1).
            if (confirmed || selectedIndex == -1) {
                settings.setWidgetArticleCategory(originalCategoryId);
            } else {
                // The adapter's selected category becomes the widget category, and its title is
                // sent to each analytics call.
                settings.setWidgetArticleCategory(adapter.getSelectedCategory().getId());

                TrackerHub.logFlurryEventPairs("Widget Category",
                    new Pair<String, String>("Category Name", adapter.getSelectedCategory().getTitle()));
                TrackerHub.logGaEventWithLabel(
                    WidgetSettingsActivity.this, TrackerHub.GaAction.KGaWidgetAct,
                    "Change Category", adapter.getSelectedCategory().getTitle()
                );
                TrackerHub.logFbEvent(WidgetSettingsActivity.this,
                    "Widget Category - " + adapter.getSelectedCategory().getTitle());
            }

            ((SettingItem) settingsAdapter.getItem(2)).value = WidgetSettingsActivity.this.onArticleEnd();
            // Whichever branch ran, row 2 is rebuilt from settings and the list is redrawn. The
            // category list is then cleared, so a later picker builds its list again in onCreate.
            settingsList.setAdapter(settingsAdapter);
            categories.clear();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Marks the row in the adapter and records the index; nothing is saved until the
            // dialog closes.
            adapter.setSelectedPosition(position);
            selectedIndex = position;
        }
    }

    // Shows a loading dialog and loads the locale manifest. Success settles the edition and goes
    // on to handleLoginResult; a locale error or any exception in the handler hides the loading
    // dialog and opens the picker anyway.
    private void getLastActionIndex() {
        showLoading(getResources().getString(R.string.txt_load));
        ManifestCallback result = new ManifestCallback() {

            @Override
            public void onLocalesAvailable(LocaleLoader loader, int total) {
                try {
                    CountriesResponse res = UrlManager
                        .getManifest(WidgetSettingsActivity.this);

                    // Number of countries in the manifest. The language count is read only when
                    // there is exactly one country, so it stays 0 otherwise.
                    int counter = res.getCountries().length;
                    int localeCount = 0;

                    if (counter == 1) {
                        localeCount = res.getCountries()[0].getLanguages().length;
                    }

                    // A stored country id that is not empty, together with a selected country,
                    // means the edition is already chosen, so it goes straight on to fetching
                    // categories.
                    if (!CountryPrefs.getSelectedCountryId(WidgetSettingsActivity.this)
                        .equals("")
                        && LanguagePrefs
                        .hasSelectedCountry(WidgetSettingsActivity.this)) {
                        PushReceiver.trackShow(WidgetSettingsActivity.this);

                        handleLoginResult();

                        return;
                    } else {
                        // Choice only matters when there are several countries, or one country
                        // with several languages.
                        if ((counter > 1) || localeCount > 1) {
                            // On a launch count above 1, an app language that is empty or "id" is
                            // replaced with "in" and the country lookup is skipped.
                            if (Managers.getPrefManager().getOpenCounter() > 1 &&
                                (LanguagePrefs.getAppLanguage(WidgetSettingsActivity.this).equals("") ||
                                    LanguagePrefs.getAppLanguage(WidgetSettingsActivity.this).equals("id"))) {

                                LanguagePrefs.setAppLanguage(WidgetSettingsActivity.this, "in");
                                PushReceiver.trackShow(WidgetSettingsActivity.this);
                                PushReceiver.trackShow(WidgetSettingsActivity.this);

                                handleLoginResult();

                                return;
                            } else {
                                String countryCode = AppUtils.getCountryCode(WidgetSettingsActivity.this);

                                // Picks the first manifest country whose code equals the device
                                // country code, ignoring case, and uses that country's first
                                // language. A null device code never matches.
                                for (int i = 0; i < res.getCountries().length; i++) {
                                    if (countryCode != null &&
                                        countryCode.equalsIgnoreCase(res.getCountries()[i].getCode())) {

                                        AppLogger.log("MyLocation", "Edition selected based on country detected!");

                                        CountryPrefs.setSelectedCountryId(
                                            WidgetSettingsActivity.this, res.getCountries()[i].getCode()
                                        );
                                        LocalePrefs.setLocaleId(
                                            WidgetSettingsActivity.this, res.getCountries()[i].getLanguages()[0].getLocaleId()
                                        );
                                        LanguagePrefs.setAppLanguage(
                                            WidgetSettingsActivity.this, res.getCountries()[i].getLanguages()[0].getCode()
                                        );

                                        PushReceiver.trackShow(WidgetSettingsActivity.this);

                                        handleLoginResult();

                                        return;
                                    }
                                }

                                // No country matched, so the first country and its first language
                                // are used.
                                CountryPrefs.setSelectedCountryId(
                                    WidgetSettingsActivity.this, res.getCountries()[0].getCode()
                                );
                                LocalePrefs.setLocaleId(
                                    WidgetSettingsActivity.this, res.getCountries()[0].getLanguages()[0].getLocaleId()
                                );
                                LanguagePrefs.setAppLanguage(
                                    WidgetSettingsActivity.this, res.getCountries()[0].getLanguages()[0].getCode()
                                );

                                PushReceiver.trackShow(WidgetSettingsActivity.this);

                                handleLoginResult();
                            }
                        } else {
                            // Only one country with at most one language, so that entry is taken
                            // directly. An empty country array or language array throws here, and
                            // the catch below opens the picker.
                            CountryPrefs.setSelectedCountryId(WidgetSettingsActivity.this,
                                res.getCountries()[0].getCode());
                            LocalePrefs.setLocaleId(WidgetSettingsActivity.this,
                                res.getCountries()[0].getLanguages()[0].getLocaleId());
                            LanguagePrefs.setAppLanguage(WidgetSettingsActivity.this,
                                res.getCountries()[0].getLanguages()[0].getCode());

                            PushReceiver.trackShow(WidgetSettingsActivity.this);

                            handleLoginResult();
                        }
                    }
                } catch (Exception e) {
                    // Both failure paths end the same way: the loading dialog is hidden and the
                    // picker is shown with whatever categories exist.
                    e.printStackTrace();
                    hideLoading();
                    CategoryPickerDialog picker = new CategoryPickerDialog(WidgetSettingsActivity.this);
                    picker.show();
                }
            }

            @Override
            public void onLocaleError(LocaleLoader loader, ResultCode errorCode) {
                hideLoading();

                CategoryPickerDialog picker = new CategoryPickerDialog(WidgetSettingsActivity.this);
                picker.show();
            }
        };

        // The manifest URL comes from preferences and the request headers from the request
        // factory; the results arrive through the callback above.
        LocaleLoader loader = new LocaleLoader(
            Managers.getPrefManager().getManifestUrl(this), result,
            BabeRequestFactory.getInstance().getRequestHeaders(getBaseContext()),
            getBaseContext()
        );
        loader.fetchLocales();
    }

    // Fetches the category map. The callback hides the loading dialog and, when the call
    // succeeded, replaces the stored categories with the response's dynamicCategory list. The
    // picker opens in every case.
    private void handleLoginResult() {

        BabeApiClient.ResultCallback result = new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, String response) {
                hideLoading();

                // A null response or a result code of 0 or less skips the update, leaving the
                // stored categories unchanged.
                if (response != null && resultCode > 0) {
                    try {
                        JSONObject res = new JSONObject(response);
                        JSONArray dynamicCategory = null;
                        List<Category> list = null;

                        Gson gson = new Gson();

                        // A missing or null dynamicCategory, or JSON that Gson cannot map to
                        // Category, leaves list null and nothing is changed.
                        if (!res.isNull("dynamicCategory")) {
                            dynamicCategory = res.getJSONArray("dynamicCategory");
                            AppLogger.log(
                                tag, "response dynamicCategory: "
                                    + dynamicCategory.toString()
                            );
                        }

                        Type lt = new TypeToken<List<Category>>() {
                        }.getType();

                        if (dynamicCategory != null) {
                            try {
                                list = gson.fromJson(dynamicCategory.toString(), lt);
                            } catch (Exception e) {
                                list = null;
                            }
                        }

                        if (list != null) {
                            for (Category c : list) {
                                AppLogger.log(
                                    tag, "adding category " + c.getTitle() + " - type: " + (int) c.getType()
                                );
                                // Each received category is marked selected before it is added to
                                // the settings manager.
                                c.select();
                                Managers.getSettingsManager().addCategory(c);
                            }

                            Managers.getSettingsManager().loadCategories();

                            // remove category which are not in dynamic
                            // category
                            for (Category c : Managers.getSettingsManager().getCategories()) {
                                // A stored category is dropped unless its id appears in the
                                // received list. For example, with ids {1, 5} received and {1, 2,
                                // 5} stored, only 2 is removed.
                                boolean found = false;
                                for (Category c2 : list) {
                                    found = found || c2.getId() == c.getId();
                                }
                                if (!found) {
                                    Managers.getSettingsManager().removeCategory(c.getId());
                                }
                            }

                            // Runs only when the list parsed, so managers are re-initialised after
                            // the stored categories change.
                            Managers.reinit(WidgetSettingsActivity.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Runs after success and failure alike, so the user always reaches the picker.
                CategoryPickerDialog picker = new CategoryPickerDialog(WidgetSettingsActivity.this);
                picker.show();
            }
        };

        BabeApiClient.getInstance(this).getCategoryMap(result);
    }

    // Posting keeps creation on the UI thread; hideLoading is posted to the same queue, so it
    // always runs after the dialog created here exists.
    private void showLoading(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingDialog = new LoadingDialog(WidgetSettingsActivity.this, message);
                loadingDialog.show();
            }
        });
    }

    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }
}
