/*
 * Receives Messages through a Messenger bound by clients and, by each message's what code, starts
 * a TaskRunner with one of the TaskCallback fields below, passing message.obj and the application
 * context. The callbacks store events, activity start and stop, clicks and in-app impressions in
 * InteractionDataStore. They also send interaction data and manage its scheduled sync through
 * MoEController, register the device, refresh geofences and location, and fetch, build and show
 * in-app messages through InAppManager and InAppViewManager. Shared state ties them together:
 * serverSyncInProgress and inAppInProgress limit codes 5 and 11 to one run at a time, and the
 * static shouldCheckGaid decides whether an activity start re-checks device info, the advertising
 * id and the install referrer. Stopping the last activity resets that state.
 */
package com.moe.pushlibrary.internal;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoELibrary;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.models.GeoLocation;
import com.moe.pushlibrary.models.InAppMessage;
import com.moe.pushlibrary.providers.MoEDataContract;
import com.moe.pushlibrary.utils.CommonUtils;
import com.moe.pushlibrary.utils.DebugUtils;
import com.moengage.GeoManager;
import com.moengage.InAppViewManager;
import com.moengage.config.ConfigStore;
import com.moengage.inapp.InAppManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MoEService extends Service {
    /**
     * Read once when the class loads; most log calls below run only when it is true, but error
     * logs and the unknown-message log are written regardless.
     */
    private static boolean isDebug = DebugUtils.isDebug();

    /**
     * Set from code 7 before the start task runs and cleared by resetActivityState.
     */
    private String currentActivityName = null;
    static int activityCount = 0;
    /**
     * Static, so it is shared by every instance of the service; it starts true, syncGaid clears it
     * and may set it back, and resetActivityState sets it true again.
     */
    static boolean shouldCheckGaid = true;

    /**
     * Set when code 5 starts a sync and cleared when syncInAppMessagesTask's background step ends
     * or by resetActivityState; while true, a new code 5 is dropped and code 11 runs only when
     * arg1 is 1.
     */
    private boolean serverSyncInProgress = false;

    /**
     * Runs InAppManager.syncInApps and then clears serverSyncInProgress, which lets the next code
     * 5 start another sync.
     */
    TaskRunner.TaskCallback<Void, Void> syncInAppMessagesTask =
            new TaskRunner.TaskCallback<Void, Void>() {

                @Override
                public Void doInBackground(Context context, Void object) {
                    InAppManager.getInstance().syncInApps(context);
                    // Cleared only after syncInApps returns; if that call throws, the flag stays
                    // true until resetActivityState.
                    serverSyncInProgress = false;
                    return null;
                }

                @Override
                public void onPostExecute(Context context, Void result) {

                }
            };

    /**
     * Set when code 11 starts a check and cleared in the post step of showInAppTask and
     * orientationChangeTask; together with serverSyncInProgress it blocks overlapping general
     * checks.
     */
    private boolean inAppInProgress = false;

    /**
     * Fetches one general in-app message, building its view against InAppManager's current
     * activity in the background step and showing it in the post step with false as the last
     * showInApp argument.
     */
    TaskRunner.TaskCallback<Void, InAppMessage> showInAppTask = new TaskRunner.TaskCallback<Void, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context context, Void object) {
            if (isDebug) {
                Log.d(MoELibrary.TAG, "InAppManager: fetchOrShowInApps: InAppMessage checking for inapps");
            }
            InAppMessage inAppMessage = InAppManager.getInstance().getInApp(null, InAppMessage.TYPE.GENERAL, context);
            // compose the view

            if (inAppMessage != null) {
                InAppViewManager nativeBuilder = InAppViewManager.getInstance(context);
                // The built view is stored on the message itself, so the post step only needs the
                // message to call showInApp.
                inAppMessage.theComposedView = nativeBuilder.buildView(InAppManager.getInstance().getCurrentActivity(), inAppMessage);
            }

            return inAppMessage;
        }

        @Override
        public void onPostExecute(Context context, InAppMessage inAppMessage) {
            if (inAppMessage != null) {
                InAppManager.getInstance().showInApp(inAppMessage.theComposedView, inAppMessage, false);
            }
            // Cleared whether or not a message was found, so the next code 11 is not blocked.
            inAppInProgress = false;
        }
    };

    /**
     * Fetches a self-handled in-app message; no view is built, and the app's callback decides
     * whether InAppManager handles it.
     */
    TaskRunner.TaskCallback<Void, InAppMessage> selfHandledInAppTask = new TaskRunner.TaskCallback<Void, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context context, Void object) {
            InAppMessage inAppMessage = InAppManager.getInstance().getInApp(null, InAppMessage.TYPE.SELF_HANDLED, context);

            return inAppMessage;
        }

        @Override
        public void onPostExecute(Context context, InAppMessage inAppMessage) {
            InAppManager.SelfHandledCallback selfHandledCallback = InAppManager.getInstance().getSelfHandledCallback();
            // All three must hold: a message was found, the app registered a callback, and that
            // callback returns true; with no callback registered the message is ignored.
            if (inAppMessage != null && selfHandledCallback != null
                    && selfHandledCallback.onSelfHandledAvailable(inAppMessage)) {
                InAppManager.getInstance().handleSelfHandledInApp(context, inAppMessage);
            }
        }
    };

    /**
     * Stores the event and, for events whose details contain USER_ATTRIBUTE_UNIQUE_ID, sends
     * interaction data straight away instead of waiting for a scheduled sync.
     */
    TaskRunner.TaskCallback<Event, Void> trackEventTask = new TaskRunner.TaskCallback<Event, Void>() {
        @Override
        public Void doInBackground(Context context, Event object) {
            // straight away save the event to db
            InteractionDataStore.getInstance(context).addEvent(object, context);
            if (object.details.contains("USER_ATTRIBUTE_UNIQUE_ID")) {
                // The other task's background method is called directly in this task's run, so the
                // send happens now and its onPostExecute, which cancels the scheduled sync on
                // success, is not invoked.
                sendInteractionDataTask.doInBackground(context, null);
            }

            return null;
        }

        @Override
        public void onPostExecute(Context context, Void result) {

        }
    };

    /**
     * Records an activity start for a non-empty name, then, while shouldCheckGaid is true,
     * refreshes device info, syncs the advertising id and records a pending install referrer.
     */
    TaskRunner.TaskCallback<String, Void> activityStartTask = new TaskRunner.TaskCallback<String, Void>() {
        @Override
        public Void doInBackground(Context context, String activityName) {
            //track activity start event
            if (!TextUtils.isEmpty(activityName)) {
                trackActivityState("EVENT_ACTION_ACTIVITY_START", activityName, context);
            }
            // Example: on the first start shouldCheckGaid is true, so this block runs; syncGaid
            // clears the flag, and later starts skip the block unless syncGaid set it back or the
            // last activity stopped in between.
            if (shouldCheckGaid) {
                InteractionDataStore.getInstance(context).updateDeviceInfo(context);
                syncGaid(context);
                String mInstallRef = CommonUtils.getInstallReferrer(context);
                if (!TextUtils.isEmpty(mInstallRef)) {
                    //if its not empty, save it
                    setUserAttribute("INSTALL_REFERRER_MOE", mInstallRef, context);
                    //clear the saved install referrer
                    CommonUtils.clearInstallReferrer(context);
                }
            } else {
                if (isDebug) {
                    Log.d(MoELibrary.TAG, "MoEService:callbackActivityStart--> No Need to check GAID");
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Context context, Void result) {

        }
    };

    /**
     * Records an activity stop; when MoELibrary reports an activity count of 0, flushes pending
     * data, cancels the scheduled sync and resets the shared state.
     */
    TaskRunner.TaskCallback<String, Void> activityStopTask = new TaskRunner.TaskCallback<String, Void>() {
        @Override
        public Void doInBackground(Context context, String activityName) {
            trackActivityState("EVENT_ACTION_ACTIVITY_STOP", activityName,
                    context);
            if (MoELibrary.getActivityCount() == 0) {
                // Called directly, so the send runs within this stop task and its post step is not
                // invoked.
                sendInteractionDataTask.doInBackground(context, null);
                MoEController.cancelDataSync(context);
                // Reset after the flush so the next activity start re-checks device info and the
                // advertising id.
                resetActivityState();
            }

            return null;
        }

        @Override
        public void onPostExecute(Context context, Void result) {

        }
    };

    /**
     * Records any pending install referrer as a user attribute first, then returns
     * MoEController.sendInteractionData's result.
     */
    TaskRunner.TaskCallback<Void, Boolean> sendInteractionDataTask = new TaskRunner.TaskCallback<Void, Boolean>() {
        @Override
        public Boolean doInBackground(Context context, Void object) {
            //check if an install referrer is present
            String mInstallRef = CommonUtils.getInstallReferrer(context);
            if (!TextUtils.isEmpty(mInstallRef)) {
                //if its not empty, save it
                setUserAttribute("INSTALL_REFERRER_MOE", mInstallRef, context);
                //clear the saved install referrer
                CommonUtils.clearInstallReferrer(context);
            }

            // The returned Boolean is what the post step checks.
            return MoEController.sendInteractionData(context);
        }

        @Override
        public void onPostExecute(Context context, Boolean result) {
            // Only a TRUE result cancels the scheduled sync; a null or FALSE result leaves it in
            // place so a later sync can retry.
            if (result != null) {
                if (result == Boolean.TRUE) {
                    // if the sending was successful then
                    // cancel any previously scheduled data sync
                    MoEController.cancelDataSync(context);
                }
            }
        }
    };

    /**
     * Marks the stored notification with the given id as clicked; code 9 parses that id from a
     * String before starting this task.
     */
    TaskRunner.TaskCallback<Long, Void> notificationClickTask = new TaskRunner.TaskCallback<Long, Void>() {
        @Override
        public Void doInBackground(Context context, Long object) {
            InteractionDataStore.getInstance(context).updateNotificationClicked(object, context);

            return null;
        }

        @Override
        public void onPostExecute(Context context, Void result) {

        }
    };

    /**
     * Registers the device; on success it stores the registered flag as true and schedules the
     * periodic data sync, and it returns whether registration succeeded.
     */
    TaskRunner.TaskCallback<Void, Boolean> deviceAddTask = new TaskRunner.TaskCallback<Void, Boolean>() {
        @Override
        public Boolean doInBackground(Context context, Void object) {
            boolean status = false;
            // send device added data
            // if successful then you are done
            if (InternalUtils.registerDevice(context)) {
                status = true;
                ConfigStore.getInstance().setDeviceRegistered(context, true);
                MoEController.scheduleDataSync(context);
            }

            return status;
        }

        @Override
        public void onPostExecute(Context context, Boolean result) {
            // A null or FALSE result stores the flag as false, so a failed registration leaves the
            // device marked unregistered.
            if (result == null || result == Boolean.FALSE) {
                ConfigStore.getInstance().setDeviceRegistered(context, false);
            }
        }
    };

    /**
     * Refreshes geofences unless ConfigStore disables them, and syncs ConfigStore's last known
     * location unless location sync is disabled; the two checks are independent.
     */
    TaskRunner.TaskCallback<GeoLocation, Void> geoFenceTask = new TaskRunner.TaskCallback<GeoLocation, Void>() {
        @Override
        public Void doInBackground(Context context, GeoLocation object) {
            if (!ConfigStore.getInstance().isGeofenceDisabled()) {
                GeoManager.LocationHandler geoLocationManager = GeoManager.getInstance().getLocationHandler(context);
                // The handler can be null, in which case fences are skipped but the location sync
                // below still runs.
                if (geoLocationManager != null) {
                    geoLocationManager.updateFences(context);
                }
            }

            if (!ConfigStore.getInstance().isLocationSyncDisabled()) {
                InternalUtils.syncLocation(context, ConfigStore.getInstance().getLastKnownLocation(getApplicationContext()));
            }
            return null;
        }

        @Override
        public void onPostExecute(Context context, Void result) {

        }
    };

    /**
     * Handles an inbox item click payload in JSON: it tracks a click event carrying the campaign
     * id, marks the notification with the payload's _id as clicked, and sets msgclicked to 1 on
     * the inbox row at the content URI ending in that _id.
     */
    TaskRunner.TaskCallback<String, Void> inboxItemClickTask = new TaskRunner.TaskCallback<String, Void>() {

        @Override
        public Void doInBackground(Context context, String object) {

            try {
                // Example: a payload with gcm_campaign_id "c1" and _id "42" tracks an event whose
                // details hold only gcm_campaign_id "c1", marks notification 42 clicked and
                // updates the row at the message URI plus "/42".
                JSONObject jsonObject = new JSONObject(object);
                JSONObject jsonObject_1 = new JSONObject();
                jsonObject_1.put("gcm_campaign_id", jsonObject.getString("gcm_campaign_id"));
                trackEvent("EVENT_ACTION_INBOX_LIST_ITEM_CLICK", jsonObject_1, context);
                String _id = jsonObject.getString("_id");
                // A non-numeric _id throws NumberFormatException, which the JSONException handler
                // below does not catch.
                long msgId = Long.parseLong(_id);
                InteractionDataStore.getInstance(context).updateNotificationClicked(msgId, context);

                //track the change into the inbox database
                ContentValues values = new ContentValues();
                values.put("msgclicked", 1);
                context.getContentResolver().update(MoEDataContract.MessageEntity.getContentUri(context).buildUpon().appendPath(_id).build(), values, null, null);
            } catch (JSONException e) {
                Log.e(MoELibrary.TAG, "MoEService: callbackInboxItemClicked --> Could not read from payload", e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Context context, Void object) {

        }
    };

    /**
     * Looks up the in-app message tied to the event; a self-handled one is offered to the app's
     * callback, and any other gets its view built for the post step to show.
     */
    TaskRunner.TaskCallback<Event, InAppMessage> autoTriggerTask = new TaskRunner.TaskCallback<Event, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context context, Event object) {
            InAppMessage inAppMessage = InternalUtils.getInAppForEvent(context, object);
            if (inAppMessage != null) {
                if (inAppMessage.getAlignType().equals("self_handled")) {
                    InAppManager.SelfHandledCallback callback = InAppManager.getInstance().getSelfHandledCallback();
                    if (inAppMessage != null && callback != null
                            && callback.onSelfHandledAvailable(inAppMessage)) {
                        InAppManager.getInstance().handleSelfHandledInApp(context, inAppMessage);
                    }
                } else {
                    InAppViewManager nativeBuilder = InAppViewManager.getInstance(context);
                    inAppMessage.theComposedView = nativeBuilder.buildView(InAppManager.getInstance().getCurrentActivity(), inAppMessage);
                }
            }

            return inAppMessage;
        }

        @Override
        public void onPostExecute(Context context, InAppMessage result) {
            // on post execution of a compose view task.
            if (result != null) {
                InAppManager.getInstance().showInApp(result.theComposedView, result, false);

                if (isDebug) {
                    Log.d(MoELibrary.TAG, "MoEService:callbackAutoTriggerEvent--> Sending in app to Controller for showing");
                }
            }
        }
    };

    /**
     * Records the current time in milliseconds as the campaign's last shown time, counts it as
     * shown, then notifies InAppManager.
     */
    TaskRunner.TaskCallback<InAppMessage, Void> inAppShownTask = new TaskRunner.TaskCallback<InAppMessage, Void>() {
        @Override
        public Void doInBackground(Context context, InAppMessage object) {
            InteractionDataStore.getInstance(context).updateInAppLastShown(object.rules.campaignId, System.currentTimeMillis());
            InteractionDataStore.getInstance(context).updateInAppShown(object.rules.campaignId);
            InAppManager.getInstance().onInAppShown(context);
            return null;
        }

        @Override
        public void onPostExecute(Context context, Void result) {
        }
    };

    /**
     * Records a click against the message's campaign id.
     */
    TaskRunner.TaskCallback<InAppMessage, Void> inAppClickedTask = new TaskRunner.TaskCallback<InAppMessage, Void>() {
        @Override
        public Void doInBackground(Context context, InAppMessage object) {
            InteractionDataStore.getInstance(context).updateInAppClicked(object.rules.campaignId);
            return null;
        }

        @Override
        public void onPostExecute(Context context, Void result) {

        }
    };

    /**
     * Fetches the in-app message linked to the given campaign id, builds its view and shows it;
     * unlike code 11 it neither checks nor changes inAppInProgress.
     */
    TaskRunner.TaskCallback<String, InAppMessage> showLinkedInAppTask = new TaskRunner.TaskCallback<String, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context context, String campaignId) {
            InAppMessage inAppMessage = InAppManager.getInstance().getLinkedInApp(context, campaignId);
            // compose the view

            if (inAppMessage != null) {
                InAppViewManager nativeBuilder = InAppViewManager.getInstance(context);
                inAppMessage.theComposedView = nativeBuilder.buildView(InAppManager.getInstance().getCurrentActivity(), inAppMessage);
            }

            return inAppMessage;
        }

        @Override
        public void onPostExecute(Context context, InAppMessage inAppMessage) {
            if (inAppMessage != null) {
                InAppManager.getInstance().showInApp(inAppMessage.theComposedView, inAppMessage, false);
            }
        }
    };

    /**
     * Rebuilds the view of an already chosen message against the current activity after an
     * orientation change and shows it again.
     */
    TaskRunner.TaskCallback<InAppMessage, InAppMessage> orientationChangeTask = new TaskRunner.TaskCallback<InAppMessage, InAppMessage>() {
        @Override
        public InAppMessage doInBackground(Context context, InAppMessage inAppMessage) {
            if (isDebug) {
                Log.d(MoELibrary.TAG, "InAppManager: callbackShowInApp: show inapp on orientation change");
            }

            if (inAppMessage != null) {
                InAppViewManager nativeBuilder = InAppViewManager.getInstance(context);
                inAppMessage.theComposedView = nativeBuilder.buildView(InAppManager.getInstance().getCurrentActivity(), inAppMessage);
            }

            return inAppMessage;
        }

        @Override
        public void onPostExecute(Context context, InAppMessage result) {
            if (result != null) {
                // Passes true as the last showInApp argument, while every other show path here
                // passes false.
                InAppManager.getInstance().showInApp(result.theComposedView, result, true);
            }
            // Cleared here as well, so an orientation change ends the general in-app check just
            // like showInAppTask does.
            inAppInProgress = false;
        }
    };

    // messenger class to accept messages
    final Messenger messenger = new Messenger(new MessageHandler(this));

    /**
     * Holds the service only through a WeakReference, so the handler behind the Messenger binder
     * does not keep a destroyed service alive.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<MoEService> serviceRef;

        public MessageHandler(MoEService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            MoEService service = serviceRef.get();
            // After the service has been collected, incoming messages are dropped without any log.
            if (null != service) {
                service.handleTask(message);
            }
        }
    }

    // handle task performs the task according to the data
    // task sent by the UI component of the library.
    private void handleTask(Message message) {

        // Each case casts message.obj to the type its task expects; a sender passing another type
        // gets a ClassCastException on this handler.
        switch (message.what) {
            case 7:
                currentActivityName = (String) message.obj;
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# performing task related to activity start mCount: "
                                    + MoELibrary.getActivityCount()
                                    + " mCurrentActivityName: "
                                    + currentActivityName);
                }
                new TaskRunner(activityStartTask, currentActivityName,
                        getApplicationContext()).execute();
                break;
            case 8:
                String stoppedActivity = (String) message.obj;
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# activity stopped, mCount: "
                                    + MoELibrary.getActivityCount()
                                    + " stoppedActivity: "
                                    + stoppedActivity);
                }
                new TaskRunner(activityStopTask, stoppedActivity,
                        getApplicationContext()).execute();
                break;
            case 2:
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# device ADD: "
                                    + message.what);
                }
                new TaskRunner(deviceAddTask, null,
                        getApplicationContext()).execute();
                break;
            case 3:
                Event receivedEvent = (Event) message.obj;
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# track event: "
                                    + receivedEvent.details);
                }
                new TaskRunner(trackEventTask, receivedEvent,
                        getApplicationContext()).execute();
                break;
            case 9:
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# perfomring task related to notification clicked");
                }
                // obj must be a numeric String; a non-numeric one throws NumberFormatException
                // here before any task starts.
                Long uid = Long.parseLong((String) message.obj);
                new TaskRunner(notificationClickTask, uid,
                        getApplicationContext()).execute();
                break;
            case 10:
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# Sending interaction data because the controller asked me to");
                }
                new TaskRunner(sendInteractionDataTask, null,
                        getApplicationContext()).execute();
                break;
            case 5:
                // A repeated code 5 during a sync is logged as an error and dropped, so syncs
                // never overlap.
                if (serverSyncInProgress) {
                    Log.e(MoELibrary.TAG, "MoEService:TASK# Server sync is already in progress");
                }
                else {
                    serverSyncInProgress = true;
                    if (isDebug) {
                        Log.d(MoELibrary.TAG, "MoEService:TASK# sync in app messages event & get geo fences wifh required");
                    }

                    new TaskRunner(syncInAppMessagesTask, null,
                            getApplicationContext()).execute();

                    // The in-app sync starts regardless; the geofence task starts only when fine
                    // location permission is granted.
                    if (CommonUtils.hasPermission(getApplicationContext(),
                            "android.permission.ACCESS_FINE_LOCATION")) {
                        if (isDebug) {
                            Log.d(MoELibrary.TAG, "MoEService:TASK# has fine location permission ");
                        }

                        new TaskRunner(geoFenceTask, null,
                                getApplicationContext()).execute();
                    } else {
                        if (isDebug) {
                            Log.d(MoELibrary.TAG, "MoEService: serversync -> no fine location permission");
                        }
                    }
                }
                break;
            case 12:
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# Get geo fences for the supplied geo location");
                }
                GeoLocation location = (GeoLocation) message.obj;
                new TaskRunner(geoFenceTask, location,
                        getApplicationContext()).execute();
                break;
            case 11:
                // arg1 of 1 forces a check even while another check or a sync is running. Example:
                // arg1 0 with serverSyncInProgress true does nothing, while arg1 1 in the same
                // state starts both tasks.
                if (message.arg1 == 1 || (!inAppInProgress && !serverSyncInProgress)) {
                    inAppInProgress = true;
                    if (isDebug) {
                        Log.d(MoELibrary.TAG, "MoEService:TASK# Checking in app messages to show");
                    }
                    new TaskRunner(showInAppTask, null,
                            getApplicationContext()).execute();
                    // Runs alongside the general check and does not touch inAppInProgress.
                    new TaskRunner(selfHandledInAppTask, null,
                            getApplicationContext()).execute();
                }
                break;
            case 15:
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# Ubox item clicked");
                }
                String payload = (String) message.obj;
                new TaskRunner(inboxItemClickTask, payload,
                        getApplicationContext()).execute();
                break;
            case 6:
                Event event = (Event) message.obj;
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# autro trigger event: "
                                    + event.details);
                }
                new TaskRunner(autoTriggerTask, event,
                        getApplicationContext()).execute();
                break;
            case 4:
                InAppMessage inAppShown = (InAppMessage) message.obj;
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# in app shown: "
                                    + inAppShown.rules.campaignId);
                }
                new TaskRunner(inAppShownTask, inAppShown,
                        getApplicationContext()).execute();
                break;
            case 14:
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService:TASK# Inapp message clicked");
                }
                InAppMessage inAppClicked = (InAppMessage) message.obj;
                new TaskRunner(inAppClickedTask, inAppClicked,
                        getApplicationContext()).execute();
                break;
            case 16:
                String campaignId = (String) message.obj;
                if (isDebug) {
                    Log.d(MoELibrary.TAG,
                            "MoEService : TASK# Show Linked in-app");
                }
                new TaskRunner(showLinkedInAppTask, campaignId,
                        getApplicationContext()).execute();
                break;
            case 17:
                if (isDebug) {
                    Log.d(MoELibrary.TAG, "MoEService : TASK# Show in-app on orientation change");
                }
                InAppMessage inAppMessage = (InAppMessage) message.obj;
                new TaskRunner(orientationChangeTask, inAppMessage,
                        getApplicationContext()).execute();
                break;
            default:
                Log.d(MoELibrary.TAG, "Unknown messages");
                break;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (isDebug) {
            Log.d(MoELibrary.TAG,
                    "MoEService:bindService called with mCount="
                            + MoELibrary.getActivityCount());
        }
        // Clients reach handleTask only by sending Messages through this binder.
        return messenger.getBinder();
    }

    // class helper methods that will be accessed by
    // the tasks to perform necessary actions.
    // utility methods to obtain data
    private void setUserAttribute(String key, String attribute, Context context) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, attribute);
            trackEvent("EVENT_ACTION_USER_ATTRIBUTE", properties, context);
        } catch (JSONException e) {
            Log.e(MoELibrary.TAG,
                    "MoEService:setUserAttribute",
                    e);
        }
    }

    /**
     * Tracks the advertising id and the limit-ad-tracking flag as user attributes
     * when they differ from the stored values, and stores the new values.
     */
    private void syncGaid(Context context) {
        // Cleared first, so an opted-out user keeps it false and later activity starts skip the
        // check until resetActivityState.
        shouldCheckGaid = false;
        ConfigStore moeHelper = ConfigStore.getInstance();
        if (moeHelper.isGaidOptedOut()) {
            if (isDebug) {
                Log.e(MoELibrary.TAG, "Opted out of GAID Collection");
            }
        } else {
            final String savedGAID = moeHelper.getStoredGaid(context);
            final int savedIsLAT = moeHelper.getStoredLimitAdTracking(context);
            AdInfoReader.AdInfo advertisementInfo = DeviceUtils.getAdvertisingInfo(context);
            if (advertisementInfo != null) {
                // The id is recorded only when it is non-empty and either nothing is stored yet or
                // it differs from the stored id.
                if (!TextUtils.isEmpty(advertisementInfo.getId()) && (savedGAID.equals("") || !advertisementInfo.getId().equals(savedGAID))) {
                    setUserAttribute("MOE_GAID", advertisementInfo.getId(), context);
                    moeHelper.storeGaid(context, advertisementInfo.getId());
                } else {
                    // Set back to true when the id is empty or unchanged, so the next activity
                    // start checks again.
                    shouldCheckGaid = true;
                }
                // The flag is compared as an int and recorded as its decimal string. Example:
                // stored 0 and read 1 records "1"; if both the id and this flag changed,
                // shouldCheckGaid stays false.
                if (advertisementInfo.getLimitAdTracking() != savedIsLAT) {
                    setUserAttribute("MOE_ISLAT", Integer.toString(advertisementInfo.getLimitAdTracking()), context);
                    moeHelper.storeLimitAdTracking(context, advertisementInfo.getLimitAdTracking());
                } else {
                    shouldCheckGaid = true;
                }
            } else {
                // No advertising info was available, so the next activity start retries.
                shouldCheckGaid = true;
            }
        }
    }

    /**
     * Stores an event named by state whose details hold the activity name under ACTIVITY_NAME.
     */
    private void trackActivityState(String state, String activityName,
                                    Context context) {

        JSONObject activityNameJSON = new JSONObject();
        try {
            activityNameJSON.put("ACTIVITY_NAME", activityName);
            trackEvent(state, activityNameJSON, context);
        } catch (JSONException e1) {
            Log.e(MoELibrary.TAG,
                    "MoEService:trackActivityStates", e1);
        }

    }

    /**
     * Writes directly to InteractionDataStore instead of going through trackEventTask, so the
     * unique-id check that triggers an immediate send is not applied.
     */
    private void trackEvent(String eventName, JSONObject details,
                            Context context) {
        Event receivedEvent = new Event(eventName, details);
        InteractionDataStore.getInstance(context).addEvent(receivedEvent, context);
    }

    /**
     * Called when the last activity stops; it clears the current name, re-enables the GAID check
     * and releases the sync flag so a new code 5 can run.
     */
    private void resetActivityState() {
        currentActivityName = null;
        shouldCheckGaid = true;
        serverSyncInProgress = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (isDebug) {
            Log.d(MoELibrary.TAG, "MoEService:Unbinding service");
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (isDebug) {
            Log.d(MoELibrary.TAG, "MoEService: service destroyed");
        }
        super.onDestroy();
    }
}
