/*
 * Opens the news app under Robolectric as a user would and checks how it starts, using the
 * RunningApp helpers to open screens, idle the looper, wait for a state and read the visible text.
 * start prints the home screen once its first article is shown. The other tests cover
 * install-referrer forwarding, the push SDK's install and update events, what an app update keeps,
 * leaving the splash for an app link, the first-run minimum of three categories, and the splash
 * error when the server cannot be reached. Updates are simulated by raising the version in the
 * shadow PackageManager's mutable PackageInfo before opening the app again.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.clickRow;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.pointAppAt;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.server;
import static id.co.quavinia.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.CampaignTrackingService;
import com.moe.pushlibrary.providers.MoEDataContract;

import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.SplashActivity;
import id.co.quavinia.ui.fragment.CategoryFragment;
import id.co.quavinia.util.Managers;
import id.co.talrolor.core.edition.LocalePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import technology.mainspring.babenews.R;

/**
 * The app opened as a user opens it, against the news API server stand-in (stubs/java/newsapi).
 * The start (README): mvn -q test -Dtest=AppStartTest#start prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() {
        // The decor view spans the whole window, so screenText sees every visible text on the home
        // screen.
        View home = openApp().getWindow().getDecorView();
        // The supplier returns null until the home list shows the bicycle lane article, then
        // returns the full screen text, which waitFor hands back.
        String screen = waitFor(() -> {
            String text = screenText(home);
            return text.contains("Jalur sepeda") ? text : null;
        });
        System.out.println(screen);
        assertTrue(screen.contains("Jalur sepeda baru dibuka di pusat kota"));
        assertTrue(screen.contains("Nasional"));
    }

    /** The push SDK's stored events, oldest first. */
    private static String pushEvents(Application app) {
        // Reads the details column of every stored datapoint in _id order, one per line, so a test
        // can search for an event by its JSON name.
        Cursor cursor = app.getContentResolver().query(MoEDataContract.DatapointEntity.getContentUri(app),
                new String[]{"details"}, null, null, "_id ASC");
        StringBuilder details = new StringBuilder();
        while (cursor.moveToNext()) details.append(cursor.getString(0)).append('\n');
        cursor.close();
        return details.toString();
    }

    @Test
    public void anInstallFromACampaignIsTrackedThenAnUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        // The platform's install-referrer broadcast, carrying a campaign string; idle lets the
        // receivers handle it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=tes"));
        idle();
        // Started services are taken in order until one is aimed at CampaignTrackingService,
        // skipping intents with no component; if none was started, the loop reaches a null intent
        // and the test fails.
        Intent campaign = shadowOf(app).getNextStartedService();
        while (campaign.getComponent() == null || !CampaignTrackingService.class.getName().equals(campaign.getComponent().getClassName())) {
            campaign = shadowOf(app).getNextStartedService();
        }
        assertEquals("utm_source=tes", campaign.getStringExtra("referrer"));
        // resolveService returning non-null shows that the service is declared for the package,
        // not merely started.
        assertNotNull(app.getPackageManager().resolveService(campaign, 0));

        openApp();
        // The first open must store an INSTALL event whose JSON carries VERSION 1.
        assertTrue(waitFor(() -> pushEvents(app).contains("\"e\":\"INSTALL\"") ? pushEvents(app) : null).contains("\"VERSION\":1"));

        // Editing the shadow's mutable PackageInfo changes the version the app sees for itself, so
        // the next open looks like an update from 1 to 2.
        PackageInfo newer = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        newer.versionCode = 2;
        newer.versionName = "1.1";
        openApp();
        String events = waitFor(() -> pushEvents(app).contains("\"e\":\"UPDATE\"") ? pushEvents(app) : null);
        // The first and last index being equal means INSTALL was stored only once; the second open
        // produced an UPDATE instead.
        assertEquals(events.indexOf("\"e\":\"INSTALL\""), events.lastIndexOf("\"e\":\"INSTALL\""));
        assertTrue(events.contains("\"VERSION_TO\":2"));
    }

    @Test
    public void anUpdateKeepsTheCategoryOrderAndAudienceClusterOfTheLocale() {
        Application app = RuntimeEnvironment.getApplication();
        openApp();
        String locale = LocalePrefs.getLocaleId(app);
        // A reversed order for five categories and a cluster id tied to the current locale, both
        // set before the update.
        Managers.getPrefManager().setCategoryOrder(new int[]{4, 3, 2, 1, 0});
        Managers.getPrefManager().setAudienceClusterId("77", locale);

        PackageInfo newer = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        newer.versionCode = 2;
        newer.versionName = "1.1";
        openApp();
        // the update drops the order held in memory, not the stored one the next start reads
        assertEquals("4,3,2,1,0", PreferenceManager.getDefaultSharedPreferences(app).getString("localeCatOrder_" + locale, null));
        // The audience cluster set for this locale survives the update too.
        assertEquals("77", Managers.getPrefManager().getAudienceClusterId());
    }

    @Test
    public void anAppOpenedFromAFacebookAppLinkLeavesTheSplashForTheMainScreen() {
        server();
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "babe://open/id-id/1005");
        // The app-link data is a nested bundle under al_applink_data, with the target URL inside
        // it.
        Intent link = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, link).setup();
        // The splash gets window focus, as it would on a real start, before the test waits for the
        // activity it starts next.
        splash.windowFocusChanged(true);
        Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstRunCategoryTabAsksForAtLeastThreeCategories() {
        FragmentActivity main = openApp();
        ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
        RecyclerView list = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.rvCategoryList);
            return rv != null && rv.getChildCount() > 0 ? rv : null;
        });
        // Only two categories, one short of the minimum.
        clickRow(list, 0);
        clickRow(list, 1);
        main.findViewById(R.id.btnSave).performClick();
        idle();
        // The latest toast must carry the three-category message, and selection mode is still on.
        assertTrue(screenText(ShadowToast.getLatestToast().getView()).contains(main.getString(R.string.babe_category_3_minimum)));
        assertTrue(Managers.getPrefManager().isShowSelection());

        // A third category meets the minimum; saving now turns selection mode off and puts
        // CategoryFragment in the content area.
        clickRow(list, 2);
        main.findViewById(R.id.btnSave).performClick();
        idle();
        assertFalse(Managers.getPrefManager().isShowSelection());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof CategoryFragment);
    }

    @Test
    public void unreachableServerShowsTheSplashError() throws Exception {
        // Binding a loopback socket to a free port and closing it again leaves a port where
        // nothing listens, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointAppAt("127.0.0.1:" + closed.getLocalPort());
        }
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.windowFocusChanged(true);
        // Waits for a dialog that is actually showing, not just one that has been created.
        Dialog dialog = waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertTrue(screenText(dialog.getWindow().getDecorView())
                .contains(splash.get().getString(R.string.txt_load_err_server_unreachablel)));
        // The splash started no activity, so the app stays on the error instead of moving on.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
