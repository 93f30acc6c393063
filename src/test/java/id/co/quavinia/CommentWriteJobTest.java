/*
 * A new reader is signed in through the server's /api/login reply, the app's own parser and the
 * app's preferences. The tests then write comments and replies and like, report and delete
 * comments. Outcomes are checked both on screen and on the server, using ProfileJobTest.get and
 * ProfileJobTest.requested. started takes the activity a screen launched for a result. write
 * builds the composer from it, sends the text and hands the result back, as the system would. row
 * scrolls through a list until the wanted comment's row is bound.
 */
package id.co.quavinia;

import static id.co.quavinia.ProfileJobTest.get;
import static id.co.quavinia.RunningApp.click;
import static id.co.quavinia.RunningApp.clickRow;
import static id.co.quavinia.RunningApp.openApp;
import static id.co.quavinia.RunningApp.screenText;
import static id.co.quavinia.RunningApp.server;
import static id.co.quavinia.RunningApp.waitFor;
import static id.co.quavinia.RunningApp.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import id.co.quavinia.adapter.ArticleListAdapter;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.activity.CommentInputActivity;
import id.co.quavinia.ui.activity.CommentListActivity;
import id.co.quavinia.ui.activity.ReplyListActivity;
import id.co.quavinia.util.LoginData;
import id.co.quavinia.util.Managers;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import technology.mainspring.babenews.R;

