/*
 * Robolectric tests that read the three pages of the main screen's third tab, checking the order
 * of the rankings the server computes. Two more tests check that a push broadcast ends up in the
 * local notification store and on the profile screen's first page. Those tests hand an intent
 * straight to the push receiver and poll NotificationRepository until the push is stored. They
 * then build ProfilePagerActivity with the extras that select its notifications page.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.waitForText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.moe.pushlibrary.PushGcmBroadcastReceiver;

import id.co.quavinia.core.model.ProfileNotification;
import id.co.quavinia.data.NotificationRepository;
import id.co.quavinia.ui.activity.ProfilePagerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import technology.mainspring.babenews.R;

/** The Social tab and the push inbox, against the news API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobTest {

    /** The page the pager shows at position. */
    private static View page(ViewPager pager, int position) {
        // Jumps to the page without smooth scrolling, then idles so the page is created and laid
        // out.
        pager.setCurrentItem(position, false);
        RunningApp.idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's scroll offset. For
            // example, at position 1 on a 480 px pager the scroll is 480, so the page laid out at
            // left 480 is returned. null means no child sits there yet.
            if (child.getLeft() - pager.getScrollX() == 0) return child;
        }
        return null;
    }

    @Test
    public void socialTabShowsWhatTheServerComputesFromItsComments() {
        FragmentActivity main = openApp();
        ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(2).performClick();
        // The pager only exists after the tab switch, so its lookup is polled.
        ViewPager pager = waitFor(() -> main.findViewById(R.id.view_pager));

        // most commented: article 1003 has 11 comments, then 1001 and 1002 with 2
        String most = waitForText(page(pager, 0), "Aplikasi belajar daring makin diminati", "Jalur sepeda baru dibuka di pusat kota");
        // Both titles must be present before their positions are compared, so a smaller indexOf
        // proves the ranking order and not just presence.
        assertTrue(most.indexOf("Aplikasi belajar daring") < most.indexOf("Jalur sepeda baru"));
        // top comments: the most liked first (4 likes, then 2), with the article they belong to
        String comments = waitForText(page(pager, 1), "Semoga aman untuk pesepeda.", "Akhirnya ada jalurnya!", "Jalur sepeda baru dibuka di pusat kota");
        assertTrue(comments.indexOf("Semoga aman") < comments.indexOf("Akhirnya ada"));
        // top commentators: Sari wrote 6 comments, Budi 5, Rina 4
        String top = waitForText(page(pager, 2), "Sari", "Budi", "Rina");
        // All three names are waited for first, so every indexOf is non-negative when the order is
        // compared.
        assertTrue(top.indexOf("Sari") < top.indexOf("Budi") && top.indexOf("Budi") < top.indexOf("Rina"));
    }

    @Test
    public void pushIsKeptInTheNotificationInbox() {
        openApp();
        // Unlike the next test, this push carries msgtype, so both variants go through the same
        // inbox check.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_from", "moengage")
                .putExtra("gcm_title", "Tim muda juara").putExtra("gcm_alert", "Tim muda juara turnamen bulu tangkis")
                .putExtra("gcm_campaign_id", "c1").putExtra("id", "1002").putExtra("msgtype", "1").putExtra("locale", "id-id");
        assertKeptInTheInbox(push, "Tim muda juara");
    }

    @Test
    public void pushWithoutMessageTypeIsKeptInTheNotificationInbox() {
        openApp();
        // a MoEngage campaign push with no "msgtype": the app treats it as a breaking-news push (type 1)
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_from", "moengage")
                .putExtra("gcm_title", "Harga cabai turun").putExtra("gcm_alert", "Harga cabai turun menjelang akhir tahun")
                .putExtra("gcm_campaign_id", "c2").putExtra("id", "1005").putExtra("locale", "id-id");
        assertKeptInTheInbox(push, "Harga cabai turun");
    }

    private static void assertKeptInTheInbox(Intent push, String title) {
        // The receiver is called directly with the application context instead of through a sent
        // broadcast.
        new PushGcmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        // the listener runs on the push SDK's worker thread and keeps the push in the inbox
        NotificationRepository inboxStore = new NotificationRepository(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            // The store is opened and closed on every poll, so each check reads fresh data and no
            // handle stays open if the wait times out. Only presence is checked here; the title is
            // checked on screen.
            inboxStore.open();
            List<ProfileNotification> kept = inboxStore.getNotifications();
            inboxStore.close();
            return kept.isEmpty() ? null : kept;
        });

        // the profile screen as the side menu's notification entry opens it: notifications first
        Intent inbox = new Intent(RuntimeEnvironment.getApplication(), ProfilePagerActivity.class)
                .putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true)
                .putExtra("id.co.quavinia.ui.activity.ProfilePagerActivity.INTENT_EXTRA_SELECTED_POS", 0);
        Activity profile = Robolectric.buildActivity(ProfilePagerActivity.class, inbox).setup().get();
        // The push must also show on the notifications page, found by its title.
        waitForText(page((ViewPager) profile.findViewById(R.id.pager), 0), title);
    }
}
