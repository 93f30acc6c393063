/*
 * Turns incoming push intents into system notifications from a started service. onStartCommand
 * routes each intent by its msgtype extra: comment replies (0) and trending topics (3) are posted
 * at once, while article pushes (1, 4, 5) and local ones (6) pass an id check, are appended to a
 * shared queue and are handled one at a time. For the queue head, the article is loaded through
 * JNewsContent and retried every minute on failure. Its image is then downloaded, and a big-text
 * or big-picture notification is posted, saved to the notification store and reported to
 * analytics. The queue, isProcessing and retryCount are shared between the main thread and timer
 * threads, and the article path stops the service once it posts with nothing left queued.
 */
package id.co.quavinia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import id.co.talmetec.event.payload.Property;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.data.ContentRepository;
import id.co.quavinia.data.NotificationRepository;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.ImageDownloader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.SettingsChecker;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import technology.mainspring.babenews.R;

/**
 * Runs only as a started service: each push arrives as its own start command on the main thread,
 * and the instance fields below carry the article queue from one start command to the next until
 * the service stops.
 */
public class NotificationService extends Service {

    /**
     * Preference manager read by every show method. Each push handler reassigns it first, and the
     * article path relies on the queue methods having set it before showBigTextNotification or
     * showBigPictureNotification read it.
     */
    private AppSettings prefs;

    private final String logTag = "NotificationService";
    /**
     * FIFO of article intents waiting to be shown. Only the head is ever processed, and it is
     * removed once its result is final: just before it is shown, or when it is dropped. Pushes
     * add to it on the main thread while timer threads read it, so it is synchronized.
     */
    private final List<Intent> pendingIntents = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Number of retries already made for the current queue head. It is reset to 0 when the head is
     * shown or dropped, so the next article gets the full budget.
     */
    private int retryCount = 0;
    /**
     * Retries are counted from 0, so an article is fetched at most 11 times, the first try plus 10
     * retries, before it is shown without a successful load.
     */
    private final int maxRetries = 10;
    /**
     * One minute between fetch attempts, so a failing article holds the queue for about 10 minutes
     * before giving up.
     */
    private final int retryDelayMs = 60000;
    /**
     * True from the moment the head's fetch starts until a timer thread clears it. It is volatile
     * because timer threads write it while processNotifQueue reads it.
     */
    private volatile boolean isProcessing = false;

    /**
     * Routes by msgtype: 1, 4 and 5 are articles and 6 is a local notification, all of them
     * queued; 0 is a comment reply and 3 a trending topic, both posted at once; any other value is
     * ignored. A missing or non-numeric msgtype makes parseInt throw, which the catch swallows, so
     * nothing is shown.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!intent.getExtras().isEmpty()) {
            String msgType = intent.getExtras().getString("msgtype");
            try {
                switch (Integer.parseInt(msgType)) {
                    case 1:
                        queueNewsNotification(intent);
                        break;
                    case 0:
                        showCommentReply(intent);
                        break;
                    case 3:
                        showTrendingTopic(intent);
                        break;
                    case 4:
                        queueNewsNotification(intent);
                        break;
                    case 5:
                        queueNewsNotification(intent);
                        break;
                    case 6:
                        queueLocalNotification(intent);
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // START_NOT_STICKY keeps the system from restarting the service after it is killed, so
        // nothing rebuilds the queue then; only a new push starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Binding is not supported; callers only start the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Parses the article id, gates it through SettingsChecker, records it as the last
     * breaking-news id and appends the intent to the queue. The id is stored before the article is
     * fetched, so the record is set even if the fetch later fails or the article is dropped.
     */
    private void queueNewsNotification(Intent intent) {
        prefs = Managers.getPrefManager();
        if(!intent.getExtras().isEmpty()) {
            long httpId;
            String aIntentId = intent.getExtras().getString("id");

            // The id must parse as a long; a missing or malformed id ends handling with nothing
            // queued.
            try {
                httpId = Long.parseLong(aIntentId);
            } catch (Exception e) {
                AppLogger.log(logTag, "onReceive error to show notification");
                e.printStackTrace();
                return;
            }

            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNews(): " + prefs.isNotifBreakingNews());
            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNewsSound(): " + prefs.isNotifBreakingNewsSound());
            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNewsVibrate(): " + prefs.isNotifBreakingNewsVibrate());
            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNewsLight(): " + prefs.isNotifBreakingNewsLight());

            // Only an id that SettingsChecker approves for the current preferences is queued;
            // otherwise the push is logged and dropped.
            if (!SettingsChecker.isChanged(prefs, httpId)) {
                AppLogger.log(logTag, "isNotificationAllowed: false");
            } else {
                prefs.setNotifBreakingNewsLastId(httpId);
                pendingIntents.add(intent);
                // Starting processing right after the add does nothing while another article is in
                // progress; that article's timer picks this intent up later.
                processNotifQueue();
            }
        } else {
            AppLogger.log(logTag, "intent empty");
        }
    }