/** A signed-in reader writes comments and replies, and likes, reports and deletes comments, against the news API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentWriteJobTest {

    /** The comment list of the home list's article, with the extras the article screen's comment button gives it. */
    private static ActivityController<CommentListActivity> openComments(FragmentActivity main, long articleId) {
        // The supplier gives null until the home adapter holds the article with this id.
        JNewsContent article = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.listContainer);
            if (rv == null || !(rv.getAdapter() instanceof ArticleListAdapter)) return null;
            for (JNewsContent item : ((ArticleListAdapter) rv.getAdapter()).getNewsItems()) {
                if (item.getNewsAttribute().getId() == articleId) return item;
            }
            return null;
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetComment", (byte) 0);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentPos", 0);
        intent.putExtra("id.co.quavinia.ui.activity.CommentReplyListActivity.targetCommentLoc", "section:home");
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_HEADER_COLOR", "#0075F8");
        intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_ITEM", article);
        // The controller is returned, not the activity, so a test can drive the lifecycle later,
        // as pause does.
        return Robolectric.buildActivity(CommentListActivity.class, intent).setup();
    }

    /** The next activity the screen started for a result, of the given class. */
    private static ShadowActivity.IntentForResult started(Activity from, Class<?> type) {
        // The screen may start the activity after background work, so waitFor polls. Checking the
        // class catches a different screen being opened.
        ShadowActivity.IntentForResult next = waitFor(() -> shadowOf(from).getNextStartedActivityForResult());
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /** Types the text in the composer the screen started, sends it and hands the result back. */
    private static void write(Activity from, String text) {
        ShadowActivity.IntentForResult input = started(from, CommentInputActivity.class);
        CommentInputActivity composer = Robolectric.buildActivity(CommentInputActivity.class, input.intent).setup().get();
        ((EditText) composer.findViewById(R.id.edtComment)).setText(text);
        composer.findViewById(R.id.btnSendComment).performClick();
        // The result is read only after the composer has finished, once its result code and intent
        // are set.
        waitFor(() -> composer.isFinishing() ? composer : null);
        shadowOf(from).receiveResult(input.intent, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
    }

    /** The shown row of the list whose texts hold the given text. */
    private static View row(RecyclerView list, String text) {
        // Each position is scrolled to and idled so it gets a bound holder. Callers look the row
        // up again after every click, because the view they held may have been rebound.
        return waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                RunningApp.idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && screenText(holder.itemView).contains(text)) return holder.itemView;
            }
            return null;
        });
    }

    @Test
    public void writtenCommentAndReplyShowInTheirLists() throws Exception {
        CommentListActivity screen = openComments(openSignedInAsNewReader(), 1005).get();
        RecyclerView list = screen.findViewById(R.id.lvComments);

        click(screen.findViewById(R.id.llComment));
        write(screen, "Semoga harga tetap stabil.");
        waitForText(list, "Semoga harga tetap stabil.");
        // The server's first page of ten for article 1005 must hold the new comment.
        assertTrue(get("/api/getComment/id/1005/page/1/perPage/10").contains("Semoga harga tetap stabil."));

        // the reply button of the comment opens its replies, and the composer for a reply at once
        click(row(list, "Semoga harga tetap stabil.").findViewById(R.id.txtReply));
        ShadowActivity.IntentForResult replies = started(screen, ReplyListActivity.class);
        ReplyListActivity replyScreen = Robolectric.buildActivity(ReplyListActivity.class, replies.intent).setup().get();
        write(replyScreen, "Setuju, semoga sampai lebaran.");
        waitForText(replyScreen.getWindow().getDecorView(), "Setuju, semoga sampai lebaran.");
        // The parent id comes from the intent the reply button built. If the extra is missing, 0
        // is used.
        long parent = replies.intent.getLongExtra("extra_comment_id", 0);
        assertTrue(get("/api/getReplyComment/id/" + parent).contains("Setuju, semoga sampai lebaran."));
    }

    @Test
    public void likeReportAndDeleteReachTheServerAndShowInTheList() throws Exception {
        // another reader's comment and one of the signed-in reader's own, on the server
        FragmentActivity main = openSignedInAsNewReader();
        // Both comments are posted before the list opens, so its first fetch includes them. The
        // second uses the signed-in reader's id, so it counts as their own and has a delete
        // button.
        post("/api/comment", "article_id=1004&id=8&name=Sari&comment=Panggungnya+megah.");
        post("/api/comment", "article_id=1004&id=" + Managers.getPrefManager().getUserId() + "&name=Dewi&comment=Saya+hadir+di+sana.");
        ActivityController<CommentListActivity> controller = openComments(main, 1004);
        CommentListActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.lvComments);
        waitForText(list, "Panggungnya megah.");

        // liking Sari's comment counts it at once; the likes go up when the screen is left
        click(row(list, "Panggungnya megah.").findViewById(R.id.txtLike));
        // The row is fetched again after the click. The like shows as selected and counted as 1 at
        // once, before anything is sent.
        View likeButton = row(list, "Panggungnya megah.").findViewById(R.id.txtLike);
        assertTrue(likeButton.isSelected());
        assertEquals(screen.getString(R.string.action_like) + " (1)", ((TextView) likeButton).getText().toString());

        // reporting it, confirmed in the dialog
        click(row(list, "Panggungnya megah.").findViewById(R.id.txtReport));
        ShadowDialog.getLatestDialog().findViewById(R.id.popUpButtonOK).performClick();
        // requested polls for the report reaching the server. After that the report button must
        // show as selected.
        waitFor(() -> ProfileJobTest.requested("/api/reportComment") ? true : null);
        assertTrue(row(list, "Panggungnya megah.").findViewById(R.id.txtReport).isSelected());

        // deleting one's own comment, confirmed in the dialog
        click(row(list, "Saya hadir di sana.").findViewById(R.id.txtDelete));
        ShadowDialog.getLatestDialog().findViewById(R.id.popUpButtonOK).performClick();
        // The in-progress toast marks the delete. The server's first page must then no longer hold
        // the comment.
        waitFor(() -> {
            Toast toast = ShadowToast.getLatestToast();
            return toast != null && screenText(toast.getView()).contains(screen.getString(R.string.txt_comment_delete_in_progress)) ? true : null;
        });
        assertFalse(get("/api/getComment/id/1004/page/1/perPage/10").contains("Saya hadir di sana."));

        // pause() stands in for leaving the screen. The test then waits for /api/commentStatus to
        // be requested.
        controller.pause();
        waitFor(() -> ProfileJobTest.requested("/api/commentStatus") ? true : null);
    }

    @Test
    public void commentWrittenOnTheArticleScreenShowsInItsCommentList() throws Exception {
        FragmentActivity main = openSignedInAsNewReader();
        RecyclerView home = waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.listContainer);
            return rv != null && screenText(rv).contains("Jalur sepeda") ? rv : null;
        });
        // Row 0 of the home list is the cycling article, whose comments include "Akhirnya ada
        // jalurnya!".
        clickRow(home, 0);
        Intent open = waitFor(() -> shadowOf(main).getNextStartedActivity());
        FragmentActivity article = Robolectric.buildActivity(ArticlePagerDetailActivity.class, open).setup().get();
        View screen = article.getWindow().getDecorView();
        waitForText(screen, "Akhirnya ada jalurnya!");

        // the article screen's comment bar opens the composer; once sent, the comments are fetched again
        click(article.findViewById(R.id.llComment));
        write(article, "Semoga jalurnya terawat.");
        // Waiting for both texts shows the comments were fetched again with the new one added and
        // the old one kept.
        waitForText(screen, "Semoga jalurnya terawat.", "Akhirnya ada jalurnya!");
    }

    /**
     * The main screen with a new reader signed in: registered by the server's /login as the app's
     * Facebook sign-in registers one (that sign-in is a stand-in without accounts), its reply read
     * by the app's own parser, and saved as the app saves a sign-in.
     */
    private static FragmentActivity openSignedInAsNewReader() throws Exception {
        FragmentActivity main = openApp();
        LoginData user = new LoginData();
        // Id -1 with a new fbid makes the server register a reader. The reply's data field is
        // parsed by LoginData.fillFromJson and then saved, so the preferences' getUserId gives
        // that reader's id afterwards.
        LoginData.fillFromJson(new JSONObject(post("/api/login", "id=-1&fbid=fb-dewi&name=Dewi&email=dewi%40mail.example"))
                .getString("data"), user);
        Managers.getPrefManager().saveLoginUser(user);
        return main;
    }

    /**
     * Unlike BrowseJobTest.post, this one returns the response body. getInputStream throws on an
     * error status, so a failed request fails the test.
     */
    private static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server().host() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
