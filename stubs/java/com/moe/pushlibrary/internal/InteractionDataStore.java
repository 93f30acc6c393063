// Stand-in for the MoEngage SDK's local store (com.moe.pushlibrary.internal.InteractionDataStore): events, messages,
// in-app state and device attributes kept in MoEProvider's tables.
package com.moe.pushlibrary.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moengage.prefs.SdkPreferences;

import java.util.ArrayList;

public final class InteractionDataStore {
    private static InteractionDataStore instance;
    private final Context context;

    private InteractionDataStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized InteractionDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new InteractionDataStore(context);
        }
        return instance;
    }

    public void addEvent(Event event, Context context) {
        ContentValues values = new ContentValues();
        values.put("gtime", System.currentTimeMillis());
        values.put("details", event.details);
        context.getContentResolver().insert(MoEDataContract.DatapointEntity.getContentUri(context), values);
    }

    /** The oldest stored events, at most limit of them. */
    ArrayList<Event> getInteractionData(int limit, Context context) {
        ArrayList<Event> events = new ArrayList<>();
        Uri uri = MoEDataContract.DatapointEntity.getContentUri(context).buildUpon()
                .appendQueryParameter("limit", String.valueOf(limit)).build();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id", "details"}, null, null, "_id ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Event event = new Event(cursor.getString(1));
                event._id = cursor.getLong(0);
                events.add(event);
            }
            cursor.close();
        }
        return events;
    }

    void deleteInteractionData(ArrayList<Event> events, Context context) {
        ContentResolver resolver = context.getContentResolver();
        for (Event event : events) {
            resolver.delete(MoEDataContract.DatapointEntity.getContentUri(context), "_id = ?",
                    new String[]{String.valueOf(event._id)});
        }
    }

    /** Stores a received push in the inbox. */
    public Uri addMessage(String message, Context context) {
        ContentValues values = new ContentValues();
        values.put("msg", message);
        values.put("gtime", System.currentTimeMillis());
        return context.getContentResolver().insert(MoEDataContract.MessageEntity.getContentUri(context), values);
    }

    void updateNotificationClicked(long messageId, Context context) {
        ContentValues values = new ContentValues();
        values.put("msgclicked", 1);
        context.getContentResolver().update(MoEDataContract.MessageEntity.getContentUri(context), values, "_id = ?",
                new String[]{String.valueOf(messageId)});
    }

    /** Keeps the device's model, OS and app version as user attributes. */
    void updateDeviceInfo(Context context) {
        putUserAttribute(context, "MODEL", Build.MODEL);
        putUserAttribute(context, "OS_VERSION", String.valueOf(Build.VERSION.SDK_INT));
        putUserAttribute(context, "APP_VERSION", String.valueOf(SdkPreferences.getInstance().getAppVersion(context)));
    }

    private void putUserAttribute(Context context, String name, String value) {
        Uri uri = MoEDataContract.UserAttributeEntity.getContentUri(context);
        context.getContentResolver().delete(uri, "attribute_name = ?", new String[]{name});
        ContentValues values = new ContentValues();
        values.put("attribute_name", name);
        values.put("attribute_value", value);
        context.getContentResolver().insert(uri, values);
    }

    void updateInAppLastShown(String campaignId, long time) {
        ContentValues values = new ContentValues();
        values.put("last_shown", time);
        updateInApp(campaignId, values);
    }

    void updateInAppShown(String campaignId) {
        bumpInApp(campaignId, "shown_count");
    }

    void updateInAppClicked(String campaignId) {
        bumpInApp(campaignId, "clicked");
    }

    private void bumpInApp(String campaignId, String column) {
        Cursor cursor = context.getContentResolver().query(MoEDataContract.InAppMessageEntity.getContentUri(context),
                new String[]{column}, "campaign_id = ?", new String[]{campaignId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(column, cursor.getInt(0) + 1);
                updateInApp(campaignId, values);
            }
            cursor.close();
        }
    }

    private void updateInApp(String campaignId, ContentValues values) {
        context.getContentResolver().update(MoEDataContract.InAppMessageEntity.getContentUri(context), values,
                "campaign_id = ?", new String[]{campaignId});
    }
}
