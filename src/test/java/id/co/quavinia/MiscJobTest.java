/*
 * Exercises ways into the app other than the home list. These are browser links to MainActivity, a
 * link delivered to an article that is already open, a server announcement, the exit dialog,
 * article spans leading to the image viewer, video player and web page, billboard targets, the
 * disclaimer, and the extras tab's app list. Each test opens the app through RunningApp and then
 * follows the recorded starts, building each next activity itself with Robolectric. The started
 * helper drains the start queue as it searches, so the intents it skips are gone. The announcement
 * test changes the shared server list and restores it in finally.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.server;
import static id.co.quavinia.RunningApp.tabList;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import id.co.quavinia.core.model.TargetRouter;
import id.co.quavinia.ui.activity.AdListActivity;
import id.co.quavinia.ui.activity.DisclaimerActivity;
import id.co.quavinia.ui.activity.EventWebActivity;
import id.co.quavinia.ui.activity.ImageViewerActivity;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.NotificationNewsDetailsActivity;
import id.co.quavinia.ui.activity.SearchArticleListActivity;
import id.co.quavinia.ui.activity.SettingsActivity;
import id.co.quavinia.ui.activity.YoutubePlayerActivity;
import id.co.quavinia.ui.component.KilatTextView;
import id.co.quavinia.ui.component.TappableSpan;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import technology.mainspring.babenews.R;

/**
 * Deep links, the update announcement, leaving the app, the image viewer and video player, the
 * in-app web page and disclaimer, and the most-downloaded apps list, against the news API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscJobTest {

    /** A link tapped in a browser, which names itself in the intent (Browser.EXTRA_APPLICATION_ID). */
    private static Activity openLink(String link) {
        // openApp is called and its result discarded; only the MainActivity built below with the
        // link intent is returned.
        openApp();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The extra is put under its literal key so the intent looks like one a browser sent.
        view.putExtra("com.android.browser.application_id", "com.android.browser");
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    /** The activity started from the given one with the given class, among those it started. */
    private static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity removes each intent it returns. Starts of other classes that sit
        // ahead of the match are therefore consumed, and looking up the same class again needs a
        // new start.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        // Reaching null means the queue emptied without a start of that class, so the test fails
        // with the class's simple name.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    @Test
    public void deepLinksOpenTheArticleTheSearchAndTheLocalCityTheyName() {
        // A babe-scheme link with a numeric article id makes MainActivity start
        // NotificationNewsDetailsActivity. Building that activity shows the article's headline.
        Activity main = openLink("babe://open/id-id/1005");
        Intent article = started(main, NotificationNewsDetailsActivity.class);
        View detail = Robolectric.buildActivity(NotificationNewsDetailsActivity.class, article).setup().get()
                .getWindow().getDecorView();
        assertTrue(waitFor(() -> screenText(detail).contains("Harga cabai di pasar induk turun") ? true : null));

        // An http link whose path ends in /search/banjir starts the search list, and the word
        // after /search/ becomes its related-topic extra.
        Intent search = started(openLink("http://articles.example/id-id/search/banjir"), SearchArticleListActivity.class);
        assertEquals("banjir", search.getStringExtra("id.co.quavinia.ui.activity.SearchArticleListActivity.EXTRA_RELATED_TOPIC_ENTITY"));

        // A local link carries a city id and name, here 71 and Jakarta. Both are stored in
        // preferences, and the main pager moves to page index 3.
        Activity local = openLink("babe://open/id-id/local/71/Jakarta");
        assertEquals(71, Managers.getPrefManager().getLocalCityId());
        assertEquals("Jakarta", Managers.getPrefManager().getLocalCityName());
        assertEquals(3, ((ViewPager) local.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void aLinkArrivingWhileAnArticleIsShownOpensThatArticleWithItsComments() {
        // The article from link 1002 is shown first, together with one of its comments, so that a
        // change of article can be observed.
        ActivityController<NotificationNewsDetailsActivity> details = Robolectric.buildActivity(NotificationNewsDetailsActivity.class,
                started(openLink("babe://open/id-id/1002"), NotificationNewsDetailsActivity.class)).setup();
        View screen = details.get().getWindow().getDecorView();
        waitForText(screen, "Tim muda juara turnamen bulu tangkis", "Selamat untuk timnya.");

        // newIntent hands a second link, on a different host, to the same activity instance
        // instead of building a new one.
        details.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/id-id/1001")));
        String text = waitForText(screen, "Jalur sepeda baru dibuka di pusat kota", "Semoga aman untuk pesepeda.");
        // The first article's comment is gone, so the new article replaced the earlier content
        // rather than being added beside it.
        assertFalse(text.contains("Selamat untuk timnya."));
    }

    @Test
    public void aNewerVersionAnnouncedByTheServerIsShownWithAnUpdateButton() {
        // The announcement's version_current is far above the test app's version and its button
        // fields are empty; the screen still offers the app's own update action. The entry goes to
        // the end of the shared list.
        server().announcements.add(JsonParser.parseString("{\"type\": 1, \"state\": 0, \"version_current\": 999999,"
                + " \"version_supported\": 1, \"message\": {\"text\": \"Versi baru tersedia\"},"
                + " \"button\": {\"type\": 0, \"text\": \"\", \"link\": \"\", \"image\": \"\", \"image_wide\": \"\"}}"));
        // The finally block removes index 0, which is this entry only when the list was empty
        // before the test.
        try {
            FragmentActivity main = openApp();
            View home = main.getWindow().getDecorView();
            // Returning the whole screen text once the message appears lets the update label be
            // checked against that same text.
            String screen = waitFor(() -> screenText(home).contains("Versi baru tersedia") ? screenText(home) : null);
            assertTrue(screen.contains(main.getString(R.string.action_update)));
            click(main.findViewById(R.id.btnActionInfo));
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        } finally {
            server().announcements.remove(0);
        }
    }

    @Test
    public void backOnTheMainScreenShowsTheExitArticlesAndYesFinishes() {
        FragmentActivity main = openApp();
        // the exit articles the app fetched at start, cached for the exit dialog
        waitFor(() -> new File(main.getFilesDir(), "exit_articles_content_list.json").exists() ? true : null);
        // onBackPressed is called directly; the exit dialog it opens is read through ShadowDialog.
        main.onBackPressed();
        // getLatestDialog is null until a dialog has been shown, so waitFor polls until the exit
        // dialog exists.
        Dialog exit = waitFor(() -> ShadowDialog.getLatestDialog());
        String text = screenText(exit.getWindow().getDecorView());
        assertTrue(text.contains(main.getString(R.string.babe_dialog_exit_message)));
        // The dialog lists the cached exit article's headline, which is why the cache file was
        // awaited before pressing back.
        assertTrue(text.contains("Jalur sepeda baru dibuka di pusat kota"));
        click(exit.findViewById(R.id.popUpButtonOK));
        // Confirming with OK finishes MainActivity.
        assertTrue(main.isFinishing());
    }

    /** The article body's tappable spans, once the article has rendered its HTML. */
    private static TappableSpan[] bodySpans(View v) {
        // A view counts only if it is a KilatTextView whose text is Spanned and holds at least one
        // TappableSpan. Any other view falls through to the search of its children.
        if (v instanceof KilatTextView && ((KilatTextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((KilatTextView) v).getText();
            TappableSpan[] spans = text.getSpans(0, text.length(), TappableSpan.class);
            if (spans.length > 0) return spans;
        }
        // The search goes depth-first in child order and returns the first match, so the earliest
        // span-bearing text in layout order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TappableSpan[] spans = bodySpans(((ViewGroup) v).getChildAt(i));
                if (spans != null) return spans;
            }
        }
        // Returning null here makes waitFor keep polling until the article's HTML has rendered
        // into spans.
        return null;
    }

    @Test
    public void anArticleImageOpensTheViewerAndItsVideoFallsBackToTheWebPage() {
        Activity main = openLink("babe://open/id-id/1004");
        Activity article = Robolectric.buildActivity(NotificationNewsDetailsActivity.class,
                started(main, NotificationNewsDetailsActivity.class)).setup().get();
        TappableSpan[] spans = waitFor(() -> bodySpans(article.getWindow().getDecorView()));
        spans[0].onLongPress(); // the first picture, which links nowhere
        Intent image = started(article, ImageViewerActivity.class);
        assertEquals("http://127.0.0.1/gambar/festival.jpg", image.getStringExtra("extra_image_source"));
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, image).setup().get();
        assertTrue(screenText(viewer.getWindow().getDecorView()).contains(viewer.getString(R.string.action_save)));

        // Every span is single-tapped, and started then looks for the player among the recorded
        // starts, discarding any other starts the taps made.
        for (TappableSpan span : spans) span.onSingleTap();
        Intent video = started(article, YoutubePlayerActivity.class);
        assertEquals("fest2026", video.getStringExtra("extra_youtube_video_id"));
        Activity player = Robolectric.buildActivity(YoutubePlayerActivity.class, video).setup().get();
        // After idle, the player has started EventWebActivity with the video's watch URL and is
        // finishing itself.
        idle();
        Intent web = started(player, EventWebActivity.class);
        assertEquals("https://www.youtube.com/watch?v=fest2026", web.getStringExtra("id.co.quavinia.ui.activity.EventWebActivity.SOURCE_URL"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aBillboardWebTargetAndTheDisclaimerOpenWithTheirContent() {
        FragmentActivity main = openApp();
        // The page URL points at the test server's host, so the WebView's last loaded URL can be
        // compared exactly.
        String page = "http://" + server().host() + "/api/news/detail/id/1001/ref/Billboard";
        // A TargetRouter of type 3 with a URL starts EventWebActivity. Its WebView has loaded that
        // URL and the screen shows the in-app browser label.
        new TargetRouter(main, 3, page).dispatch();
        Intent web = shadowOf(main).getNextStartedActivity();
        Activity browser = Robolectric.buildActivity(EventWebActivity.class, web).setup().get();
        assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.wvViewSource)).getLastLoadedUrl());
        assertTrue(screenText(browser.getWindow().getDecorView()).contains(main.getString(R.string.txt_internal_browser)));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        // The drawer shows the app version as 1.0, the same value the disclaimer's version section
        // shows below.
        assertEquals("1.0", ((TextView) main.findViewById(R.id.txtMenuAppVersionInfo)).getText().toString());
        click(main.findViewById(R.id.rlMenuSetting));
        // Settings is started for a result, so its intent is read from
        // getNextStartedActivityForResult; getNextStartedActivity would not return it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        click(settings.findViewById(R.id.llSettingAbout));
        Activity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, started(settings, DisclaimerActivity.class)).setup().get();
        TextView about = disclaimer.findViewById(R.id.txtDisclaimerContent);
        // The about text stays hidden until its title is tapped. It then shows the about string as
        // rendered by AppUtils.toSpanned, compared as plain text.
        assertEquals(View.GONE, about.getVisibility());
        click(disclaimer.findViewById(R.id.txtTentangTitle));
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(AppUtils.toSpanned(disclaimer.getString(R.string.babe_about)).toString(), about.getText().toString());
        click(disclaimer.findViewById(R.id.txtVersiTitle));
        assertEquals("1.0", ((TextView) disclaimer.findViewById(R.id.txtVersiContent)).getText().toString());
    }

    @Test
    public void aBillboardTargetNamingAnUnknownCategoryOpensNothing() {
        FragmentActivity main = openApp();
        // A type-1 target naming category 99, which the app does not know, is dispatched and
        // starts nothing.
        new TargetRouter(main, 1, "category:99:0").dispatch();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theExtraMenusMostDownloadedRowOpensTheServersAppList() {
        FragmentActivity main = openApp();
        // tabList is given the fifth child of tabLayout (index 4) and the row text to wait for.
        RecyclerView extras = tabList(main, ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(4), "Aplikasi Terpopuler");
        View row = null;
        for (int i = 0; i < extras.getChildCount(); i++) {
            // The last row whose text mentions the app list is kept.
            if (screenText(extras.getChildAt(i)).contains("Aplikasi Terpopuler")) row = extras.getChildAt(i);
        }
        click(row);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AdListActivity.class.getName(), open.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(AdListActivity.class, open).setup().get();
        // The server's two apps are ad-network items; each row fills in as its ad loads, which the
        // ads SDK here never does (no ad service), so the list is shown and its rows stay to come.
        waitFor(() -> list.findViewById(R.id.swipeContainer).getVisibility() == View.VISIBLE ? true : null);
        // The paths are joined into one string so that a single substring search covers every
        // request, here the most-downloaded call with id 2.
        assertTrue(String.join(" ", server().paths).contains("/api/data/mostDownload/id/2"));
        // txtEmpty is gone, so the list was not treated as empty even though its rows never fill.
        assertEquals(View.GONE, list.findViewById(R.id.txtEmpty).getVisibility());
        assertTrue(screenText(list.getWindow().getDecorView()).contains(main.getString(R.string.txt_category_title_mostdownloaded)));
    }
}