    /**
     * Same steps as queueNewsNotification, applied to local notifications. Both methods record
     * their id in the same last-id preference.
     */
    private void queueLocalNotification(Intent intent) {
        prefs = Managers.getPrefManager();
        if(!intent.getExtras().isEmpty()) {
            long httpId;
            String aIntentId = intent.getExtras().getString("id");

            try {
                httpId = Long.parseLong(aIntentId);
            } catch (Exception e) {
                AppLogger.log(logTag, "onReceive error to show notification");
                e.printStackTrace();
                return;
            }

            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNews(): " + prefs.isNotifBreakingNews());
            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNewsSound(): " + prefs.isNotifBreakingNewsSound());
            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNewsVibrate(): " + prefs.isNotifBreakingNewsVibrate());
            AppLogger.log(logTag, "mPrefMgr.NotifBreakingNewsLight(): " + prefs.isNotifBreakingNewsLight());

            if (!SettingsChecker.isChanged(prefs, httpId)) {
                AppLogger.log(logTag, "isNotificationAllowed: false");
            } else {
                prefs.setNotifBreakingNewsLastId(httpId);
                pendingIntents.add(intent);
                processNotifQueue();
            }
        } else {
            AppLogger.log(logTag, "intent empty");
        }
    }

    /**
     * Posts a notification whose expanded view shows the downloaded picture; showNotification uses
     * it only for msgtype 6 when the image downloaded. Sound, vibration and light follow the
     * breaking-news preferences, or are all forced on for msgtype 4.
     */
    private void showBigPictureNotification(Context aContext, String aNewsID, String aTitle,
                                     String aContent, Bitmap aNewsImage, int msgtype) {
        AppLogger.log(logTag, "aNewsID: "+aNewsID);
        AppLogger.log(logTag, "aTitle: "+aTitle);
        AppLogger.log(logTag, "aContent: "+aContent);
        String title = aContext.getResources().getString(R.string.notification_info_babe);

        //construct notification
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_system_notif);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigLargeIcon(icon)
                .setBigContentTitle(aTitle)
                .setSummaryText(aContent)
                .bigLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_system_notif_large))
                .bigPicture(aNewsImage);

        bigPictureStyle.build();

        // The collapsed view shows a square crop of the image as its large icon, while the
        // expanded view shows the image whole.
        Bitmap squareBitmap = AppUtils.cropToSquare(aContext, aNewsImage);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(aContext)
                .setSmallIcon(R.drawable.ic_system_notif)
                .setLargeIcon(squareBitmap)
                .setContentTitle(title)
                .setContentText(aTitle)
                .setStyle(bigPictureStyle);

        //sound
        if(prefs.isNotifBreakingNewsSound() || msgtype == 4) {
            // An empty stored ringtone URI falls back to the device's current notification sound.
            // Any exception leaves the notification without a sound.
            try {
                Uri soundUri;
                if (prefs.getNotifRingtoneUri().toString().isEmpty()) {
                    AppLogger.log(logTag, "mPrefMgr.NotifRingtoneUri().toString().isEmpty()");
                    soundUri = RingtoneManager.getActualDefaultRingtoneUri(aContext, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    AppLogger.log(logTag, "mPrefMgr.NotifCommentRingtone() == OK");
                    soundUri = prefs.getNotifRingtoneUri();
                }

                notifBuilder.setSound(soundUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(prefs.isNotifBreakingNewsVibrate() || msgtype == 4) {
            // Vibration pattern in milliseconds, alternating off and on: wait 500, buzz 500, pause
            // 200, buzz 500.
            long[] pattern = {500, 500, 200, 500};
            notifBuilder.setVibrate(pattern);
        }

        if(prefs.isNotifBreakingNewsLight() || msgtype == 4) {
            // Orange LED that is on for 200 ms and off for 1000 ms, repeating.
            notifBuilder.setLights(Color.rgb(255, 112, 00), 200, 1000);
        }

        //ga & flurry tracker
        switch(msgtype) {
            // Only the default case also logs to Flurry and Facebook; types 4 and 5 log a Google
            // Analytics event alone.
            case 5 :
                TrackerHub.logGaEventWithLabel(aContext, TrackerHub.GaAction.KGaNotificationAct, "New feature", "receive");
                break;
            case 4 :
                TrackerHub.logGaEventWithLabel(aContext, TrackerHub.GaAction.KGaNotificationAct, "Breaking news", "receive");
                break;
            default:
                TrackerHub.logFlurryEventPairs("Notif Info Babe", new Pair<>("", "Receive"));
                TrackerHub.logGaEventWithLabel(aContext, TrackerHub.GaAction.KGaNotificationAct, "Info babe", "receive");
                TrackerHub.logFbEvent(aContext, "Notif Info Babe - Receive");
                break;
        }

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(aContext, MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces any existing task of the app with a fresh
        // MainActivity, which is handed the article id and msgtype extras put below.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
        resultIntent.putExtra("id", aNewsID);
        resultIntent.putExtra("msgtype", String.valueOf(msgtype));

        // The article id doubles as the request code, so each article keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT replaces the extras when the same id is posted again. The id
        // must fit in an int: an id that parsed as a long upstream but exceeds Integer.MAX_VALUE
        // throws NumberFormatException here.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        aContext,
                        Integer.parseInt(aNewsID),
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Auto-cancel removes the notification when the user taps it.
        notifBuilder.setAutoCancel(true);
        notifBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notifManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        notifManager.notify(Integer.parseInt(aNewsID), notifBuilder.build());

        // stop the service when we are finished
        if (pendingIntents.isEmpty()) {
            // showNotification is called only after the head was removed, so an empty queue means
            // no article is waiting and the service can stop; otherwise it stays up for the next
            // one.
            stopService(new Intent(getBaseContext(), NotificationService.class));
        }
    }

    // handles one queued article at a time; the next one starts after the current finishes
    private synchronized void processNotifQueue() {
        AppLogger.log(logTag, "processNotifQueue: " + pendingIntents.size());
        // Both checks run under this method's lock, and retrieveArticle2 sets isProcessing before
        // returning. A push on the main thread and a timer thread calling in together therefore
        // cannot both start the head.
        if(pendingIntents.size() > 0 && !isProcessing) {
            // The head stays in the list while it is fetched; only the fetch callbacks remove it.
            retrieveArticle2(pendingIntents.get(0));
        }
    }

    /**
     * Posts a reply notification for comment pushes without queuing. Both ids must parse as int,
     * then the comment id is compared with the last reply id stored in preferences, and a repeat
     * or a value of 0 or less is dropped before anything is posted.
     */
    private void showCommentReply(Intent intent) {
        prefs = Managers.getPrefManager();
        if(!intent.getExtras().isEmpty()) {
            int httpId;
            String aIntentId = intent.getExtras().getString("id");
            String title = intent.getExtras().getString("title");
            String aIntentCommentId = intent.getExtras().getString("comment_id");

            AppLogger.log("comment id", "push comment id: " + aIntentCommentId);

            try {
                httpId = Integer.parseInt(aIntentId);
                // Parsed only to validate the comment id; the result is not kept.
                Integer.parseInt(aIntentCommentId);
            } catch (Exception e) {
                AppLogger.log(logTag, "commentReplyHandler fail to parse newsID or commentID to int");
                e.printStackTrace();
                return;
            }

            //check last id reply
            if((prefs.getNotifReplyCommentLastId() == Long.parseLong(aIntentCommentId))
                    || (Long.parseLong(aIntentCommentId) <= 0)) {
                // Example: if the last reply id is 57 and the push carries 57, nothing is posted;
                // a push with 58 is posted and becomes the new last id.
                return;
            }

            //set last id reply
            prefs.setNotifReplyCommentLastId(Long.parseLong(aIntentCommentId));

            //construct notification
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.ic_system_notif_reply)
                    .setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_system_notif_reply_big))
                    .setContentTitle(title)
                    .setContentText(getBaseContext().getResources().getString(R.string.notification_reply_comment));

            //sound
            if(prefs.isNotifCommentSound()) {
                // The ringtone is resolved only to log its title. If that throws, the catch also
                // skips setSound, so the reply posts silently.
                try {
                    Uri soundUri;
                    if (prefs.getNotifRingtoneUri().toString().isEmpty()) {
                        AppLogger.log(logTag, "mPrefMgr.NotifCommentRingtone().toString().isEmpty()");
                        soundUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        AppLogger.log(logTag, "mPrefMgr.NotifCommentRingtone() == OK");
                        soundUri = prefs.getNotifRingtoneUri();
                    }
                    Ringtone r = RingtoneManager.getRingtone(getBaseContext(), soundUri);
                    AppLogger.log(logTag, soundUri + ": " + r.getTitle(getBaseContext()));

                    notifBuilder.setSound(soundUri);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Vibration and light for replies follow the comment preferences, not the
            // breaking-news ones used by article notifications.
            if(prefs.isNotifCommentVibrate()) {
                long[] pattern = {500,500,200,500};
                notifBuilder.setVibrate(pattern);
            }

            if(prefs.isNotifCommentLight()) {
                notifBuilder.setLights(Color.rgb(255, 112, 00), 200, 1000);
            }

            //ga & flurry tracker
            TrackerHub.logFlurryEventPairs("Notif Comment Reply", new Pair<>("", "Receive"));
            TrackerHub.logGaEventWithLabel(getBaseContext(), TrackerHub.GaAction.KGaNotificationAct, "Comment reply", "receive");
            TrackerHub.logFbEvent(getBaseContext(), "Notif Comment Reply - Receive");

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(getBaseContext(), MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resultIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
            resultIntent.putExtra("id", aIntentId);
            resultIntent.putExtra("msgtype", intent.getExtras().getString("msgtype"));
            resultIntent.putExtra("comment_id", aIntentCommentId);

            // The article id is the request code and, below, the notification id, so a later reply
            // on the same article replaces the earlier notification instead of adding one.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            getBaseContext(),
                            httpId,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentIntent(resultPendingIntent);
            NotificationManager notifManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // mId allows you to update the notification later on.
            notifManager.notify(httpId, notifBuilder.build());

            // Stores the reply in the notification repository, since msgtype 0 is one of the types
            // trackNotification saves.
            trackNotification(intent);
        }
    }
    /**
     * Posts a trending-topic notification at once. The category id must parse as int and match a
     * category known to the settings manager, or the push is dropped; the sub-category id is the
     * duplicate key, compared with the last topic id in preferences.
     */
    private void showTrendingTopic(Intent intent) {
        prefs = Managers.getPrefManager();
        if(!intent.getExtras().isEmpty()) {
            long httpCatId, httpSubCatId;
            String aIntentCatId = intent.getExtras().getString("catid");
            String aIntentSubCatId = intent.getExtras().getString("subcatid");
            String title = intent.getExtras().getString("title");
            String body = intent.getExtras().getString("content");

            try {
                httpCatId = Integer.parseInt(aIntentCatId);

                // An unknown category returns here, inside the try, with nothing posted and the
                // last topic id unchanged.
                if(Managers.getSettingsManager().getCategory((int)httpCatId) == null) //if the category is unknown then cancel notification
                    return;
                httpSubCatId = Long.parseLong(aIntentSubCatId);
            } catch (Exception e) {
                AppLogger.log(logTag, "onReceive error to show notification: " + e.getMessage());
                e.printStackTrace();
                return;
            }

            // A push repeating the last sub-category id only logs; any other id is stored and
            // posted. So topics A, B, A in a row are each shown, because only the immediately
            // previous id is remembered.
            if(prefs.getNotifTopicLastId() == Long.parseLong(aIntentSubCatId)) {
                AppLogger.log(logTag, "onReceive mPrefMgr.NotifTopicLastId() == Long.parseLong(catID)");
            }
            else {
                // Long.parseLong already succeeded in the try above, so neither this call nor the
                // comparison can throw.
                prefs.setNotifTopicLastId(Long.parseLong(aIntentSubCatId));

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title)
                        .bigText(body);

                bigTextStyle.build();

                NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getBaseContext())
                        .setSmallIcon(R.drawable.ic_system_widget)
                        .setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_system_notif_large))
                        .setContentTitle(getBaseContext().getResources().getString(R.string.notification_trending_topik))
                        .setContentText(title)
                        .setStyle(bigTextStyle);

                // Trending topics reuse the breaking-news sound, vibration and light preferences,
                // without the msgtype 4 override.
                if(prefs.isNotifBreakingNewsSound()) {
                    try {
                        Uri soundUri;
                        if (prefs.getNotifRingtoneUri().toString().isEmpty()) {
                            AppLogger.log(logTag, "mPrefMgr.NotifRingtoneUri().toString().isEmpty()");
                            soundUri = RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            AppLogger.log(logTag, "mPrefMgr.NotifCommentRingtone() == OK");
                            soundUri = prefs.getNotifRingtoneUri();
                        }
                        notifBuilder.setSound(soundUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(prefs.isNotifBreakingNewsVibrate()) {
                    long[] pattern = {500,500,200,500};
                    notifBuilder.setVibrate(pattern);
                }

                if(prefs.isNotifBreakingNewsLight()) {
                    notifBuilder.setLights(Color.rgb(255, 112, 00), 200, 1000);
                }

                TrackerHub.logFlurryEventPairs("Notif Trending Topics", new Pair<>("", "Receive"));
                TrackerHub.logGaEventWithLabel(getBaseContext(), TrackerHub.GaAction.KGaNotificationAct, "Trending Topics", "Receive");
                TrackerHub.logFbEvent(getBaseContext(), "Notif Trending Topics - Receive");

                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(getBaseContext(), MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                resultIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
                resultIntent.putExtra("msgtype", intent.getExtras().getString("msgtype"));
                resultIntent.putExtra("catid", aIntentCatId);
                resultIntent.putExtra("subcatid", aIntentSubCatId);
                resultIntent.putExtra("subCatTitle", title);
                // The category id is both request code and notification id, so a new topic in the
                // same category replaces the one already showing.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                getBaseContext(),
                                Integer.parseInt(aIntentCatId),
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                notifBuilder.setAutoCancel(true);
                notifBuilder.setContentIntent(resultPendingIntent);
                NotificationManager notifManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // This path does not call trackNotification, so trending topics are not saved to
                // the notification repository.
                notifManager.notify(Integer.parseInt(aIntentCatId), notifBuilder.build());
            }
        }
    }

    // loads the article before notifying; on failure retries every minute up to maxRetries times
    private void retrieveArticle2(final Intent intent) {
        AppLogger.log(logTag, "retrieveArticle() START");
        // Set first, while processNotifQueue still holds its lock, so no second fetch can start;
        // the timer tasks in the callbacks are the only places it is cleared.
        this.isProcessing = true;

        if(!intent.getExtras().isEmpty()) {
            long httpId;
            String aIntentId = intent.getExtras().getString("id");

            try {
                // The queue methods already parsed this id, so this normally succeeds.
                httpId = Long.parseLong(aIntentId);
            }
            catch (Exception e) {
                AppLogger.log(logTag, "onReceive error to show notification");
                e.printStackTrace();
                return;
            }

            // Builds a content request for the article by id with content type 0. refreshFromCache
            // at the end starts the load, and the listener decides what happens to the queue head.
            JNewsContent content = new JNewsContent();
            JNewsAttribute attribute = new JNewsAttribute();
            attribute.setId(httpId);
            content.setContentType(0);
            content.setAttribute(attribute);
            content.setListener(new JNewsContent.ContentCallback() {
                @Override
                public void onLoaded() {
                    AppLogger.log(logTag, "fetching article details success");
                    // In pre-release builds the shown title is prefixed with the retry count, so
                    // an article titled "Flood" that loaded on its second retry shows as "2 -
                    // Flood". The image URL is written back unchanged.
                    if(AppUtils.isPreReleaseBuild(getBaseContext())) {
                        String title = intent.getExtras().getString("title");
                        String imgurl = intent.getExtras().getString("imgurl");
                        intent.getExtras().remove("title");
                        intent.putExtra("title", retryCount + " - " + title);
                        intent.putExtra("imgurl", imgurl);
                    }
                    // Reset before the next head starts, so each article begins with a fresh retry
                    // budget.
                    retryCount = 0;
                    // The head is removed before it is shown, so the queue then holds only what
                    // is still pending. The next item starts 1 s later, on a timer thread.
                    pendingIntents.remove(0);
                    showNotification(getBaseContext(), intent);
                    // Each schedule uses a new Timer, whose task runs on that timer's own thread
                    // after the delay.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Cleared only here, after the 1-second gap, so a push arriving during
                            // the gap is queued but not started until this call.
                            isProcessing = false;
                            processNotifQueue();
                        }
                    }, 1000);
                }

                @Override
                public void onError(int error) {
                    // Malformed server content is final: the head is dropped with no notification
                    // and the queue moves on after 1 second, without touching retryCount.
                    if(error == ErrorCode.EErrIllegalStructure.getCode()) {
                        AppLogger.log(logTag, "cancel notification: bad server content");
                        pendingIntents.remove(0);
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                isProcessing = false;
                                processNotifQueue();
                            }
                        }, 1000);
                    }
                    else {
                        AppLogger.log(logTag, "fetching article details fail: "+error);
                        // Any other error keeps the head in the queue and retries after
                        // retryDelayMs. retryCount is raised inside the task, so with maxRetries
                        // at 10 the counts seen here run from 0 through 10, and the eleventh
                        // failure falls through to the else branch.
                        if(retryCount < maxRetries) {
                            AppLogger.log(logTag, "fetching article details fail. retrying in 1 minute");
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    isProcessing = false;
                                    // Incremented before processNotifQueue, so the next failure is
                                    // compared against the new count.
                                    retryCount++;
                                    AppLogger.log(logTag, "fetching article details retry: " + retryCount);
                                    processNotifQueue();
                                }
                            }, retryDelayMs);
                        }
                        else {
                            // After the last retry the article is shown anyway, through the same
                            // showNotification call and push extras as the success path.
                            AppLogger.log(logTag, "fetching article details retry exceed");
                            retryCount = 0;
                            pendingIntents.remove(0);
                            showNotification(getBaseContext(), intent);
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    isProcessing = false;
                                    processNotifQueue();
                                }
                            }, 1000);
                        }
                    }
                }
            });
            // Starts the load, passing the locale id from LocalePrefs; the outcome arrives through
            // the listener above.
            content.refreshFromCache(getBaseContext(), LocalePrefs.getLocaleId(getBaseContext()));
        }
    }

    /**
     * Reads the push extras, then posts either at once with a drawable large icon or after
     * downloading the article image. The id, msgtype and pushtype must all parse, so a push
     * lacking pushtype is not shown at all, although it has already left the queue.
     */
    private void showNotification(Context aContext, Intent intent) {
        AppLogger.log(logTag, "showingNotification() START");
        if(!intent.getExtras().isEmpty()) {
            long httpId;
            String aId = intent.getExtras().getString("id");
            String aIntentId = intent.getExtras().getString("msgtype");
            String aTitle = intent.getExtras().getString("title");
            String aContent = intent.getExtras().getString("content");
            String aUrl = intent.getExtras().getString("imgurl");
            String aIsPersonalized = intent.getExtras().getString("pushtype");
            int msgtype, isPersonalized;

            try {
                httpId = Long.parseLong(aId);
                msgtype = Integer.parseInt(aIntentId);
                isPersonalized = Integer.parseInt(aIsPersonalized);
            } catch (Exception e) {
                AppLogger.log(logTag, "onReceive error to show notification");
                e.printStackTrace();
                return;
            }

            // With no URL, or an empty one, the else branch posts at once with a drawable icon.
            if(aUrl != null && !aUrl.isEmpty()) {
                AppLogger.log(logTag, "showingNotification() - with image url");
                ImageDownloader.DownloadCallback callback = new ImageDownloader.DownloadCallback() {
                    @Override
                    public void onImageLoaded(Context Context, String newsID, String title, String content, Bitmap bmp) {
                        AppLogger.log(logTag, "showingNotification() - OnComplete()");

                        // A decoded image gives msgtype 6 the big-picture layout and every other
                        // type a big-text layout with the image as large icon.
                        if (bmp != null) {
                            //local notification uses big picture style
                            switch(msgtype) {
                                case 6:
                                    showBigPictureNotification(Context, newsID, title, content, bmp, msgtype);
                                    break;
                                default:
                                    showBigTextNotification(Context, newsID, title, content, bmp, msgtype, isPersonalized);
                                    break;
                            }
                            //push tracking
                            trackNotification(intent);
                        }
                        else {
                            // If the download gave no bitmap, the fallback icon matches the no-URL
                            // branch: the breaking-news drawable for msgtype 4 and the generic one
                            // otherwise.
                            int largeIconResId;

                            switch(msgtype) {
                                case 4:
                                    largeIconResId = R.drawable.ic_system_notif_breaking_large;
                                    break;
                                default:
                                    largeIconResId = R.drawable.ic_system_notif_large;
                                    break;
                            }
                            Bitmap icon = null;
                            // A failed decode leaves icon null, and the notification is still
                            // posted.
                            try {
                                icon = BitmapFactory.decodeResource(Context.getResources(), largeIconResId);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            showBigTextNotification(Context, newsID, title, content, icon, msgtype, isPersonalized);
                            //push tracking
                            trackNotification(intent);
                        }

                    }
                };

                ImageDownloader imageDownloader = new ImageDownloader(aContext, callback);
                AppLogger.log(logTag, "newsImgUrl: "+aUrl);
                // The URL carries a "${SIZE}" placeholder that is replaced by a pixel size. That
                // size is the screen width for msgtype 6, whose picture fills the expanded view,
                // and otherwise twice the larger side of the system large icon; for example, a 64
                // x 64 px large icon gives 128.
                int sizeReplaced;
                if(msgtype == 6)
                    sizeReplaced = AppUtils.getScreenWidth(aContext);
                else {
                    int largeIconHeight = aContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    int largeIconWidth = aContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    sizeReplaced = (largeIconHeight < largeIconWidth) ? largeIconWidth : largeIconHeight;
                    sizeReplaced *= 2;
                }
                aUrl = aUrl.replace("${SIZE}", String.valueOf(sizeReplaced));
                AppLogger.log(logTag, "newsImgUrl: " + aUrl);
                // The last argument is 1 for local notifications and 0 for all others.
                imageDownloader.load(String.valueOf(httpId), aTitle, aContent, aUrl, (msgtype == 6 ? 1 : 0));
            }
            else {
                AppLogger.log(logTag, "showingNotification() - no image url");

                int largeIconResId;
                switch(msgtype) {
                    case 4:
                        largeIconResId = R.drawable.ic_system_notif_breaking_large;
                        break;
                    default:
                        largeIconResId = R.drawable.ic_system_notif_large;
                        break;
                }

                showBigTextNotification(aContext, String.valueOf(httpId), aTitle, aContent,
                        BitmapFactory.decodeResource(aContext.getResources(), largeIconResId), msgtype, isPersonalized);

                //push tracking
                trackNotification(intent);
            }

            // The broadcast goes out on both branches once this method reaches its end; with an
            // image URL, that is after the download was started.
            Intent update = new Intent("BaBeNewNotif");
            sendBroadcast(update);
        }
    }

    /**
     * Posts an article notification in big-text style. The notification id and the request code
     * are the article id, which must parse as an int. This stops the service once it is posted,
     * unless more articles are queued.
     */
    private void showBigTextNotification(Context aContext, String aNewsID, String aTitle,
                                         String aContent, Bitmap aNewsImage, int msgtype, int isPersonalized) {
        AppLogger.log(logTag, "aNewsID: "+aNewsID);
        AppLogger.log(logTag, "aTitle: "+aTitle);
        AppLogger.log(logTag, "aContent: "+aContent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(aTitle).bigText(aContent);
        bigTextStyle.build();

        String title = aContext.getResources().getString(R.string.notification_info_babe);
        int smallIconResId;

        // msgtype 4 and 5 get their own title and small icon; 1, 6 and any other type keep the
        // generic title and icon.
        switch(msgtype) {
            case 4:
                title = aContext.getResources().getString(R.string.notification_breaking_news);
                smallIconResId = R.drawable.ic_system_notif_breaking;
                break;
            case 5:
                title = aContext.getResources().getString(R.string.notification_new_feature);
                smallIconResId = R.drawable.ic_system_widget;
                break;
            default:
                smallIconResId = R.drawable.ic_system_notif;
                break;
        }

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(aContext)
                .setSmallIcon(smallIconResId)
                .setLargeIcon(aNewsImage)
                .setContentTitle(title)
                .setContentText(aTitle)
                .setStyle(bigTextStyle);

        //sound
        if(prefs.isNotifBreakingNewsSound() || msgtype == 4) {
            // Same ringtone rule as the other paths: an empty stored URI means the device's
            // default notification sound, and breaking news (msgtype 4) sets a sound whatever the
            // preference says.
            try {
                Uri soundUri;
                if (prefs.getNotifRingtoneUri().toString().isEmpty()) {
                    AppLogger.log(logTag, "mPrefMgr.NotifRingtoneUri().toString().isEmpty()");
                    soundUri = RingtoneManager.getActualDefaultRingtoneUri(aContext, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    AppLogger.log(logTag, "mPrefMgr.NotifCommentRingtone() == OK");
                    soundUri = prefs.getNotifRingtoneUri();
                }
                notifBuilder.setSound(soundUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(prefs.isNotifBreakingNewsVibrate() || msgtype == 4) {
            long[] pattern = {500,500,200,500};
            notifBuilder.setVibrate(pattern);
        }

        if(prefs.isNotifBreakingNewsLight() || msgtype == 4) {
            notifBuilder.setLights(Color.rgb(255, 112, 00), 200, 1000);
        }

        //ga & flurry tracker
        switch(msgtype) {
            case 5 :
                TrackerHub.logGaEventWithLabel(aContext, TrackerHub.GaAction.KGaNotificationAct, "New feature", "receive");
                break;
            case 4 :
                TrackerHub.logGaEventWithLabel(aContext, TrackerHub.GaAction.KGaNotificationAct, "Breaking news", "receive");
                break;
            default:
                TrackerHub.logFlurryEventPairs("Notif Info Babe", new Pair<>("", "Receive"));
                TrackerHub.logGaEventWithLabel(aContext, TrackerHub.GaAction.KGaNotificationAct, "Info babe", "receive");
                TrackerHub.logFbEvent(aContext, "Notif Info Babe - Receive");
                break;
        }

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(aContext, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
        resultIntent.putExtra("id", aNewsID);
        resultIntent.putExtra("msgtype", String.valueOf(msgtype));
        resultIntent.putExtra("pushtype", String.valueOf(isPersonalized));
        // Besides id and msgtype, pushtype is passed on, so the opened activity gets the same
        // personalization value the push carried.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        aContext,
                        Integer.parseInt(aNewsID),
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        notifBuilder.setAutoCancel(true);
        notifBuilder.setContentIntent(resultPendingIntent);
        NotificationManager notifManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        notifManager.notify(Integer.parseInt(aNewsID), notifBuilder.build());

        // pushtype maps to the reported location: 0 is general, 1 personalized, -1 "na", and any
        // other number "unknown".
        if(isPersonalized == 0) {
            reportNotificationShown(Integer.parseInt(aNewsID), "notification:general");
        }
        else if(isPersonalized == 1) {
            reportNotificationShown(Integer.parseInt(aNewsID), "notification:personalized");
        }
        else if(isPersonalized == -1) {
            reportNotificationShown(Integer.parseInt(aNewsID), "na");
        }
        else {
            reportNotificationShown(Integer.parseInt(aNewsID), "unknown");
        }
        // Marks that a notification is available, after each article notification posted through
        // this method.
        prefs.setNotifAvailable(true);
        // As in the big-picture path, the service stops only when nothing is left queued; an
        // article still waiting keeps it alive for its timer.
        if (pendingIntents.isEmpty()) {
            stopService(new Intent(getBaseContext(), NotificationService.class));
        }
    }

    /**
     * Reports an impression of the article to analytics, but only if the article is found in the
     * local content store under content type 0; otherwise nothing is sent. The store is opened and
     * closed within this call, and a failed lookup is caught and treated as not found.
     */
    private void reportNotificationShown(int newsId, String location) {
        //cek in database
        ArrayList<String> itemList = new ArrayList<>();
        ContentRepository repo = new ContentRepository(getBaseContext());
        repo.open();
        JNewsContent content = null;
        try {
            content = repo.getContent(0, new Long(newsId).longValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        repo.close();

        if (content != null) {
            // One item per call, holding the article's id, type, category, publisher, labels and a
            // position of -1. It is serialized as a JSON object and wrapped into a one-element
            // JSON array below.
            itemList.add(Property.toObjectJson(new Property[]{
                    new Property("id", String.valueOf(content.getNewsAttribute().getId())),
                    new Property("type", String.valueOf(content.getContentType())),
                    new Property("cid", String.valueOf(content.getNewsAttribute().getCategoryId())),
                    new Property("pid", String.valueOf(content.getNewsAttribute().getPublisherId())),
                    new Property("label", content.getAnalytics().getLabels()),
                    new Property("pos", -1)})
            );

            // Sized to the list, one entry, so toArray fills this array instead of allocating
            // another.
            String[] itemListArray = new String[itemList.size()];

            Map<String, String> params = new HashMap<>();
            params.put("item", Property.toArrayJson(itemList.toArray(itemListArray)));
            params.put("type", "");
            params.put("loc", location);
            params.put("pos", "");
            params.put("data", "[]");
            // The event value is 0.0, and the location is one of the strings chosen in
            // showBigTextNotification.
            TrackerHub.logEvent2(this, TrackerHub.AnalyticsEvent.KShow, 0.0, params);
        }
    }

    /**
     * Saves the push intent to the notification repository for msgtype 1, 4, 0 and 6 only. Type 5
     * is skipped, and so is an unparsable type, which stays -1.
     */
    private void trackNotification(Intent intent) {
        int msgType = -1;
        try {
            msgType = Integer.parseInt(intent.getExtras().getString("msgtype"));
        } catch (Exception e) {
        }

        if (msgType == 1
                || msgType == 4
                || msgType == 0
                || msgType == 6) {
            NotificationRepository repo = new NotificationRepository(getBaseContext());
            repo.open();
            repo.saveFromIntent(intent);
            repo.close();
        }


    }

}
