/*
 * Robolectric tests for SettingsActivity. They cover the font, theme and notification switches,
 * clearing the reading history both locally and on the server for the signed-in user, and choosing
 * an edition when the init data lists two languages. The http helpers seed and read server state
 * directly, while the app is driven through its screens and its preference managers. The edition
 * test starts a second server and adds a language entry to the shared server's moreLanguages,
 * removing it in a finally block so later tests see one edition.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.openSignedIn;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.server;
import static id.co.quavinia.RunningApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.SettingsActivity;
import id.co.quavinia.ui.activity.SplashActivity;
import id.co.quavinia.util.Managers;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;
import newsapi.NewsApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import technology.mainspring.babenews.R;

/**
 * The settings jobs as a user does them: SettingsActivity opened from the side menu, its changes
 * applied by the app, the reading history cleared, and the edition chosen from the manifest's
 * editions, against the news API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /** The settings screen, opened as the side menu's settings row opens it. */
    private static SettingsActivity openSettings(FragmentActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation, then idled so its rows are laid out and can be
        // tapped.
        idle();
        click(main.findViewById(R.id.rlMenuSetting));
        Intent intent = waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            // Entries started for a result with any other request code are taken off the queue and
            // dropped; only the one with code 200 is kept.
            return next != null && next.requestCode == 200 ? next.intent : null;
        });
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * A tap, with the tapped view's animation run to its end as the frames drawn on a device would
     * run it (Robolectric draws none); the app acts when its tap animations end.
     */
    private static String http(String method, String path, String form) throws Exception {
        // Targets the shared server, which server() also points the app at.
        return http(server(), method, path, form);
    }

    private static String http(NewsApiServer to, String method, String path, String form) throws Exception {
        // Plain HTTP to host:port, and the path must begin with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + to.host() + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            // A form, when given, is sent as the request body in UTF-8; setDoOutput has to come
            // before getOutputStream.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws for error statuses, so a failing request fails the test with an
        // IOException instead of returning an error body.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    @Test
    public void fontThemeAndNotificationChangesAreApplied() {
        SettingsActivity settings = openSettings(openApp());
        // The normal size is read before the change, so the check is relative: a 20 px title must
        // become 24 px.
        float normal = ((TextView) settings.findViewById(R.id.txtTitleStgHistory)).getTextSize();

        settings.findViewById(R.id.rdFontHuge).performClick();
        assertEquals(4, Managers.getPrefManager().getFontSize());
        assertEquals(normal * 1.2f, ((TextView) settings.findViewById(R.id.txtTitleStgHistory)).getTextSize(), 0.01f);

        TypedValue primary = new TypedValue();
        settings.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(settings.getColor(R.color.JTBlue), primary.data);
        // The activity's own theme is resolved again after the toggle, so the switch has to
        // re-theme the screen that is already open.
        click(settings.findViewById(R.id.btnSettingThemeToggle));
        assertEquals(2, Managers.getPrefManager().getViewMode());
        settings.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(settings.getColor(R.color.JTBlack), primary.data);

        assertTrue(Managers.getPrefManager().isNotifBreakingNews());
        click(settings.findViewById(R.id.btnNotifInfo));
        // A new AppSettings reads the stored value, so the switch must have been written through
        // to storage.
        assertFalse(new AppSettings(settings).isNotifBreakingNews());
        assertFalse(settings.findViewById(R.id.cbInfoSound).isEnabled());
    }

    @Test
    public void clearingHistoryEmptiesTheLocalListAndTheSignedInUsersServerHistory() throws Exception {
        FragmentActivity main = openSignedIn();
        // The first item of category 1 on the server serves both as the local history entry and as
        // the article viewed on the server.
        JSONObject item = new JSONObject(http("GET", "/api/news/category/1/data.json", null)).getJSONArray("items").getJSONObject(0);
        Managers.getSettingsManager().addToHistory((JNewsContent) JContentItem.fromJson(item));
        // Records a view for user 7, the user openSignedIn signs in, so the server's history is
        // non-empty before it is cleared.
        http("POST", "/api/news/addView", "article_id=" + item.getJSONObject("attributes").getLong("id") + "&user_id=7");
        assertTrue(http("GET", "/api/news/getViewHistory/user_id/7", null).contains("\"id\""));

        SettingsActivity settings = openSettings(main);
        assertTrue(settings.findViewById(R.id.llSettingHistory).isEnabled());
        click(settings.findViewById(R.id.llSettingHistory));
        // getLatestDialog stays null until the confirmation dialog shows.
        Dialog confirm = waitFor(() -> ShadowDialog.getLatestDialog());
        confirm.findViewById(R.id.popUpButtonOK).performClick();
        idle();

        assertEquals(0, Managers.getSettingsManager().getHistoryList().size());
        assertFalse(settings.findViewById(R.id.llSettingHistory).isEnabled());
        // The server's history is polled until it holds no "id", and true ends the wait because
        // any non-null value does. HTTP failures are rethrown unchecked because a Supplier cannot
        // throw checked exceptions.
        waitFor(() -> {
            try {
                return http("GET", "/api/news/getViewHistory/user_id/7", null).contains("\"id\"") ? null : true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void editionChooserListsTheManifestsEditionsAndTheChosenLocaleDrivesTheUrls() throws Exception {
        // A second server on its own free port. The language entry is copied from its own init
        // data, which the base-URL check near the end relies on.
        NewsApiServer malaysia = new NewsApiServer().start(0);
        JsonObject malay = JsonParser.parseString(http(malaysia, "GET", "/api/i5/init", null)).getAsJsonObject()
                .getAsJsonArray("countries").get(0).getAsJsonObject().getAsJsonArray("languages").get(0).getAsJsonObject();
        // Only the code, name and locale id are overwritten, so the entry lists as Malay next to
        // Indonesian.
        malay.addProperty("code", "ms");
        malay.addProperty("name", "Malay");
        malay.addProperty("locale_id", "ms-my");
        // moreLanguages is state on the shared server, so it is cleared in finally even when an
        // assertion fails.
        server().moreLanguages.add(malay);
        try {
            FragmentActivity main = openApp();
            // With two editions listed, the picker opens without any tap once the main screen is
            // up.
            Dialog picker = waitFor(() -> ShadowDialog.getLatestDialog());
            RadioGroup editions = picker.findViewById(R.id.rgListEdition);
            // Texts come in child order, each ending with a newline, so the order of the editions
            // is checked as well.
            assertEquals("Indonesian\nMalay\n", screenText(editions));
            editions.getChildAt(1).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.popUpButtonOK).performClick();

            // Confirming the choice restarts the app at the splash screen, with the chosen locale
            // already saved.
            Intent restart = shadowOf(main).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            assertEquals("ms-my", LocalePrefs.getLocaleId(main));
            assertEquals("http://" + malaysia.host() + "/api", LocaleUrls.getSelectedBaseUrl(main));
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, restart).setup();
            splash.windowFocusChanged(true);
            Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The second server's request paths are read while holding its monitor, to check that
            // the restarted splash screen fetched init data from it.
            synchronized (malaysia) {
                assertTrue(String.join(" ", malaysia.paths).contains("/api/news/init/"));
            }
        } finally {
            server().moreLanguages.clear();
            malaysia.stop();
        }
    }
}
