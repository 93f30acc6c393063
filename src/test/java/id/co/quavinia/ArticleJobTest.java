/*
 * Drives the whole app through the RunningApp helpers against its fake server. The tests read
 * articles 1001 to 1003 and follow the paths that reach them. openFirstArticle is the shared path:
 * it opens the app, waits for the home list, keeps its first item in opened, taps the row and
 * builds the article screen from the intent the tap recorded. waitFor is given suppliers that
 * return null until the awaited state appears, and it returns their value. The tests check view
 * counting and tag search, ad loading, history and favourites, related lists, and push
 * notifications together with when the notification service stops.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.clickRow;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.server;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.service.NotificationService;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.NotificationNewsDetailsActivity;
import id.co.quavinia.ui.activity.SearchArticleListActivity;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PushReceiver;
import id.co.talrolor.core.edition.LocalePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import technology.mainspring.babenews.R;

/** Reading an article: from the home list, a push, the favourites and the history. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobTest {

    /** The article tapped in the home list, as the list and the article screen hold it. */
    private static JNewsContent opened;

    /** Taps the home list's first article and opens the screen that the tap starts. */
    private static FragmentActivity openFirstArticle() {
        FragmentActivity main = openApp();
        // The "Jalur sepeda" text in the list shows that the home feed has loaded, not just that
        // the view exists.
        RecyclerView list = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.listContainer);
            return rv != null && screenText(rv).contains("Jalur sepeda") ? rv : null;
        });
        // Kept as the adapter's own object, so the favourites test hands markRead and removeSaved
        // the same item.
        opened = ((ArticleListAdapter) list.getAdapter()).getNewsItems().get(0);
        clickRow(list, 0);
        // Robolectric only records the activity the tap starts, so the screen is built from that
        // intent below.
        Intent next = waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ArticlePagerDetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ArticlePagerDetailActivity.class, next).setup().get();
    }

    /** Opens the first article, waits for its body and extras, and scrolls through it as a reader does. */
    private static FragmentActivity readFirstArticle() {
        FragmentActivity detail = openFirstArticle();
        View article = detail.getWindow().getDecorView();
        // Both the body text and "Harga cabai", a related article, must show before the screen
        // counts as fully loaded.
        String screen = waitFor(() -> {
            String text = screenText(article);
            return text.contains("jalur sepeda sepanjang 12 km") && text.contains("Harga cabai") ? text : null;
        });
        assertTrue(screen.contains("Jalur sepeda baru dibuka di pusat kota"));
        ScrollView body = detail.findViewById(R.id.svLayout);
        // Scrolls to the bottom of the body's content, the end a reader reaches.
        body.scrollTo(0, body.getChildAt(0).getHeight());
        return detail;
    }

    @Test
    public void readArticleStartsNothingUntilATagIsTapped() {
        // The fake server's view count for 1001 is taken before reading, defaulting to 0, so the
        // wait below needs a new view.
        int before = server().views.getOrDefault(1001L, 0);
        FragmentActivity detail = readFirstArticle();
        waitFor(() -> server().views.getOrDefault(1001L, 0) > before ? true : null);
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        // After paging to the next article and draining the looper, no activity may have been
        // started.
        idle();
        assertNull(shadowOf(detail).getNextStartedActivity());

        click(withText(detail.getWindow().getDecorView(), "#transportasi"));
        // Read straight after the click with no wait, so the tag screen has to be started within
        // the click itself.
        Intent tag = shadowOf(detail).getNextStartedActivity();
        assertEquals(SearchArticleListActivity.class.getName(), tag.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(SearchArticleListActivity.class, tag).setup().get();
        String found = waitFor(() -> {
            String text = screenText(list.findViewById(R.id.listContainer));
            return text.isEmpty() ? null : text;
        });
        assertTrue(found.contains("Jalur sepeda baru dibuka di pusat kota"));
        // The search is narrowed by the tag: the tagged article is listed and the other category's
        // article is not.
        assertFalse(found.contains("Harga cabai"));
    }

    /** The ad requests that the ad SDK has started (AdMob logs each). */
    private static long adRequests() {
        // Counts only log lines with this exact message, so other Ads logs do not raise the count.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals("Starting ad request.")).count();
    }

    @Test
    public void theListsAdRowsAndTheArticlesAdViewsRequestTheirAds() {
        // with the Facebook app installed, the home screen loads the app of the day's interstitial too
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing the package in the shadow package manager lets the app's installed-app check
        // find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        // The call record is static, so it is cleared before the app opens and only this test's
        // calls are checked.
        AudienceNetworkCalls.calls.clear();
        FragmentActivity main = openApp();
        RecyclerView list = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.listContainer);
            return rv != null && screenText(rv).contains("Jalur sepeda") ? rv : null;
        });
        // the data file's list ads, at their rows
        assertTrue(((ArticleListAdapter) list.getAdapter()).getItem(2) instanceof JAdsContent);
        assertTrue(((ArticleListAdapter) list.getAdapter()).getItem(5) instanceof JAdsContent);
        waitFor(() -> adRequests() > 0 ? true : null);
        waitFor(() -> AudienceNetworkCalls.calls.contains("load:most-downloaded-1") ? true : null);
        // the Audience Network row's load fails for want of its host: the app's failure path leaves the row hidden
        waitFor(() -> AudienceNetworkCalls.calls.contains("unregister:list-fb-1") ? true : null);
        // RecyclerView gives a view holder only for laid-out rows, so row 5 is scrolled into view
        // and laid out first.
        list.scrollToPosition(5);
        idle();
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.llLayoutAd).getVisibility());

        clickRow(list, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        // the home screen is left, so that no list page of it that comes later asks for an ad
        main.finish();
        // The baseline count, so that only ad requests made after the article screen opens pass
        // the wait below.
        long before = adRequests();
        FragmentActivity detail = Robolectric.buildActivity(ArticlePagerDetailActivity.class, open).setup().get();
        // the article's ad view, hidden under the body until its ad comes, and the request for that ad
        ViewGroup adView = waitFor(() -> {
            View v = ((ViewGroup) detail.findViewById(R.id.llPostArticle)).getChildAt(1);
            // Both the new request and a hidden LinearLayout as the second child of llPostArticle
            // must appear before the ad view is taken.
            return adRequests() > before && v instanceof LinearLayout && v.getVisibility() == View.GONE ? (ViewGroup) v : null;
        });
        assertTrue(adView.getChildAt(1) instanceof FrameLayout);
        // the Audience Network slot above the title fails likewise and stays empty
        waitFor(() -> AudienceNetworkCalls.calls.contains("unregister:detail-fb-1") ? true : null);
        // The first child of llKilatLayout has no children, so no Audience Network ad was placed
        // in it.
        assertEquals(0, ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.llKilatLayout)).getChildAt(0)).getChildCount());
    }

    @Test
    public void readArticleIsInTheHistoryList() {
        readFirstArticle();
        // The history screen (profile) needs sign-in; the local history list it is built from:
        List<JNewsContent> history = waitFor(() -> {
            // The history list fills after the screen loads, so it is polled until it is not
            // empty.
            List<JNewsContent> list = Managers.getSettingsManager().getHistoryList();
            return list.isEmpty() ? null : list;
        });
        assertEquals(1001L, history.get(0).getNewsAttribute().getId());
        assertEquals("Jalur sepeda baru dibuka di pusat kota", history.get(0).getNewsAttribute().getTitle());
    }

    @Test
    public void favouriteAsksForSignInAndTheSavedListKeepsMarkedArticles() {
        FragmentActivity detail = openFirstArticle();
        // Waits for the body text so that the article is loaded before the tap.
        waitFor(() -> screenText(detail.getWindow().getDecorView()).contains("jalur sepeda sepanjang 12 km") ? true : null);
        click(detail.findViewById(R.id.layoutFavorite));
        Dialog login = waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertTrue(screenText(login.getWindow().getDecorView()).contains(detail.getString(R.string.babe_dialog_title_save_favorite_article)));
        // Without sign-in the tap only shows the dialog, so nothing is saved.
        assertTrue(Managers.getSettingsManager().getSavedList().isEmpty());

        // Signed in, the tap stores the article through ContentManager.markRead; the favourites list reads it back.
        Managers.getSettingsManager().markRead(opened);
        List<JNewsContent> saved = Managers.getSettingsManager().getSavedList();
        assertEquals(1, saved.size());
        assertEquals("Jalur sepeda baru dibuka di pusat kota", saved.get(0).getNewsAttribute().getTitle());
        // Removing the same object empties the saved list again, which shows that saved items are
        // matched to it.
        Managers.getSettingsManager().removeSaved(opened);
        assertTrue(Managers.getSettingsManager().getSavedList().isEmpty());
    }

    @Test
    public void relatedAndPublisherArticlesAreShown() {
        View article = openFirstArticle().getWindow().getDecorView();
        String screen = waitFor(() -> {
            String text = screenText(article);
            return text.contains("Artikel lain dari Kabar Kota") ? text : null;
        });
        // detailExt: same category (1005) under "related", same publisher (1003) under the publisher's list
        String related = screen.substring(screen.indexOf("Artikel Terkait"), screen.indexOf("Artikel lain dari Kabar Kota"));
        assertTrue(related.contains("Harga cabai turun menjelang akhir tahun"));
        // The publisher's section runs from its heading to the end of the screen text.
        assertTrue(screen.substring(screen.indexOf("Artikel lain dari Kabar Kota")).contains("Aplikasi belajar daring makin diminati"));
    }

    /** Hands an article push to the push receiver and returns the NotificationService start that it makes. */
    private static Intent push(Application app, String id, String title) {
        Bundle push = new Bundle();
        // The locale is taken from LocalePrefs so that the push matches the app's current locale.
        push.putString("locale", LocalePrefs.getLocaleId(app));
        push.putString("msgtype", "1");
        // This id also becomes the notification id that the tests look up, for example "1002"
        // gives getNotification(1002).
        push.putString("id", id);
        push.putString("title", title);
        push.putString("content", "Laga tiga gim");
        new PushReceiver().onPushReceived(app, push);
        Intent service = shadowOf(app).getNextStartedService();
        // The receiver may start other services first, so they are skipped; if none is
        // NotificationService the queue runs dry, gives null and throws.
        while (service.getComponent() == null || !NotificationService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        return service;
    }

    @Test
    public void pushedArticleOpensFromTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        openApp();
        Intent service = push(app, "1002", "Tim muda juara turnamen bulu tangkis");
        // create, then startCommand with flags 0 and start id 1, carrying the intent the receiver
        // made.
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = waitFor(() -> shadowOf(notifications).getNotification(1002));

        // getSavedIntent gives the intent held by the notification's PendingIntent, so the tap is
        // replayed by building MainActivity with it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // MainActivity also starts its sign-up prompt on this second open: take the article screen it starts
        Intent details = waitFor(() -> {
            // Drains every activity MainActivity started and returns only the article screen;
            // returning null makes waitFor try again.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(NotificationNewsDetailsActivity.class.getName())) return next;
            }
            return null;
        });
        View article = Robolectric.buildActivity(NotificationNewsDetailsActivity.class, details).setup().get()
                .getWindow().getDecorView();
        String screen = waitFor(() -> {
            String text = screenText(article);
            return text.contains("meraih gelar juara") ? text : null;
        });
        assertTrue(screen.contains("Tim muda juara turnamen bulu tangkis"));
    }

    @Test
    public void serviceStopsOnlyAfterTheLastQueuedPushIsShown() {
        Application app = RuntimeEnvironment.getApplication();
        openApp();
        // Created without a start intent, so each push is delivered by calling onStartCommand
        // directly, with start ids 1 and 2.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onStartCommand(push(app, "1002", "Tim muda juara turnamen bulu tangkis"), 0, 1);
        service.onStartCommand(push(app, "1003", "Harga cabai turun"), 0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        waitFor(() -> shadowOf(notifications).getNotification(1002));
        // With only the first push shown, no stop has been recorded, because the second is still
        // queued.
        assertNull(shadowOf(app).getNextStoppedService());
        waitFor(() -> shadowOf(notifications).getNotification(1003));
        // Once the second push is shown, the service's stop is recorded.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
