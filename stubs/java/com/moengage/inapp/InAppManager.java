// Stand-in for the MoEngage SDK's in-app manager (com.moengage.inapp.InAppManager):
// the in-apps stored in MoEProvider's table, shown on the current activity or handed to the app's listener.
// Campaigns come from the MoEngage server, which is unreachable here: a sync stores nothing new.
package com.moengage.inapp;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moengage.prefs.SdkPreferences;

import java.lang.ref.WeakReference;

public class InAppManager {
    private static final long SYNC_INTERVAL_MS = 15 * 60 * 1000L;
    private static final InAppManager instance = new InAppManager();

    /** The app's in-app callbacks, as MainActivity implements them. */
    public interface InAppMessageListener {
        /** An in-app was shown. */
        void onInAppShown(InAppMessage message);

        /** Offered an in-app before it is shown: true when the app displays it itself. */
        boolean showInAppMessage(InAppMessage message);

        /** An in-app was closed. */
        void onInAppClosed(InAppMessage message);

        /** An in-app was clicked: true when the app handles the navigation. */
        boolean onInAppClick(String screenName, Bundle extras, Uri deepLink);
    }

    public interface SelfHandledCallback {
        boolean onSelfHandledAvailable(InAppMessage message);
    }

    private String lastActivityName;
    private int lastOrientation = -1;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private InAppMessage visibleInApp;
    private boolean pendingInApps = false;
    private InAppMessageListener listener;

    public static InAppManager getInstance() {
        return instance;
    }

    public void setInAppListener(InAppMessageListener listener) {
        this.listener = listener;
    }

    public String getLastActivityName() {
        return lastActivityName;
    }

    public void setLastActivityName(String name) {
        lastActivityName = name;
    }

    public int getLastOrientation() {
        return lastOrientation;
    }

    public void setLastOrientation(int orientation) {
        lastOrientation = orientation;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public InAppMessage getVisibleInAppMessage() {
        return visibleInApp;
    }

    public boolean shouldFetchInApps(Context context) {
        long lastSync = context.getSharedPreferences(SdkPreferences.PREF_NAME, Context.MODE_PRIVATE).getLong("inapp_last_sync", 0);
        return System.currentTimeMillis() - lastSync > SYNC_INTERVAL_MS;
    }

    public boolean hasPendingInApps() {
        return pendingInApps;
    }

    public void syncInApps(Context context) {
        context.getSharedPreferences(SdkPreferences.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putLong("inapp_last_sync", System.currentTimeMillis()).apply();
        refreshPendingInApps(context);
    }

    /** The oldest stored in-app of this type that was never shown, or null. */
    public InAppMessage getInApp(String screenName, InAppMessage.TYPE type, Context context) {
        return query(context, "type = ? AND shown_count = 0", new String[]{type.name()});
    }

    /** A linked in-app is fetched from the server by its campaign id; only one already stored is found here. */
    public InAppMessage getLinkedInApp(Context context, String campaignId) {
        return query(context, "campaign_id = ?", new String[]{campaignId});
    }

    private InAppMessage query(Context context, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(MoEDataContract.InAppMessageEntity.getContentUri(context),
                new String[]{"campaign_id", "type", "align_type", "content"}, selection, args, "_id ASC");
        InAppMessage message = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = new InAppMessage(cursor.getString(0), InAppMessage.TYPE.valueOf(cursor.getString(1)),
                        cursor.getString(2), cursor.getString(3));
            }
            cursor.close();
        }
        return message;
    }

    /** Offers the in-app to the app's listener, else adds its view on top of the current activity. */
    public void showInApp(View view, InAppMessage message, boolean isOrientationChange) {
        if (listener != null && listener.showInAppMessage(message)) {
            return;
        }
        Activity activity = getCurrentActivity();
        if (view == null || activity == null) {
            return;
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        visibleInApp = message;
        if (!isOrientationChange) {
            MoEHelper.getInstance(activity).inAppShown(message, false);
            if (listener != null) {
                listener.onInAppShown(message);
            }
        }
    }

    public void dismiss(View view, InAppMessage message) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        visibleInApp = null;
        if (listener != null) {
            listener.onInAppClosed(message);
        }
    }

    /** After a shown count is stored: are unshown in-apps left? */
    public void onInAppShown(Context context) {
        refreshPendingInApps(context);
    }

    private void refreshPendingInApps(Context context) {
        pendingInApps = getInApp(null, InAppMessage.TYPE.GENERAL, context) != null
                || getInApp(null, InAppMessage.TYPE.SELF_HANDLED, context) != null;
    }

    /** The app registers no self-handled callback. */
    public SelfHandledCallback getSelfHandledCallback() {
        return null;
    }

    /** The app's callback took the self-handled in-app: it counts as shown. */
    public void handleSelfHandledInApp(Context context, InAppMessage message) {
        MoEHelper.getInstance(context).inAppShown(message, true);
    }
}
