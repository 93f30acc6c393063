/*
 * Opens an article's comment and reply screens and checks their contents, and the sign-in flow
 * when commenting while signed out. homeArticle waits until the home list's adapter holds an
 * article with the given id. Each test puts that article into an intent with the extras the screen
 * reads, then builds the activity by hand. Popups and dialogs are reached through Robolectric's
 * shadows: the latest popup window and ShadowDialog.getLatestDialog.
 */
package id.co.quavinia;

import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.idle;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.CommentListActivity;
import id.co.quavinia.ui.activity.LoginActivity;
import id.co.quavinia.ui.activity.ReplyListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import technology.mainspring.babenews.R;

/** An article's comments, a comment's replies and commenting while signed out, against the news API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobTest {

    /** The home list's article with this id, as the article screen holds it. */
    private static JNewsContent homeArticle(FragmentActivity main, long id) {
        // The supplier gives null while the list is missing, has another adapter, or lacks the id,
        // so waitFor polls until the home feed has loaded this article.
        return waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.listContainer);
            if (rv == null || !(rv.getAdapter() instanceof ArticleListAdapter)) return null;
            for (JNewsContent item : ((ArticleListAdapter) rv.getAdapter()).getNewsItems()) {
                if (item.getNewsAttribute().getId() == id) return item;
            }
            return null;
        });
    }

    /** The comment list with the extras the article screen's comment button gives it (ArticleDetailFragment.openCommentList). */
    private static CommentListActivity openComments(long articleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class);
        // The extras use the full key strings the screen reads. Target comment byte 0, position 0,
        // location section:home and the header colour are passed as the article screen would pass
        // them.
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentPos", 0);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", "section:home");
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
        // openApp runs here so the article object comes from the live home list, not from one
        // built in the test.
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", homeArticle(openApp(), articleId));
        return Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
    }

    @Test
    public void articleCommentsNewestFirstWithPaging() {
        CommentListActivity screen = openComments(1003);
        RecyclerView list = screen.findViewById(R.id.lvComments);
        waitForText(list, "Diskusi kelas daring");

        // The sort button opens a popup window, and its layoutMostLatest entry switches the list
        // to newest first.
        screen.findViewById(R.id.actionSort).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layoutMostLatest).performClick();
        String first = waitForText(list, "#11");
        // With newest first, comment #11 must appear above #10.
        assertTrue(first.indexOf("#11") < first.indexOf("#10"));
        // the first page's ten comments and the data file's two ad rows
        assertEquals(12, list.getAdapter().getItemCount());

        // scrolled to the end, the next page is fetched and added below
        list.fling(0, 20000);
        // Each try scrolls to the current last row, so pages keep loading until the oldest
        // comment, #01, appears.
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return screenText(list).contains("#01") ? list : null;
        });
    }

    @Test
    public void repliesOfAComment() {
        JNewsContent article = homeArticle(openApp(), 1002);
        // the extras CommentReplyListActivity.openCommentReplies gives it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyListActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", "section:home");
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
        // Comment 503 on article 1002 is the one whose replies are shown. extra_auto_keyboard is
        // true, as when the screen is opened from a reply button.
        intent.putExtra("extra_comment_id", 503L);
        intent.putExtra("extra_news_id", 1002L);
        intent.putExtra("extra_auto_keyboard", true);
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", article);
        Activity replies = Robolectric.buildActivity(ReplyListActivity.class, intent).setup().get();

        String text = waitForText(replies.getWindow().getDecorView(), "Setuju, mainnya rapi sekali.");
        // Both reply authors must show along with the reply text.
        assertTrue(text.contains("Budi"));
        assertTrue(text.contains("Sari"));
    }

    @Test
    public void commentingSignedOutAsksToSignIn() {
        CommentListActivity screen = openComments(1001);
        waitForText(screen.getWindow().getDecorView(), "Akhirnya ada jalurnya!");

        // While signed out, tapping the comment bar opens a dialog asking the reader to sign in.
        click(screen.findViewById(R.id.llComment));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(screenText(prompt.getWindow().getDecorView()).contains(screen.getString(R.string.action_login_to_comment)));

        // GET_ACCOUNTS is granted before the click. The test then expects the Google button to
        // start LoginActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        prompt.findViewById(R.id.btnGoogleLogin).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // a device without Google services: the sign-in offers to get them; backing out, the list offers to try again
        Activity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The newest dialog is the one LoginActivity showed during setup. Cancelling it must make
        // the login screen finish.
        Dialog noServices = ShadowDialog.getLatestDialog();
        assertTrue(noServices.isShowing());
        noServices.cancel();
        waitFor(() -> loginScreen.isFinishing() ? loginScreen : null);
        // The login screen's result is handed back to the comment list directly. idle lets the
        // list react, and its newest dialog must show the login-failed text.
        shadowOf(screen).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        idle();
        assertTrue(screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(screen.getString(R.string.babe_dialog_login_fail)));
    }
}
