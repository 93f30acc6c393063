/*
 * Coordinates the client side of the SDK. It binds to MoEService and forwards work to it as
 * integer-coded android.os.Message objects sent through a Messenger. Messages sent while the
 * service is unbound, or while a logout is in progress, are wrapped as Runnables in a static
 * queue. That queue is drained when the connection comes up, or on the first send after a logout
 * finishes. Activity lifecycle hooks drive in-app message fetching, push payload handling,
 * push-click dialogs, and unbinding followed by a delayed data sync. Static helpers flush stored
 * interaction data in batches, record app updates, clear user data on logout and schedule
 * device-registration retries with doubling back-off.
 */
package com.moe.pushlibrary.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEWorker;
import com.moe.pushlibrary.PayloadBuilder;
import com.moe.pushlibrary.PushHelper;
import com.moe.pushlibrary.SdkConfig;
import com.moe.pushlibrary.exceptions.PushException;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moe.pushlibrary.utils.DebugUtils;
import com.moe.pushlibrary.utils.HelperUtils;
import com.moengage.inapp.InAppManager;
import com.moengage.prefs.SdkPreferences;
import com.moengage.push.MoEPushWorker;
import com.moengage.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public final class MoEController {
    /**
     * Read once when the class loads, so changing the debug setting later does not affect logging
     * from this class.
     */
    private static final boolean loggingEnabled = DebugUtils.isDebug();
    /**
     * Set by logout; the next sendMessage call clears it and drains pendingTasks before sending
     * its own message.
     */
    public static boolean pendingFlushRequired = false;
    /**
     * Static and overwritten by every constructed instance, so it holds the app id read by the
     * most recent constructor.
     */
    static String appId;
    /**
     * While true, sendMessage queues every message instead of sending it, even when the service is
     * bound. logout resets it to false.
     */
    public static boolean logoutInProgress = false;
    /**
     * Static, so tasks queued by one instance can be drained by another. The concurrent queue
     * tolerates adds and polls from different threads.
     */
    private static ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Set only after checkAndAddDevice has run in onServiceConnected. It is cleared on disconnect
     * and when onStop unbinds.
     */
    boolean isBoundToService;
    /**
     * Flag to indicate service binding is in progress
     */
    private boolean isBindingService = false;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. sendMessage uses it only
     * when isBoundToService is true.
     */
    private Messenger serviceMessenger = null;
    private String currentActivityName = null;
    /**
     * Guards only checkAndAddDevice, so overlapping connection callbacks do not evaluate the
     * device-add state at the same time.
     */
    private final Object lock = new Object();

    /**
     * Stays null if the constructor receives null, and then bindToService does nothing until
     * onStart supplies an application context.
     */
    private Context context;

    /**
     * Once connected, the device-add check runs first, then the binding flags flip, then queued
     * tasks are replayed. Because isBoundToService is still false during checkAndAddDevice, any
     * message it sends is queued and then dispatched by processPendingTasks.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            if (loggingEnabled) Log.d(SdkConfig.LOG_TAG, "MoEController:Service connected");
            checkAndAddDevice();
            isBindingService = false;
            isBoundToService = true;
            processPendingTasks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (loggingEnabled) Log.d(SdkConfig.LOG_TAG, "MoEController:Service disconnected");
            serviceMessenger = null;
            isBoundToService = false;
        }
    };
    /**
     * Field initializers run before the constructor body, so this singleton is available when the
     * constructor calls initialize.
     */
    SdkPreferences moePrefs = SdkPreferences.getInstance();

    /**
     * Initializes the SDK
     *
     * @param appContext
     */

    public MoEController(Context appContext) {
        // A null context leaves the instance unbound, with context and appId untouched.
        if (appContext == null) {
            return;
        }
        context = appContext;
        // Preferences must be initialized before the app id is read from them.
        moePrefs.initialize(context);
        appId = moePrefs.getAppId(appContext);
        bindToService();
    }


    /**
     * Decides between two paths. If push is registered and a token exists but the device is not
     * yet added, it asks the service to add the device (code 2). If push is not registered and the
     * device is not added, it starts a registration request instead. Exceptions are only logged.
     */
    private void checkAndAddDevice() {
        synchronized (lock) {
            // Handling device add call
            try {
                if (moePrefs.isPushRegistered(context)) {
                    if (!TextUtils.isEmpty(moePrefs.getPushToken(context))) {
                        if (!moePrefs.isDeviceAdded(context)) {
                            sendMessage(Message.obtain(null, 2, null));
                        }
                    }
                } else {
                    if (!moePrefs.isDeviceAdded(context)) {
                        requestDeviceRegistration();
                    }
                }
            } catch (Exception e) {
                if (loggingEnabled) Log.e(SdkConfig.LOG_TAG, "MoEController:checkAndAddDevice", e);
            }
        }
    }

    /**
     * Runs at most one pass, bounded by the size read at entry. Tasks that re-queue themselves,
     * for example while logoutInProgress is true, are not re-run in the same pass. A poll on an
     * empty queue returns null and is skipped.
     */
    private void processPendingTasks() {
        if (!pendingTasks.isEmpty()) {
            if (loggingEnabled) {
                Log.d(SdkConfig.LOG_TAG, "MoEController:Found pending tasks, Total count: " + pendingTasks.size());
            }
            for (int i = pendingTasks.size(); i >= 0; i--) {
                // Stops as soon as the connection drops. The remaining tasks stay queued for the
                // next connection.
                if (!isBoundToService) {
                    return;
                }
                Runnable runnable = pendingTasks.poll();
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Every public action funnels through here. It dispatches through the messenger when bound and
     * otherwise queues the message and triggers a bind. A RemoteException drops the message after
     * logging it.
     */
    private void sendMessage(Message msg) {
        if (pendingFlushRequired) {
            // The flag is cleared before draining because the drained tasks call sendMessage
            // themselves. Clearing it afterwards would recurse into another flush.
            pendingFlushRequired = false;
            processPendingTasks();
        }
        if (logoutInProgress) {
            addRequestToQueue(msg);
        } else if (!isBoundToService) {
            if (loggingEnabled) Log.e(SdkConfig.LOG_TAG, "MoEController:sendMessage --> Service not bound");
            bindToService();
            addRequestToQueue(msg);
        } else {
            if (loggingEnabled)
                Log.e(SdkConfig.LOG_TAG, "MoEController:sendMessage --> Dispatching task to worker: " + msg.what);
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(SdkConfig.LOG_TAG, "MoEController:sendMessage", e);
            }
        }
    }

    /**
     * Null messages are ignored. The message is captured in a Runnable that calls sendMessage
     * again when replayed, so the replay goes back through the bound and logout checks.
     */
    private void addRequestToQueue(final Message msg) {
        if (msg == null) {
            return;
        }
        if (loggingEnabled) {
            Log.e(SdkConfig.LOG_TAG, "MoEController:addRequestToQueue --> Adding msg: " + msg.what
                    + " to queue; is logout in progess: " + logoutInProgress);
        }
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                sendMessage(msg);
            }
        });
    }

    public void checkForInAppMessages(boolean isImmediate) {
        if (loggingEnabled)
            Log.d(SdkConfig.LOG_TAG, "MoEController: checkForInAppMessages: Check in app messages");
        // Code 11 carries the immediacy in arg1: 1 when isImmediate is true, otherwise 0.
        sendMessage(Message.obtain(null, 11, isImmediate ? 1 : 0, 0));
    }

    /**
     * Falls back to the activity's own intent when none is passed, and refreshes context from the
     * activity so later binds have one.
     */
    public void onStart(Activity activity, Intent intent) {
        if (activity == null) {
            Log.e(SdkConfig.LOG_TAG, "MoEController:onStart activity instance is null");
            return;
        }
        if (intent == null) {
            intent = activity.getIntent();
        }
        context = activity.getApplicationContext();
        if (loggingEnabled) {
            Log.d(SdkConfig.LOG_TAG, "MoEController:onStart ----");
            HelperUtils.logIntentExtras(intent);
        }
        PushHelper.handleIntent(intent);
        currentActivityName = activity.getClass().getName();
        // Code 7 carries the activity class name in obj.
        Message start = Message.obtain(null, 7, 0, 0);
        start.obj = currentActivityName;
        sendMessage(start);

        Context appContext = activity.getApplicationContext();

        int configurationOrientation = appContext.getResources().getConfiguration().orientation;
        String lastActivityName = InAppManager.getInstance().getLastActivityName();
        int lastOrientation = InAppManager.getInstance().getLastOrientation();

        // Decides whether to fetch in-apps. With no stored activity or orientation, it stores and
        // fetches. When the same activity returns with a different orientation, it sends code 17
        // with the visible in-app message and does not fetch. Example: stored (MainActivity, 1)
        // and now (MainActivity, 2) takes the code 17 path. Same activity and same orientation, or
        // a different activity, stores and fetches.
        if (lastActivityName == null || lastOrientation == -1) {
            storeActivityInfo(currentActivityName, configurationOrientation);
            fetchInAppMessages(appContext);
        } else {
            if (lastActivityName.equals(currentActivityName)) {
                if (lastOrientation != configurationOrientation) {
                    Message msg = Message.obtain(null, 17, 0, 0);
                    msg.obj = InAppManager.getInstance().getVisibleInAppMessage();
                    sendMessage(msg);
                } else {
                    storeActivityInfo(currentActivityName, configurationOrientation);
                    fetchInAppMessages(appContext);
                }
            } else {
                storeActivityInfo(currentActivityName, configurationOrientation);
                fetchInAppMessages(appContext);
            }
        }

        // Runs on every path, so the orientation-change branch also records the new orientation
        // for the next onStart.
        storeActivityInfo(currentActivityName, configurationOrientation);


        // The push handler runs only when the intent has extras. The two navigation keys are
        // removed from that Bundle before handing over the intent.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.remove("nav_provier");
                extras.remove("nav_source");
                PushManager.getInstance(appContext).getPushHandler().handlePushPayload(appContext, intent);
            }
        }

        // Registration is attempted here only when SdkConfig's registration mode is 1.
        if (SdkConfig.getRegistrationMode() == 1) {
            registerDeviceIfNeeded();
        }
    }

    /**
     * Requests registration only when push registration is enabled and no token is stored yet.
     */
    private void registerDeviceIfNeeded() {
        SdkPreferences moengageSharedPrefs = SdkPreferences.getInstance();
        if (moengageSharedPrefs.isPushRegistrationEnabled(context)) {
            if (TextUtils.isEmpty(moengageSharedPrefs.getPushToken(context))) {
                requestDeviceRegistration();
            }
        }
    }

    /**
     * Marks registration as in progress before starting MoEPushWorker, so
     * scheduleDeviceRegistrationCall skips scheduling a retry meanwhile.
     */
    private void requestDeviceRegistration() {
        CommonUtils.setRegistrationInProgress(context, true);
        Intent intent = new Intent(context, MoEPushWorker.class);
        intent.putExtra("MOE_REG_REQ", true);
        context.startService(intent);
    }

    /**
     * InAppManager keeps these values, and onStart compares against them on the next activity
     * start.
     */
    private void storeActivityInfo(String currentActivityName, int configurationOrientation) {

        InAppManager.getInstance().setLastActivityName(currentActivityName);
        InAppManager.getInstance().setLastOrientation(configurationOrientation);
    }

    public void fetchInAppMessages(Context context) {
        if (loggingEnabled)
            Log.d(SdkConfig.LOG_TAG, "MoEController: Fetch or query in app message");
        // Sends code 5 when InAppManager says a fetch is due. Otherwise it sends code 11 only if
        // pending in-apps exist, and sends nothing when neither holds.
        if (InAppManager.getInstance().shouldFetchInApps(context)) {
            sendMessage(Message.obtain(null, 5, 0, 0));
        } else if (InAppManager.getInstance().hasPendingInApps()) {
            sendMessage(Message.obtain(null, 11, 0, 0));
        }
    }

    public void trackNotificationId(long notificationId) {
        // Code 9 carries the id as a decimal string in obj.
        sendMessage(Message.obtain(null, 9,
                String.valueOf(notificationId)));
    }

    /**
     * Binding is skipped when already bound, when no context exists, or while an earlier bind is
     * still pending. isBindingService is cleared only in onServiceConnected.
     */
    private void bindToService() {
        if (isBoundToService) {
            if (loggingEnabled) Log.d(SdkConfig.LOG_TAG, "MoEController:Already bound to service");
        } else if (context == null) {
            if (loggingEnabled)
                Log.d(SdkConfig.LOG_TAG, "MoEController:Context is null cannot bind service now.");
        } else if (isBindingService) {
            if (loggingEnabled) Log.d(SdkConfig.LOG_TAG, "MoEController:Service binding in progress");
        } else {
            isBindingService = true;
            if (loggingEnabled) Log.i(SdkConfig.LOG_TAG, "MoEController:Binding MoEService");
            Intent intent = new Intent(context, MoEService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void onStop(Activity activity, boolean changingConfiguration) {
        if (activity != null) {
            // A configuration change such as rotation keeps the binding and sends nothing.
            if (changingConfiguration) {
                if (loggingEnabled)
                    Log.d(SdkConfig.LOG_TAG, "Activity is changing configuration so not unbinding service");
            } else {
                // Code 8 carries the stopping activity's class name and is sent before any unbind.
                sendMessage(Message.obtain(null, 8, activity.getClass().getName()));
                // When no session is active, the service is unbound and a data sync is scheduled.
                // Messages sent after the unbind are queued until the next bind.
                if (!SdkConfig.isSessionActive()) {
                    if (isBoundToService) {
                        if (loggingEnabled)
                            Log.d(SdkConfig.LOG_TAG, "MoEController:Unbinding MoEService");
                        context.unbindService(serviceConnection);
                        isBoundToService = false;
                    }
                    scheduleDataSync(activity.getApplicationContext());
                    if (loggingEnabled)
                        Log.d(SdkConfig.LOG_TAG, "Pending QueueSize: " + pendingTasks.size());
                }

            }
        }
    }

    /**
     * The push-click dialog is considered only when the resume is not part of a configuration
     * change.
     */
    public void onActivityResume(Activity activity, boolean changingConfiguration) {
        if (!changingConfiguration) {
            showDialogAfterPushClick(activity);
        }
    }

    /**
     * Shows at most one dialog per intent, because gcm_show_dialog is removed from the activity
     * intent before showing. The values were already read from the bundle fetched earlier. A
     * coupon dialog is used when a coupon code is present, otherwise a plain alert. Any exception
     * is logged and swallowed.
     */
    private void showDialogAfterPushClick(Activity activity) {
        if (activity != null) {
            try {
                Intent activityIntent = activity.getIntent();
                if (activityIntent != null) {
                    Bundle bundle = activityIntent.getExtras();
                    if (bundle != null) {
                        if (bundle.containsKey("gcm_show_dialog")) {
                            activityIntent.removeExtra("gcm_show_dialog");
                            if (bundle.containsKey("gcm_coupon_code")) {
                                String title = bundle.getString("gcm_alert");
                                String message = bundle.getString("gcm_coupon_code");
                                CommonUtils.showCouponDialog(title, message, activity);
                                activityIntent.removeExtra("gcm_alert");
                                activityIntent.removeExtra("gcm_coupon_code");
                            } else {
                                String message = bundle.getString("gcm_alert");
                                CommonUtils.showAlertDialog(message, activity);
                                activityIntent.removeExtra("gcm_alert");
                            }

                        }
                    }
                }
            } catch (Exception e) {
                if (loggingEnabled)
                    Log.e(SdkConfig.LOG_TAG, "MoEController: showDialogAfterPushClick : ", e);
            }
        }
    }


    /**
     * INSTALL always counts as an auto trigger. Any other name must exactly match one entry of the
     * stored semicolon-separated list. For example, the list "A;B" matches "B" but not "b" or "
     * B". With no stored list the result is false.
     */
    private boolean isAutoTriggerEvent(String eventName) {
        boolean flag = true;
        if (!"INSTALL".equals(eventName)) {
            String smartTriggerList = moePrefs.getSmartTriggerList(context);
            if (smartTriggerList != null) {
                if (loggingEnabled)
                    Log.d(SdkConfig.LOG_TAG, "MoEController:Checking smart trigger list: "
                            + smartTriggerList);
                String[] triggerArray = smartTriggerList.split(";");
                for (String triggerEvent : triggerArray) {
                    if (eventName.equals(triggerEvent)) {
                        return true;
                    }
                }
                return false;
            } else {
                if (loggingEnabled) Log.d(SdkConfig.LOG_TAG, "MoEController:No smart triggers found");
                return false;
            }
        }
        return true;
    }


    /**
     * The event JSON uses the trimmed name, but the INSTALL and trigger checks use the name as
     * passed. A null eventName throws before anything is sent.
     */
    public void trackEvent(String eventName, JSONObject properties) {
        Event event = new Event(HelperUtils.buildEventJson(eventName.trim(), properties));
        if (eventName.equals("INSTALL")) {
            // Recording INSTALL here is what stops setExistingUser from tracking it a second time.
            CommonUtils.markInstallTracked(context);
        }
        // For trigger events, code 6 is sent before the regular code 3 track message, so the
        // service sees both.
        if (isAutoTriggerEvent(eventName)) {
            if (loggingEnabled)
                Log.d(SdkConfig.LOG_TAG, "MoEController:Notifying service to act on auto trigger");
            sendAutoTriggerMessage(event);
        }
        if (loggingEnabled)
            Log.d(SdkConfig.LOG_TAG, "MoEController:Notifying service to act on a track event");
        sendTrackEventMessage(event);
    }


    /**
     * Code 3 carries the Event in obj.
     */
    private void sendTrackEventMessage(Event event) {
        Message msg = Message.obtain(null, 3);
        msg.obj = event;
        sendMessage(msg);
    }

    /**
     * Code 6 carries the Event in obj.
     */
    private void sendAutoTriggerMessage(Event event) {
        Message msg = Message.obtain(null, 6);
        msg.obj = event;
        sendMessage(msg);
    }


    /**
     * track user attributes
     *
     * @param userAttrs JSONObject with properties of user
     */
    public void trackUserAttribute(JSONObject userAttrs) {
        // Goes straight to the track message and skips the auto-trigger check that trackEvent
        // performs.
        sendTrackEventMessage(new Event(HelperUtils.buildEventJson("EVENT_ACTION_USER_ATTRIBUTE", userAttrs)));
    }

    public void trackInAppCloseButtonClicked(String campaignId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gcm_campaign_id", campaignId);
            trackEvent("IN_APP_CLOSE_CLICKED", jsonObject);
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "MoEController:trackInAppCloseButtonClicked", e);
        }
    }


    public void trackInAppAutoDismissed(String campaignId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gcm_campaign_id", campaignId);
            trackEvent("IN_APP_AUTO_DISMISS", jsonObject);
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "MoEController:trackInAppAutoDismissed", e);
        }
    }

    public void trackInAppClicked(InAppMessage messageModel) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Throws NullPointerException if the model or its rules are null, since the field is
            // read before any catch applies.
            jsonObject.put("gcm_campaign_id", messageModel.rules.campaignId);
            trackEvent("IN_APP_CLICKED", jsonObject);
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "MoEController:trackInAppShown", e);
        }
    }

    public void sendInAppClickMessage(InAppMessage messageModel) {
        // SMART-type messages only get the tracked event; others also send code 14 with the model.
        if (messageModel.rules.type != InAppMessage.TYPE.SMART) {
            Message msg = Message.obtain(null, 14);
            msg.obj = messageModel;
            sendMessage(msg);
        }
    }

    public void onSessionEnd() {
    }


    public void requestSync() {
        sendMessage(Message.obtain(null, 10));
    }

    public void trackInAppShown(InAppMessage messageModel) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gcm_campaign_id", messageModel.rules.campaignId);
            // Tracks IN_APP_SHOWN for every type, and additionally sends code 4 with the model for
            // non-SMART messages.
            trackEvent("IN_APP_SHOWN", jsonObject);
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "MoEController:trackInAppShown", e);
        }
        if (messageModel.rules.type != InAppMessage.TYPE.SMART) {
            Message msg = Message.obtain(null, 4);
            msg.obj = messageModel;
            sendMessage(msg);
        }

    }

    /**
     * For existing users, it tracks UPDATE only when the current app version differs from the
     * stored one, and stores the new version first. For example, stored 3 and current 5 gives
     * UPDATE from 3 to 5, and a repeat call with both at 5 sends nothing. New users get INSTALL
     * once, guarded by the install-tracked flag.
     */
    public void setExistingUser(boolean isExistingUser, Context context) {
        boolean installTracked = CommonUtils.isInstallTracked(context);
        int appVersion = moePrefs.getAppVersion(context);
        if (isExistingUser) {
            int oldVersion = moePrefs.getStoredAppVersion(context);
            if (appVersion != oldVersion) {
                moePrefs.storeAppVersion(context, appVersion);
                trackEvent("UPDATE",
                        new PayloadBuilder()
                                .putAttrInt("VERSION_FROM", oldVersion)
                                .putAttrInt("VERSION_TO", appVersion)
                                .putAttrDate("UPDATED_ON", new Date())
                                .build());
                if (loggingEnabled)
                    Log.i(SdkConfig.LOG_TAG, "MoEController:setExistingUser:tracking update");
            }
        } else if (!installTracked) {
            moePrefs.storeAppVersion(context, appVersion);
            PayloadBuilder builder = new PayloadBuilder();
            // The referrer attribute is added only when a non-empty referrer is stored.
            String referrer = com.moe.pushlibrary.utils.CommonUtils.getInstallReferrer(context);
            if (!TextUtils.isEmpty(referrer)) {
                builder.putAttrString("INSTALL_REFERRER_MOE", referrer);
            }
            builder.putAttrInt("VERSION", appVersion)
                    .putAttrInt("sdk_ver", 6027)
                    .putAttrLong("INSTALLED_TIME", System.currentTimeMillis())
                    .putAttrString("os", "ANDROID");
            trackEvent("INSTALL", builder.build());
            if (loggingEnabled)
                Log.i(SdkConfig.LOG_TAG, "MoEController:setExistingUser:tracking update");
        }
    }

    /**
     * Forcefully sends all interaction data to server
     *
     * @param context
     * @return boolean, true if any input available for syncing success in syncing
     */
    public static boolean sendInteractionData(Context context) {
        // Uses MoEService.activityCount as a run flag: 1 means a flush is underway, and the
        // finally block sets it to 2. A second caller arriving during a flush returns false at
        // once.
        boolean isSuccess = false;
        if (MoEService.activityCount == 1) {
            if (loggingEnabled)
                Log.d(SdkConfig.LOG_TAG, "MoEController:sendInteractionData in progress.. skipping another call");
            return false;
        }
        MoEService.activityCount = 1;
        try {
            // Loops batch by batch until the store returns nothing, a post fails or throws, or the
            // payload builder returns null. The result is the last post's outcome, so an empty
            // store on the first pass gives false. If the store hands back batches of 100, 100 and
            // 50 and all posts succeed, it returns true.
            while (true) {
                String requestData;
                ArrayList<Event> events = InteractionDataStore.getInstance(context)
                        .getInteractionData(100, context);
                if (loggingEnabled)
                    Log.d(SdkConfig.LOG_TAG, "MoEController:sendInteractionData:Fetching interaction data in batches");
                if (events != null && !events.isEmpty()) {
                    requestData = CommonUtils.buildInteractionPayload(events);
                    if (requestData == null) {
                        // A null payload ends the flush and reports true; the finally block still
                        // resets the run flag.
                        return true;
                    }
                } else {
                    if (loggingEnabled)
                        Log.d(SdkConfig.LOG_TAG, "MoEController:sendInteractionData: Found Nothing to send");
                    break;
                }
                try {
                    isSuccess = InternalUtils.postInteractionData(context, requestData);
                } catch (PushException e) {
                    Log.e(SdkConfig.LOG_TAG, "forceSendInteractionData API failed", e);
                    isSuccess = false;
                    break;
                }
                if (isSuccess) {
                    // A batch is deleted only after its post succeeds, so a failed batch stays
                    // stored for the next attempt.
                    InteractionDataStore.getInstance(context).deleteInteractionData(events, context);
                    if (loggingEnabled)
                        Log.d(SdkConfig.LOG_TAG, "Deleting interaction data in batches");
                    events.clear();
                } else {
                    break;
                }
            }
            return isSuccess;
        } finally {
            MoEService.activityCount = 2;
        }
    }

    /**
     * Writes the UPDATE event directly into the interaction store rather than through the service.
     * It flushes right away only when no session is active, then starts a registration request if
     * push registration is enabled.
     */
    public static void handleAppUpdate(Context context) {
        SdkPreferences moePrefs = SdkPreferences.getInstance();
        moePrefs.initialize(context);
        try {
            int oldVersion = moePrefs.getStoredAppVersion(context);
            JSONObject event = new JSONObject();
            event.put("VERSION_FROM", oldVersion);
            int version = moePrefs.getAppVersion(context);
            event.put("VERSION_TO", version);
            Event logEvent = new Event(HelperUtils.buildEventJson("UPDATE", event));
            InteractionDataStore.getInstance(context).addEvent(logEvent, context);
            if (!SdkConfig.isSessionActive()) {
                sendInteractionData(context);
            }
            if (loggingEnabled)
                Log.d(SdkConfig.LOG_TAG, "Adding an update event");
        } catch (JSONException e) {
            if (loggingEnabled)
                Log.e(SdkConfig.LOG_TAG, "Adding update event", e);
        }

        if (moePrefs.isPushRegistrationEnabled(context)) {
            Intent intent = new Intent(context, MoEPushWorker.class);
            intent.putExtra("MOE_REG_REQ", true);
            context.startService(intent);
        }
    }

    /**
     * @param url     String URL to which request has to be hit
     * @param method  int request method type
     * @param context application context
     */
    public static boolean postToServer(String url, int method, Context context) {
        // Returns whatever InternalUtils.sendRequest reports for the given URL and method.
        return InternalUtils.sendRequest(context, url, method);
    }

    /**
     * Reset.
     *
     * @param context
     */

    public static void logout(Context context) {
        if (loggingEnabled)
            Log.d(SdkConfig.LOG_TAG, "Started logout process");
        MoEController.sendInteractionData(context);
        context.getContentResolver().delete(MoEDataContract.DatapointEntity.getContentUri(context), null, null);
        context.getContentResolver().delete(MoEDataContract.MessageEntity.getContentUri(context), null, null);
        context.getContentResolver().delete(MoEDataContract.InAppMessageEntity.getContentUri(context), null, null);
        context.getContentResolver().delete(MoEDataContract.UserAttributeEntity.getContentUri(context), null, null);
        SdkPreferences.getInstance().clearUserData(context);
        SdkPreferences.getInstance().setDeviceAdded(context, false);
        SdkPreferences.getInstance().setLoggedOut(context, true);

        // With push registration enabled, the token is cleared and registration is requested
        // again. Otherwise the stored token is set to an empty string.
        if (SdkPreferences.getInstance().isPushRegistrationEnabled(context)) {
            PushManager.TokenHandler b = PushManager.getInstance(context).getTokenHandler();
            b.setPushToken(context, (String) null);
            b.registerForPush(context);
        } else {
            SdkPreferences.getInstance().setPushToken(context, "");
        }
        // Ending logout here and raising pendingFlushRequired makes the next sendMessage replay
        // the messages queued during logout.
        logoutInProgress = false;
        pendingFlushRequired = true;
        if (loggingEnabled)
            Log.d(SdkConfig.LOG_TAG, "Completed logout process");
    }

    /*
    schedule sending all the interaction data to server
     */
    static void scheduleDataSync(Context context) {
        if (context != null) {
            if (loggingEnabled) Log.d(SdkConfig.LOG_TAG, "Scheduling data sync");
            Intent sendDataintent = new Intent(context, MoEWorker.class);
            sendDataintent.putExtra("DEAL_WITH_SENDING_DATA", true);
            PendingIntent sendDataPendingIntent = PendingIntent.getService(context,
                    123, sendDataintent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // RTC fires 15000 ms (15 seconds) after scheduling and does not wake a sleeping
            // device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() +
                    15000L, sendDataPendingIntent);
        }
    }

    /**
     * Canceels the pending data sync request
     *
     * @param context
     */
    static void cancelDataSync(Context context) {
        // The intent and request code must equal those in scheduleDataSync, or cancel would not
        // match the pending alarm.
        Intent sendDataintent = new Intent(context, MoEWorker.class);
        sendDataintent.putExtra("DEAL_WITH_SENDING_DATA", true);
        PendingIntent sendDataPendingIntent = PendingIntent.getService(context,
                123, sendDataintent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancel alarms
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sendDataPendingIntent);
    }


    /**
     * Clears the in-progress flag and restarts the back-off at 1, the value
     * scheduleDeviceRegistrationCall doubles from.
     */
    public static void resetRegistrationState(Context context) {
        CommonUtils.setRegistrationInProgress(context, false);
        CommonUtils.setRegistrationBackoff(context, 1);
    }


    public static void scheduleDeviceRegistrationCall(Context context) {
        if (loggingEnabled)
            Log.d(SdkConfig.LOG_TAG, "MoEController: scheduleDeviceRegistrationCall: ");
        // Does nothing once the device is added, or while a registration or scheduled retry is
        // marked in progress.
        if (SdkPreferences.getInstance().isDeviceAdded(context) || CommonUtils.isRegistrationInProgress(context)) {
            return;
        }
        // Doubles the stored back-off on each call and waits the old value in seconds. Starting
        // from 1, the delays are 1, 2, 4 and so on up to 256 seconds. When the stored value
        // reaches 512, it resets to 1 and gives up instead of scheduling.
        int tmp = CommonUtils.getRegistrationBackoff(context);
        if (tmp >= 512) {
            CommonUtils.setRegistrationBackoff(context, 1);
            Log.e(SdkConfig.LOG_TAG, "GCM registration failed miserably so skipping it for now");
            CommonUtils.setRegistrationInProgress(context, false);
        } else {
            CommonUtils.setRegistrationBackoff(context, tmp * 2);
            Intent sendDataintent = new Intent(context, MoEPushWorker.class);
            sendDataintent.putExtra("MOE_REG_REQ", true);

            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier registration
            // PendingIntent. RTC_WAKEUP lets the retry fire while the device sleeps.
            PendingIntent sendDataPendingIntent = PendingIntent.getService(context, 0,
                    sendDataintent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // retry after the current back-off delay in seconds
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + tmp * 1000L,
                    sendDataPendingIntent);
            // Stays set until something such as resetRegistrationState clears it, which blocks
            // further scheduling meanwhile.
            CommonUtils.setRegistrationInProgress(context, true);
        }
    }

    /**
     * Reads the stored failure count without changing it, and sends it with the reason as a
     * device-attribute event through the regular track message.
     */
    public void logPushFailureEvent(Context context, String pushError) {
        SdkPreferences mPrefs = SdkPreferences.getInstance();
        int failureCount = mPrefs.getPushFailureCount(context);
        try {
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("push_fail_count", failureCount);
            eventProperties.put("push_fail_reason", pushError);
            Event event = new Event(HelperUtils.buildEventJson("EVENT_ACTION_DEVICE_ATTRIBUTE", eventProperties));
            sendTrackEventMessage(event);
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "MoEController: logPushFailureEvent Exception: +" + e.toString());
        }
    }
}
