/*
 * Builds a shared custom header for the app's activities and keeps its colour, tabs, title, home
 * icon and action views in step. onCreate inflates the header views and lets the subclass set up
 * its content. It picks the header colour from saved state, an intent extra or a dark default, and
 * stores it through the preference manager. setContentView then attaches the header to the
 * layout's toolbar and paints it, status bar included. Action views are chained leftward from the
 * right edge through actionViewIds, with the title stretched between the home icon and the newest
 * one. Login runs for a result that is held until onResume reports it.
 */
package id.co.quavinia.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import id.co.quavinia.ui.component.AspectRatioImageView;
import id.co.quavinia.ui.component.FontManager;
import id.co.quavinia.ui.component.PagerSlidingTabStrip;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageLoader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import technology.mainspring.babenews.R;

public abstract class BaseThemeActivity extends BaseDialogActivity {

    /**
     * Bundle key under which the stored header colour is saved, and read back in onCreate.
     */
    private final String savedHeaderColorKey = "id.co.quavinia.ui.activity.BaseThemeActivity.SAVED_INSTANCE_HEADER_COLOR";
    LayoutInflater inflater;
    private FrameLayout headerFrame;
    private LinearLayout headerLayout;
    private RelativeLayout headerContainer;
    private LinearLayout homeLayout;
    private LinearLayout titleLayout;
    private ImageView homeIcon;
    protected Toolbar toolbar;
    public PagerSlidingTabStrip tabStrip;
    /**
     * Horizontal padding of the home icon in pixels, derived from 10dp in onCreate; with a density
     * of 2 it is 20.
     */
    private int iconPadding;
    /**
     * The outcome of the last login request is held here from onActivityResult until onResume
     * consumes it.
     */
    private Intent resultData;
    private int resultCode;
    /**
     * Ids of the action views in the order they were added; the last entry anchors the next view
     * added.
     */
    private final List<Integer> actionViewIds = new ArrayList<>();
    private boolean hasTabs;

    public BaseThemeActivity() {
        hasTabs = false;
    }

    /*
    SETUP ACTIVITY
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconPadding = (int) (10 * getResources().getDisplayMetrics().density);

        Intent intent = getIntent();
        // A colour from the intent is kept only if it passes the hex check. An invalid or
        // unreadable value, or no extra at all, resets the stored colour to the dark grey #212121.
        if (intent != null && intent.hasExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR")) {
            try {
                String colorString = intent.getStringExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR");

                if (AppUtils.isValidHexColor(colorString)) {
                    Managers.getPrefManager().setCategoryColor(colorString);
                } else {
                    Managers.getPrefManager().setCategoryColor("#212121");
                }

            } catch (Exception e) {
                Managers.getPrefManager().setCategoryColor("#212121");
                e.printStackTrace();
            }
        } else {
            Managers.getPrefManager().setCategoryColor("#212121");
        }

        // A colour saved before recreation overrides whatever the intent supplied.
        if (savedInstanceState != null) {
            try {
                Managers.getPrefManager().setCategoryColor(savedInstanceState.getString(savedHeaderColorKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // View mode 2 selects the dark theme; any other value selects the light one.
        setTheme(Managers.getPrefManager().getViewMode() == 2 ? R.style.Theme_Gelap : R.style.Theme_Terang);

        // The header must exist before the next calls. onScrollStart and setHomeIcon use
        // homeLayout, and setTitle leads through onTitleChanged to titleLayout.
        onScrollThresholdPassed();
        onScrollStart();

        setTitle("");
        setHomeIcon(R.drawable.ic_menu_back);
    }

    /**
     * The header is attached here, so the layout is expected to contain a view with id toolbar;
     * applyHeaderColor paints that toolbar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onHalfRead();
        applyHeaderColor(Managers.getPrefManager().getCategoryColor());
    }

    /**
     * Hides the menu image inside the home layout, leaving the home icon as its only visible
     * content.
     */
    private void onScrollStart() {
        homeLayout.findViewById(R.id.imgMenu).setVisibility(View.GONE);
    }

    /**
     * A colour string that cannot be parsed falls back to #212121 instead of failing.
     */
    void applyHeaderColor(String colorInHex) {
        int HeaderColor;
        try {
            HeaderColor = Color.parseColor(colorInHex);
        } catch (Exception e) {
            HeaderColor = Color.parseColor("#212121");
        }

        headerLayout.setBackgroundColor(HeaderColor);
        toolbar.setBackgroundColor(HeaderColor);

        applyStatusBarColor(HeaderColor);

    }

