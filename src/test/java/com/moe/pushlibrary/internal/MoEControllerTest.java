/*
 * Drives MoEHelper under Robolectric and checks what it leaves in the push SDK's content provider
 * tables. Before each test, MoEService is bound and AsyncTask work is made to run inline, so
 * storage effects are done once the main looper has idled. One test tracks an activity start, a
 * user attribute and a stop, and expects all three datapoints still stored. The other puts one row
 * in each of four tables and expects logoutUser to empty every one of them.
 */
package com.moe.pushlibrary.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.providers.MoEDataContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoEControllerTest {
    private Application app;

    @Before
    public void bindMoEService() {
        app = RuntimeEnvironment.getApplication();
        // Has to run before any MoEHelper is created, because the binding is only answered once it
        // is registered on the shadow application.
        MoEServiceBinding.install(app);
        // AsyncTasks now run on the calling thread, so their database work is finished before the
        // assertions rather than left on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Counts a table's rows by querying only its _id column; the cursor is closed before the count
     * is returned.
     */
    private int count(Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void eventsTrackedThroughTheFacadeStayQueuedWhileTheServerIsUnreachable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MoEHelper helper = new MoEHelper(app);
        // Idling the main looper delivers the activity's setup callbacks and the helper's pending
        // main-thread work before any tracking starts.
        shadowOf(Looper.getMainLooper()).idle();

        helper.onStart(activity);
        helper.setUserAttribute("Name", "Ana");
        // the last activity stops: the service tries to send the stored events
        helper.onStop(activity);
        // Runs the stop and the send attempt it triggers, so the table then holds whatever that
        // attempt left.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor cursor = app.getContentResolver().query(MoEDataContract.DatapointEntity.getContentUri(app),
                new String[]{"details"}, null, null, "_id ASC");
        StringBuilder details = new StringBuilder();
        while (cursor.moveToNext()) {
            details.append(cursor.getString(0));
        }
        // Three rows, read in _id order: the start event, the Name attribute and the stop event.
        assertEquals(3, cursor.getCount());
        cursor.close();
        // The joined details text is the failure message, so a failing check shows exactly what
        // was stored.
        assertTrue(details.toString(), details.indexOf("EVENT_ACTION_ACTIVITY_START") >= 0
                && details.indexOf("Ana") >= 0 && details.indexOf("EVENT_ACTION_ACTIVITY_STOP") >= 0);
    }

    @Test
    public void logoutClearsTheStoredTables() {
        Uri[] tables = {MoEDataContract.DatapointEntity.getContentUri(app), MoEDataContract.MessageEntity.getContentUri(app),
                MoEDataContract.InAppMessageEntity.getContentUri(app), MoEDataContract.UserAttributeEntity.getContentUri(app)};
        for (Uri table : tables) {
            ContentValues row = new ContentValues();
            // A null _id lets each table assign its own key; only the datapoint table also gets a
            // details value, an empty JSON object.
            row.putNull("_id");
            if (table == tables[0]) {
                row.put("details", "{}");
            }
            app.getContentResolver().insert(table, row);
            // Each table must really hold its row first; otherwise the zero counts after logout
            // would prove nothing.
            assertEquals(1, count(table));
        }

        // A fresh MoEHelper on the same application reaches the same tables; the counts are read
        // right after the call, with no looper idle in between.
        new MoEHelper(app).logoutUser();

        for (Uri table : tables) {
            // The table URI is the failure message, naming the table that kept rows.
            assertEquals(table.toString(), 0, count(table));
        }
    }
}
