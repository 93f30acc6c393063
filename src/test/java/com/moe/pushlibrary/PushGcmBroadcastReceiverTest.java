/*
 * Checks that a push intent given straight to PushGcmBroadcastReceiver reaches the listener
 * registered on PushManager and also posts a notification. The listener copies each extras bundle
 * into a copy-on-write list. The test thread polls that list for up to 100 rounds of 50 ms, about
 * five seconds, then checks three things: a single delivery, its alert text and the notification
 * count.
 */
package com.moe.pushlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moengage.push.PushManager;
import com.moengage.push.PushMessageListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushGcmBroadcastReceiverTest {

    @Test
    public void pushReachesTheRegisteredListenerAndIsShown() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Copy-on-write so the list can be written from the listener's thread and read from the
        // test thread without extra locking.
        final List<Bundle> shown = new CopyOnWriteArrayList<>();
        PushManager.getInstance(app).setMessageListener(new PushMessageListener() {
            @Override
            protected void onPostNotificationReceived(Context context, Bundle extras) {
                shown.add(extras);
            }
        });
        // The extras mark the message with push_from and carry a title, an alert and a campaign
        // id; the test reads gcm_alert back from the bundle the listener got.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_from", "moengage")
                .putExtra("gcm_title", "Breaking").putExtra("gcm_alert", "Hello").putExtra("gcm_campaign_id", "c1");

        new PushGcmBroadcastReceiver().onReceive(app, push);
        // the listener runs on the SDK's worker thread
        for (int i = 0; i < 100 && shown.isEmpty(); i++) Thread.sleep(50);

        // If the polling timed out, the list is empty and this check fails before the next line
        // could index into it.
        assertEquals(1, shown.size());
        assertEquals("Hello", shown.get(0).getString("gcm_alert"));
        // The shadow NotificationManager counts posted notifications, so 1 means the receiver both
        // called the listener and showed the push.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