    /**
     * Darkens the header colour by scaling only the HSV value. For example, #212121 has value
     * 33/255; times 0.7 that gives about 23, so the status bar becomes about #171717 with the same
     * hue.
     */
    void applyStatusBarColor(int HeaderColor) {
        // 70% of original color intensity
        float[] hsv = new float[3];
        Color.colorToHSV(HeaderColor, hsv);
        hsv[2] *= .7f;
        int statusBarColor = Color.HSVToColor(hsv);

        // apply it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window must draw system bar backgrounds and must not be translucent for
            // setStatusBarColor to show. Below Lollipop the status bar is left unchanged.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Unlike applyHeaderColor, this takes a ready colour and does not store it. A recreated
     * activity therefore returns to the stored category colour.
     */
    public void setHeaderColor(int color) {
        headerLayout.setBackgroundColor(color);
        toolbar.setBackgroundColor(color);
        applyStatusBarColor(color);
    }

    /**
     * Takes effect only on the next onHalfRead, reached through setContentView or updateToolbar.
     */
    public void setHasTabs(boolean hasTabs) {
        this.hasTabs = hasTabs;
    }


    /**
     * Re-attaches the header to the toolbar, which reapplies the toolbar height and tab visibility
     * after setHasTabs.
     */
    public void updateToolbar() {
        onHalfRead();
    }

    public void setTransparentHeader() {
        headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.JTTransparent));
        headerContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.JTTransparent));
    }

    @SuppressLint("InflateParams")
    private void onScrollThresholdPassed() {
        try {
            headerFrame = (FrameLayout) inflater.inflate(R.layout.header_activity, null);
            headerLayout = (LinearLayout) headerFrame.findViewById(R.id.llHeaderLayout);
            headerContainer = (RelativeLayout) headerFrame.findViewById(R.id.rlHeaderLayout);
            titleLayout = (LinearLayout) headerContainer.findViewById(R.id.layoutTitle);
            homeLayout = (LinearLayout) headerContainer.findViewById(R.id.layoutHome);
            homeLayout.setOnClickListener(homeClickListener);
            homeLayout.setTag(true);
        } catch (OutOfMemoryError e) {
            System.gc();
            onScrollThresholdPassed();
        }
        // The right-edge action slot is added before setupContent runs, so subclass action views
        // chain to its left. headerFrame is already set at this point, so a setContentView call
        // from setupContent attaches the header.
        onArticleEnd();
        setupContent();
    }



    public void setupTabs() {

        // Returns without work if the activity is no longer alive or the header has not been built
        // yet.
        if (!PopupHelper.isActivityAlive(this) || headerFrame == null)
            return;

        PagerSlidingTabStrip tabsStrip;

        // A strip already at the end of headerLayout is reused, so repeated onHalfRead calls never
        // add a second strip.
        if (headerLayout.getChildAt(headerLayout.getChildCount() - 1) instanceof PagerSlidingTabStrip) {
            tabsStrip = (PagerSlidingTabStrip)headerLayout.getChildAt(headerLayout.getChildCount() - 1);
        } else {
            tabsStrip = new PagerSlidingTabStrip(this);
            tabsStrip.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tabsStrip.setOverScrollMode(PagerSlidingTabStrip.OVER_SCROLL_NEVER);
            tabsStrip.setDividerColor(Color.TRANSPARENT);
            tabsStrip.setIndicatorColor(ContextCompat.getColor(this, R.color.tab_color));
            tabsStrip.setUnderlineColor(0xDCE6EC);
            headerLayout.addView(tabsStrip);
        }

        // The style settings below are applied on every call, whether the strip is new or reused.
        this.tabStrip = tabsStrip;

        tabStrip.setShouldExpand(true);
        tabStrip.setTabColorResource(R.color.JTTransparent);
        tabStrip.setTypeface(FontManager.getInstance(this).loadTypeface(FontManager.getUltraBoldFontName(this)), Typeface.NORMAL);
        tabStrip.setTabPaddingUpDown(getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
        // text color
        tabStrip.setTextColorResource(R.color.JTWhiteTransparent);
        tabStrip.setTextSelectedColorResource(R.color.JTWhite);
        tabStrip.setIndicatorColorResource(R.color.JTWhite);
    }

    private void onHalfRead() {

        // Runs again on each setContentView and updateToolbar. Exceptions in toolbar setup are
        // printed and do not stop the header image from loading.
        if (!PopupHelper.isActivityAlive(this) || headerFrame == null)
            return;

        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setContentInsetsAbsolute(0, 0);
            setSupportActionBar(toolbar);

            // A view can have only one parent, so the header is detached from any earlier toolbar
            // before it is set as the custom view again.
            ViewParent headerParent = headerFrame.getParent();
            if (headerParent != null)
                ((ViewGroup) headerParent).removeView(headerFrame);

            setupTabs();

            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(headerFrame);
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();

            // hasTabs picks the toolbar height and decides whether the strip from setupTabs is
            // shown.
            if (hasTabs) {
                params.height = getResources().getDimensionPixelSize(R.dimen.toolbar_with_tab_height);
                tabStrip.setVisibility(View.VISIBLE);
            } else {
                params.height = getResources().getDimensionPixelSize(R.dimen.toolbar_no_tab_height);
                tabStrip.setVisibility(View.GONE);
            }

            toolbar.setLayoutParams(params);

            // A true HIDE_HEADER extra hides the whole action bar after it has been set up.
            if (getIntent().hasExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HIDE_HEADER") &&
                    getIntent().getBooleanExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HIDE_HEADER", false)) {
                actionBar.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The background image comes from the stored home header value and loads even when toolbar
        // setup failed.
        AspectRatioImageView header = (AspectRatioImageView) headerFrame.findViewById(R.id.imgHeaderBackground);
        try {
            ImageLoader.loadImage(this, Managers.getPrefManager().getHomeHeader(), header, ImageLoader.ImageType.KHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onArticleEnd() {

        // Creates an empty frame with id 127, pinned to the right edge, as the first action slot.
        FrameLayout rightLayout = new FrameLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightLayout.setLayoutParams(params);
        rightLayout.setId(127);
        addActionView(rightLayout);
        // addActionView has already recorded this id, so after this line the list is [127, 127]. A
        // later addActionView then sees last index 1 and places its view left of 127.
        actionViewIds.add(rightLayout.getId());
    }

    void setTitleText(String title) {
        // An empty title hides the title layout. Otherwise the bold font named by the font_bold
        // string is loaded from the assets fonts folder on each call.
        if (title.equals("")) {
            titleLayout.setVisibility(View.GONE);
        } else {
            ((TextView) titleLayout.findViewById(R.id.txtTitle)).setText(title);
            Typeface typeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s", getString(R.string.font_bold)));
            ((TextView) titleLayout.findViewById(R.id.txtTitle)).setTypeface(typeface);
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Every setTitle call reaches the header through this callback, title-cased.
        super.onTitleChanged(title, color);
        setTitleText(AppUtils.toTitleCase(title.toString()));
    }

    private int getLastActionIndex() {
        return actionViewIds.size() - 1;
    }

    protected abstract void setupContent();

    void onHomeClicked(View view) {
        // The home layout's tag records whether it is clickable; only a true tag finishes the
        // activity.
        if ((Boolean) view.getTag()) {
            finish();
        }
    }

    void addActionView(View view) {
        // getLastActionIndex is size minus one. A view goes left of the last recorded id only when
        // the list already holds two or more ids; with zero or one it is pinned to the right edge.
        // For example, an empty list gives index -1, so the view aligns right.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (getLastActionIndex() > 0) {
            params.addRule(RelativeLayout.LEFT_OF, actionViewIds.get(actionViewIds.size() - 1));
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        view.setLayoutParams(params);
        headerContainer.addView(view);
        actionViewIds.add(view.getId());

        //add title cons
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The title is stretched between the home layout and the newest action view; these params
        // replace any earlier title constraints.
        layoutParams.addRule(RelativeLayout.LEFT_OF, view.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.layoutHome);


        titleLayout.setLayoutParams(layoutParams);

    }

    void removeActionView(Integer viewId) {
        // Removes the last header child whose id matches, then every matching entry in
        // actionViewIds.
        int viewIndex = -1;
        for (int i = 0; i < headerContainer.getChildCount(); i++) {
            if (headerContainer.getChildAt(i).getId() == viewId) {
                viewIndex = i;
            }
        }
        if (viewIndex != -1 && viewIndex < headerContainer.getChildCount()) {
            headerContainer.removeViewAt(viewIndex);
        }
        for (Iterator<Integer> iterator = actionViewIds.iterator(); iterator.hasNext(); ) {
            if (iterator.next().intValue() == viewId.intValue())
                iterator.remove();
        }
    }

    void setHomeIcon(@DrawableRes int drawableId) {
        setHomeIconInternal(drawableId, true);
    }

    /**
     * The ImageView is created once and reused on later calls. Passing false sets iconPadding to 0
     * for this call and every later one. With 20px of padding, the icon gets 10px on the left and
     * 20px on the right.
     */
    private void setHomeIconInternal(@DrawableRes int drawableId, boolean isClickable) {
        if (homeIcon == null) {
            homeIcon = new ImageView(this);
        }
        if (!isClickable) {
            iconPadding = 0;
        }
        homeIcon.setImageResource(drawableId);
        homeIcon.setPadding(iconPadding / 2, 0, iconPadding, 0);
        // Any earlier icon view is removed before the shared one is added back.
        homeLayout.removeAllViews();
        homeLayout.addView(homeIcon);
        if (!isClickable) {
            homeLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            homeLayout.setBackgroundResource(R.drawable.bg_transparent_selectable);
        }
        homeLayout.setTag(isClickable);
    }



    /*
    CALLBACK RELATED STUFF
     */

    @Override
    protected void onResume() {
        super.onResume();
        handleLoginResult();
    }

    /**
     * resultData is cleared after it is handled, so each result is reported only once.
     */
    private void handleLoginResult() {
        // we check if the resultCode is RESULT_OK, if yes, it means login completed successfully
        if (resultCode == Activity.RESULT_OK) {
            // Only a result that carries data is reported. RESULT_OK also syncs user properties;
            // any other code reports failure. Both cases pass the login type from the data,
            // defaulting to 0.
            if (resultData != null) {
                onLoginStateChanged(resultData.getIntExtra("login_type", 0), true);
                AppUtils.syncUserProperties(this);
            }
        } else {
            if (resultData != null)
                onLoginStateChanged(resultData.getIntExtra("login_type", 0), false);
        }
        resultData = null;
    }

    void hideActionBar() {
        getSupportActionBar().hide();
    }

    public void startLogin(int loginType, boolean autoLogin, String loginLabel) {
        startLogin(loginType, autoLogin, loginLabel, "");
    }

    /**
     * This method will start login activity
     *
     * @param loginType login type passed to LoginActivity; type 2 needs the GET_ACCOUNTS permission
     * @param autoLogin passed to LoginActivity as "login_auto"
     * @param loginLabel passed to LoginActivity as "login_label"
     * @param trackerLocation passed to LoginActivity as "tracker_loc"
     */

    void startLogin(int loginType, boolean autoLogin, String loginLabel, String trackerLocation) {
        boolean readyToLogin = true;

        // Type 2 launches only when checkAndRequestPermission returns true for GET_ACCOUNTS;
        // otherwise nothing is launched on this call.
        if(loginType == 2)
            if(!AppUtils.checkAndRequestPermission(this,Manifest.permission.GET_ACCOUNTS))
                readyToLogin = false;

        if(readyToLogin) {

            // Starts from RESULT_CANCELED, so the login counts as failed unless the returned
            // result replaces this with RESULT_OK.
            resultCode = Activity.RESULT_CANCELED;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("login_type", loginType);
            intent.putExtra("login_auto", autoLogin);
            intent.putExtra("login_label", loginLabel);
            intent.putExtra("tracker_loc", trackerLocation);
            // Request code 99 is what onActivityResult matches to store the outcome.
            startActivityForResult(intent, 99);
        }
    }

    /**
     * Empty hook that subclasses override to react to login results reported from onResume.
     */
    public void onLoginStateChanged(int type, boolean isSucceed) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outcome is only stored here; on return, onResume runs after onActivityResult and
        // reports it.
        if (requestCode == 99) {
            this.resultCode = resultCode;
            this.resultData = data;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startLogin(2, true, "");
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,grantResults);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the stored header colour so onCreate can restore it in place of the intent's
        // colour.
        outState.putString(savedHeaderColorKey, Managers.getPrefManager().getCategoryColor());
        super.onSaveInstanceState(outState);
    }

    /* This listener is triggered when the view click event is fired */
    private final OnClickListener homeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Field initialisers run during construction, so this listener exists before onCreate
            // attaches it; only clicks from layoutHome are passed on.
            switch (v.getId()) {
                case R.id.layoutHome:
                    onHomeClicked(v);
                    break;
            }
        }
    };

    @Override
    public void onTrimMemory(int level) {
        // Glide's memory caches are trimmed at the level the system reports, before the activity's
        // own handling.
        AppLogger.log("TrimMemory", "BaseActivity: level " + level);
        Glide
                .get(this)
                .trimMemory(level);

        super.onTrimMemory(level);
    }

    @Override
    protected void onDestroy() {
        // homeIcon is set in onCreate through setHomeIcon. Its drawable and the tab strip's page
        // listener are cleared before destruction.
        homeIcon.setImageDrawable(null);
        if (tabStrip != null) {
            tabStrip.setOnPageChangeListener(null);
        }
        super.onDestroy();
    }
}
