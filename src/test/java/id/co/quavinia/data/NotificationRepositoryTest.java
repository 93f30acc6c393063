/*
 * Checks the inbox that NotificationRepository builds from push intents. A repeated news push is
 * stored once, and a newer reply for the same comment replaces its row. The newest item comes
 * first, only twenty are kept, and rows can be marked read. setUp opens the repository and
 * tearDown closes it.
 */
package id.co.quavinia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import id.co.quavinia.core.model.ProfileNotification;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationRepositoryTest {

    private NotificationRepository repo;

    @Before
    public void setUp() {
        repo = new NotificationRepository(RuntimeEnvironment.getApplication());
        repo.open();
    }

    @After
    public void tearDown() {
        repo.close();
    }

    /**
     * Builds a push as intent extras; msgtype goes in as a string, and commentId may be null for
     * news pushes.
     */
    private static Intent push(int type, String id, String title, String commentId) {
        return new Intent().putExtra("msgtype", String.valueOf(type)).putExtra("id", id)
                .putExtra("title", title).putExtra("comment_id", commentId)
                .putExtra("content", "c").putExtra("imgurl", "http://img.example/1.jpg");
    }

    @Test
    public void pushesAreSavedOnceAndMarkedRead() {
        repo.saveFromIntent(push(1, "1001", "Breaking", null));
        // This second push for news 1001 is dropped, so the first title, "Breaking", stays.
        repo.saveFromIntent(push(1, "1001", "Breaking again", null));
        repo.saveFromIntent(push(0, "1002", "Reply", "77"));

        List<ProfileNotification> inbox = repo.getNotifications();
        assertEquals(2, inbox.size());
        ProfileNotification reply = inbox.get(0);
        assertEquals(0, reply.getType());
        assertEquals("77", reply.getCommentId());
        assertEquals(-4, reply.getContentType());
        ProfileNotification news = inbox.get(1);
        assertEquals("Breaking", news.getNewsTitle());
        assertFalse(news.isRead());

        // News rows are matched by news id and reply rows by comment id, so each call passes only
        // the key that applies.
        repo.markAsRead(1, "1001", null);
        repo.markAsRead(0, null, "77");
        for (ProfileNotification n : repo.getNotifications()) {
            assertTrue(n.isRead());
        }
    }

    @Test
    public void commentReplyReplacesItsOlderRowAndTheInboxKeepsTwenty() {
        repo.saveFromIntent(push(0, "1002", "Reply", "77"));
        repo.saveFromIntent(push(4, "1003", "News", null));
        repo.saveFromIntent(push(0, "1002", "Newer reply", "77"));
        // The newer reply is saved after the news push, yet it takes the top row and the count
        // stays 2, so the old row for comment 77 is gone.
        assertEquals("Newer reply", repo.getNotifications().get(0).getNewsTitle());
        assertEquals(2, repo.getNotifications().size());

        for (int i = 0; i < 25; i++) {
            repo.saveFromIntent(push(1, "n" + i, "News " + i, null));
        }
        List<ProfileNotification> inbox = repo.getNotifications();
        // 27 rows were saved in all; the oldest seven are dropped, and the last one saved, n24, is
        // first.
        assertEquals(20, inbox.size());
        assertEquals("n24", inbox.get(0).getNewsId());
    }
}
