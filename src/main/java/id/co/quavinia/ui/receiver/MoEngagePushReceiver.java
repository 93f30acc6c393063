/*
 * Decides whether a MoEngage push becomes a notification and builds it once its article details
 * and large icon have loaded. isNotificationRequired() parses the push id and type and, for types
 * 1 and 4, starts loadArticle() and loadLargeIcon() in the background. Each loader clears its own
 * flag (articleLoaded, imageLoaded) and sets it when it finishes or gives up.
 * onCreateNotification() polls those flags, logs a show event through trackShow(), and then picks
 * the big-picture or standard builder. All of this state lives in instance fields, so the wait
 * only ends if both calls reach the same listener object. Separately, onPostNotificationReceived()
 * stores type 1 and 4 pushes through NotificationRepository.
 */
package id.co.quavinia.ui.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.moengage.push.PushMessageListener;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talmetec.event.payload.Property;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.data.NotificationRepository;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ImageDownloader;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.SettingsChecker;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import technology.mainspring.babenews.R;

public class MoEngagePushReceiver extends PushMessageListener {

    private final String TAG = "MoEngageReceiver";
    /**
     * With a 60 s delay and 10 retries, a failing article load can keep onCreateNotification()
     * waiting about ten minutes plus load time before it gives up.
     */
    private final int MAX_RETRIES = 10;
    private final int RETRY_DELAY_MS = 60_000;
    /**
     * Shared by the load callback and its timer tasks; it is reset to 0 on success and once the
     * retries run out.
     */
    private int retryCount;

    /**
     * The same Bundle object onCreateNotification() receives, kept so trackShow() can read
     * "pushtype".
     */
    private Bundle pendingExtras;
    /**
     * The two flags onCreateNotification() waits on; both must be true before it builds anything.
     */
    private boolean articleLoaded = false;
    private boolean imageLoaded = false;
    /**
     * Created in loadArticle(); trackShow() sends no event while it is still null.
     */
    private JNewsContent article = null;
    /**
     * Filled by loadLargeIcon() with either the downloaded bitmap or a drawable; only
     * buildStandardNotification() uses it.
     */
    private Bitmap largeIcon = null;

    public static ArticleCallback callback;

    public interface ArticleCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Copies the push extras into a fresh Intent so handleInfoMessage() and the repository can
     * read them as intent extras.
     */
    @Override
    protected void onPostNotificationReceived(Context context, Bundle extras) {
        super.onPostNotificationReceived(context, extras);
        AppLogger.log(TAG, "MoEngage notification received");
        Intent intent = new Intent();
        intent.putExtras(extras);
        String msgType = intent.getExtras().getString("msgtype", "1");
        // Defaults to "1" when "msgtype" is missing, as isNotificationRequired() does; a non-numeric
        // value is skipped.
        int type;
        try {
            type = Integer.parseInt(msgType);
        } catch (NumberFormatException e) {
            AppLogger.log(TAG, "invalid msgtype: " + msgType);
            return;
        }
        // Only types 1 and 4 are acted on there; any other parsed type is dropped.
        handleInfoMessage(context, intent, type);
    }

    @Override
    public void onNonMoEngageMessageReceived(Context context,Bundle paramBundle) {
        AppLogger.log(TAG,"MoEngage onNonMoEngageMessageReceived");
        super.onNonMoEngageMessageReceived(context,paramBundle);
    }

    /**
     * Decides whether to display the push and also starts the loads that onCreateNotification()
     * waits for. Example: id "123", msgtype "4" parses to 123 and 4, skips the breaking-news
     * setting, starts both loads, and returns true only when SettingsChecker.isChanged(prefMgr,
     * 123) holds, "gcm_webUrl" is absent and the superclass allowed it.
     */
    @Override
    public boolean isNotificationRequired(Context context,Bundle extras) {
        AppLogger.log(TAG,"MoEngage isNotificationRequired");
        AppSettings prefMgr = Managers.getPrefManager();
        boolean isNotifAllowed = false;
        long id;

        Intent intent = new Intent();
        intent.putExtras(extras);

        // Logs every extra with its value and runtime class.
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            String info = String.format("%s %s (%s)", key, value.toString(), value.getClass().getName());
            AppLogger.log(TAG,info);
        }

        // Computed up front but used only in the final display condition.
        boolean isAllowed = super.isNotificationRequired(context,extras);
        try {
            // A missing or non-numeric id ends here with false; no loads are started, so
            // onCreateNotification() must not be reached for such a push.
            id = Long.parseLong(extras.getString("id", ""));
        } catch (Exception e){
            AppLogger.log(TAG,"onReceive error to show notification");
            e.printStackTrace();
            return isNotifAllowed;
        }

        String largeNotifIconUrl = extras.getString("imgurl");

        // This parse sits outside a try block, so a non-numeric msgtype propagates
        // NumberFormatException to the caller.
        int type = Integer.parseInt(extras.getString("msgtype", "1"));

        // Only types 1 and 4 can return true; every other type returns false without starting any
        // load.
        if (type == 1 || type == 4) {
            AppLogger.log(TAG,"isNotificationAllowed: " + SettingsChecker.isChanged(prefMgr, id));

            // With breaking news switched off, a type 1 push is only stored locally and never
            // shown; type 4 ignores the setting.
            if (!prefMgr.isNotifBreakingNews() && type != 4) {
                this.forwardToInfoHandler(context, type, intent);
                AppLogger.log(TAG,"return false");
                return isNotifAllowed;
            }
            // fetch article async
            try {
                // Both loads finish asynchronously. The large icon comes from "imgurl", while
                // onCreateNotification() uses "gcm_image_url" to choose the layout.
                this.loadArticle(context, id);
                this.loadLargeIcon(context, largeNotifIconUrl, type);

            } catch (Exception e) {
                // Both flags are forced so onCreateNotification() does not keep waiting.
                this.articleLoaded = true;
                this.imageLoaded = true;
                e.printStackTrace();
            }

            // The loads have already started even when this condition fails and the method returns
            // false.
            if (SettingsChecker.isChanged(prefMgr, id) && !extras.containsKey("gcm_webUrl") && isAllowed) {
                isNotifAllowed = true;
            }
        }

        return isNotifAllowed;
    }

    /**
     * Waits for both loads, logs the show event, then builds the notification. A non-empty
     * "gcm_image_url" takes the big-picture path, and any error or OutOfMemoryError there falls
     * back to the plain superclass builder.
     */
    @Override
    public NotificationCompat.Builder onCreateNotification(Context context, Bundle extras, com.moengage.config.ConfigStore paramCoMoECreateNotificationBuilderRequest) {
        AppLogger.log(TAG,"MoEngage onCreateNotification");
        pendingExtras = extras;
        // Writes into the caller's extras bundle, because pendingExtras and extras are the same
        // object.
        pendingExtras.putString("gcm_show_multi","");
        String imgUrl = extras.getString("gcm_image_url");
        NotificationCompat.Builder notifBuilder;

        // wait until the article details and the large icon have been loaded
        while (!this.articleLoaded || !this.imageLoaded) {
            try {
                Thread.sleep(2_000);
                AppLogger.log(TAG,"MoEngage waiting detail...");

            } catch (Exception e) {
                break;
            }
        }

        // Runs before building, so the show event is logged even when the big-picture path fails
        // and falls back.
        trackShow(context);
        if (imgUrl != null && !imgUrl.equals("")) {
            try {
                notifBuilder = buildBigPictureNotification(context, extras, paramCoMoECreateNotificationBuilderRequest);

            } catch (OutOfMemoryError | Exception e) {

                notifBuilder = super.onCreateNotification(context, extras, paramCoMoECreateNotificationBuilderRequest);
            }

        } else {
            notifBuilder = buildStandardNotification(context, extras, paramCoMoECreateNotificationBuilderRequest);
        }

        return notifBuilder;
    }

    /**
     * Adds the app's icons, texts, alert settings and tap intent to the superclass builder. Its
     * large icon is always a drawable chosen by type, not the downloaded bitmap. Any failure
     * surfaces as a bare Exception so the caller can fall back.
     */
    private NotificationCompat.Builder buildBigPictureNotification(Context context, Bundle extras, com.moengage.config.ConfigStore paramCoMoECreateNotificationBuilderRequest) throws Exception {
        NotificationCompat.Builder notifBuilder;
        AppLogger.log(TAG,"MoEngage getBigPictureNotificationBuilder");
        try {
            AppSettings mPrefMgr = Managers.getPrefManager();
            String id = extras.getString("id", "0");
            int type = Integer.parseInt(extras.getString("msgtype", "1"));
            String title = extras.getString("gcm_title", "");
            String message = extras.getString("gcm_alert", "");
            // Type 1 gets the regular small icon; every other type, such as 4, gets the
            // breaking-news one.
            int smallIcon = (type == 1 ? R.drawable.ic_system_notif : R.drawable.ic_system_notif_breaking);
            int largeIcon;
            notifBuilder = super.onCreateNotification(context, extras, paramCoMoECreateNotificationBuilderRequest);
            notifBuilder.setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(message);

            if (type == 1) {
                largeIcon = R.drawable.ic_system_notif_large;
            } else {
                largeIcon = R.drawable.ic_system_notif_breaking_large;
            }
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    largeIcon));

            // Sound, vibration and lights each follow the user's breaking-news preference, but
            // type 4 always turns all three on.
            if (mPrefMgr.isNotifBreakingNewsSound() || type == 4) {
                Uri uri;
                // An empty stored ringtone URI means the system's default notification sound is
                // used.
                if (mPrefMgr.getNotifRingtoneUri().toString().isEmpty()) {
                    AppLogger.log(TAG, "mPrefMgr.NotifRingtoneUri().toString().isEmpty()");
                    uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    AppLogger.log(TAG, "mPrefMgr.NotifCommentRingtone() == OK");
                    uri = mPrefMgr.getNotifRingtoneUri();
                }
                notifBuilder.setSound(uri);
            }

            if (mPrefMgr.isNotifBreakingNewsVibrate() || type == 4) {
                // Android reads this as delay 500 ms, vibrate 500 ms, pause 200 ms, vibrate 500
                // ms.
                notifBuilder.setVibrate(new long[]{500, 500, 200, 500});

            }

            if (mPrefMgr.isNotifBreakingNewsLight() || type == 4) {
                // Orange LED, on for 200 ms and off for 1000 ms.
                notifBuilder.setLights(Color.rgb(255, 112, 0), 200, 1000);
            }

            Intent notifIntent = new Intent(context, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK clears any existing task, so the tap starts
            // MainActivity fresh.
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            notifIntent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
            notifIntent.putExtra("id", id);
            notifIntent.putExtra("msgtype", String.valueOf(type));

            // The news id is the request code so each article gets its own PendingIntent; an id
            // above Integer.MAX_VALUE throws here although isNotificationRequired() parses it as long.
            // The id "0" default shares one slot.
            PendingIntent pIntent = PendingIntent.getActivity(context, Integer.parseInt(id), notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notifBuilder.setAutoCancel(true);
            notifBuilder.setContentIntent(pIntent);
        } catch (OutOfMemoryError | Exception e) {
            // The original cause is discarded; the caller only needs to know that a failure
            // happened.
            throw new Exception();
        }
        return notifBuilder;

    }

    /**
     * Shows a fixed header string as the title, the push title as the text, and the alert message
     * in the expanded BigTextStyle view. The large icon comes from loadLargeIcon() when it has
     * one.
     */
    private NotificationCompat.Builder buildStandardNotification(Context context, Bundle extras, com.moengage.config.ConfigStore paramCoMoECreateNotificationBuilderRequest) {

        String title, message, infoTitle;

        AppSettings mPrefMgr = Managers.getPrefManager();
        String id = extras.getString("id", "0");
        int type = Integer.parseInt(extras.getString("msgtype", "1"));
        int smallIcon;

        title = extras.getString("gcm_title", "");
        message = extras.getString("gcm_alert", "");
        // Type 1 gets the info header string; any other type gets the breaking-news header.
        infoTitle = context.getResources().getString(
                (type == 1 ? R.string.notification_info_babe : R.string.notification_breaking_news));

        smallIcon = (type == 1 ? R.drawable.ic_system_notif : R.drawable.ic_system_notif_breaking);
        int largeNotifIcon;

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        bts.setBigContentTitle(title)
                .bigText(message);
        bts.build();

        NotificationCompat.Builder notifBuilder =
                super.onCreateNotification(context, extras, paramCoMoECreateNotificationBuilderRequest);
        notifBuilder.setSmallIcon(smallIcon)
                .setContentTitle(infoTitle)
                .setContentText(title);

        // largeIcon can still be null if starting the loads threw before loadLargeIcon() set it;
        // the drawable chosen by type covers that case.
        if (this.largeIcon != null) {
            notifBuilder.setLargeIcon(this.largeIcon);
        } else {
            if (type == 1) {
                largeNotifIcon = R.drawable.ic_system_notif_large;
            } else {
                largeNotifIcon = R.drawable.ic_system_notif_breaking_large;
            }
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    largeNotifIcon));
        }
        notifBuilder.setStyle(bts);

        if (mPrefMgr.isNotifBreakingNewsSound() || type == 4) {
            Uri uri;
            if (mPrefMgr.getNotifRingtoneUri().toString().isEmpty()) {
                AppLogger.log(TAG, "mPrefMgr.NotifRingtoneUri().toString().isEmpty()");
                uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            } else {
                AppLogger.log(TAG, "mPrefMgr.NotifCommentRingtone() == OK");
                uri = mPrefMgr.getNotifRingtoneUri();
            }

            notifBuilder.setSound(uri);
        }

        if (mPrefMgr.isNotifBreakingNewsVibrate() || type == 4) {
            notifBuilder.setVibrate(new long[]{500, 500, 200, 500});
        }

        if (mPrefMgr.isNotifBreakingNewsLight() || type == 4) {
            notifBuilder.setLights(Color.rgb(255, 112, 0), 200, 1000);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("id.co.quavinia.ui.activity.BaseThemeActivity.INTENT_EXTRA_ENABLE_TAB", true);
        intent.putExtra("id", id);
        intent.putExtra("msgtype", String.valueOf(type));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeat push for one id opens with the newest extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, Integer.parseInt(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notifBuilder.setAutoCancel(true);
        notifBuilder.setContentIntent(pIntent);
        return notifBuilder;

    }

    @Override
    public void onNotificationNotRequired(Context context,Bundle extras) {
        AppLogger.log(TAG,"MoEngage onNotificationNotRequired");
        super.onNotificationNotRequired(context, extras);

    }

    /**
     * Returns early on empty extras. For types 1 and 4 it records the last breaking-news id when
     * that setting is on, and then stores the message whatever the setting.
     */
    private void handleInfoMessage (Context context, Intent intent, int type) {
        AppLogger.log(TAG,"MoEngage infoBabeHandler");
        AppSettings mPrefMgr = Managers.getPrefManager();


        Bundle intentExtra = intent.getExtras();
        if (intentExtra.isEmpty()) {
            return;
        }
        if (type == 1 || type == 4) {
            if (mPrefMgr.isNotifBreakingNews()) {
                this.saveBreakingNewsId(intent);
            }

            forwardToInfoHandler(context, type, intent);
        }
    }

    /**
     * Stores the push id as the last breaking-news id. A missing or non-numeric id is logged and
     * nothing is saved.
     */
    private void saveBreakingNewsId (Intent intent) {
        AppSettings mPrefMgr = Managers.getPrefManager();
        Bundle intentExtra = intent.getExtras();
        long id;

        if (intentExtra.isEmpty()) {
            AppLogger.log(TAG,"intent empty");
            return;
        }
        // A missing "id" gives null here, and Long.parseLong(null) throws NumberFormatException,
        // which the catch below handles.
        String idString = intentExtra.getString("id");
        try {
            id = Long.parseLong(idString);
        } catch (Exception e){
            AppLogger.log(TAG,"onReceive error to show notification");
            e.printStackTrace();
            return;
        }
        AppLogger.log(TAG,"mPrefMgr.NotifBreakingNews(): " + mPrefMgr.isNotifBreakingNews());
        AppLogger.log(TAG,"mPrefMgr.NotifBreakingNewsSound(): " + mPrefMgr.isNotifBreakingNewsSound());
        AppLogger.log(TAG,"mPrefMgr.NotifBreakingNewsVibrate(): " + mPrefMgr.isNotifBreakingNewsVibrate());
        AppLogger.log(TAG,"mPrefMgr.NotifBreakingNewsLight(): " + mPrefMgr.isNotifBreakingNewsLight());

        mPrefMgr.setNotifBreakingNewsLastId(id);
    }

    /**
     * Copies "gcm_title" into "title" and saves the whole intent, opening and closing the
     * repository on every call. Types other than 0, 1, 4 and 6 are not saved.
     */
    private void forwardToInfoHandler (Context context, int type, Intent intent) {
        if (type == 1 || type == 4 || type == 0 || type == 6) {
            intent.putExtra("title", intent.getStringExtra("gcm_title"));
            // saveFromIntent parses "msgtype" itself, so the type this push was handled as is kept.
            intent.putExtra("msgtype", String.valueOf(type));
            NotificationRepository notifRepo = new NotificationRepository(context);
            notifRepo.open();
            notifRepo.saveFromIntent(intent);
            notifRepo.close();
        }
    }

    /**
     * Builds a fresh JNewsContent that holds only the id and page 0, marks it as coming from a
     * notification, and asks it to load. The callback retries failures and sets articleLoaded when
     * loading succeeds or the retries run out.
     */
    private void loadArticle (final Context context, long newsId) {

        AppLogger.log(TAG,"onReceive loadArticle");
        this.articleLoaded = false;
        JNewsContent.ContentCallback callback;
        this.article = new JNewsContent();
        JNewsAttribute attribute = new JNewsAttribute();
        attribute.setId(newsId);
        this.article.setNextPage(0);
        this.article.setAttribute(attribute);

        // on failure, retry once a minute up to MAX_RETRIES times
        callback = new JNewsContent.ContentCallback() {
            @Override
            public void onLoaded() {
                AppLogger.log(TAG,"fetching article details success");
                retryCount = 0;
                articleLoaded = true;
            }

            @Override
            public void onError(int i) {
                AppLogger.log(TAG,"fetching article details fail: " + i);
                // Example: the first failure, with retryCount 0, schedules a reload in 60 s, and
                // that task raises the count to 1. When the reload triggered by the tenth retry
                // fails, retryCount is 10, the test fails, and loading stops.
                if (retryCount < MAX_RETRIES) {
                    AppLogger.log(TAG,"fetching article details fail. retrying in 1 minute");
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Clears the flag again before reloading, so a waiting
                            // onCreateNotification() keeps waiting for this attempt.
                            articleLoaded = false;
                            retryCount += 1;
                            AppLogger.log(TAG,"fetching article details retry: " + retryCount);
                            article.refreshFromCache(context, LocalePrefs.getLocaleId(context));
                        }
                    }, RETRY_DELAY_MS);
                } else {
                    AppLogger.log(TAG,"fetching article details retry exceed");
                    retryCount = 0;
                    // Set to true after the final failure so onCreateNotification() stops waiting and
                    // builds without article details.
                    articleLoaded = true;
                }
            }
        };
        this.article.setListener(callback);
        this.article.setFromNotification(true);
        this.article.refreshFromCache(context, LocalePrefs.getLocaleId(context));
    }

    /**
     * The fallback drawable is the breaking-news icon for type 4 and the regular icon otherwise.
     * For types 1 and 4 this matches the builders' choice.
     */
    private void loadLargeIcon (final Context context, String url, int type) {
        imageLoaded = false;
        int largeNotifIcon;
        if (type == 4) {
            largeNotifIcon = R.drawable.ic_system_notif_breaking_large;
        } else {
            largeNotifIcon = R.drawable.ic_system_notif_large;
        }
        // With no URL, the fallback is set and imageLoaded becomes true before returning, with no
        // download.
        if (url == null || url.isEmpty()) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), largeNotifIcon);
            imageLoaded = true;
            return;
        }

        final int finalLargeNotifIcon = largeNotifIcon;
        ImageDownloader.DownloadCallback callback = new ImageDownloader.DownloadCallback() {
            @Override
            public void onImageLoaded(final Context context, String id, String title, String content, Bitmap bitmap) {
                if (bitmap != null) {
                    // The downloaded image is cropped to a square before it is used as the large
                    // icon.
                    largeIcon = AppUtils.cropToSquare(context, bitmap);
                } else {
                    largeIcon = BitmapFactory.decodeResource(context.getResources(), finalLargeNotifIcon);
                }
                // Set on every callback, so a failed download with a null bitmap still releases
                // the wait in onCreateNotification().
                imageLoaded = true;
            }
        };

        ImageDownloader imageDownloader = new ImageDownloader(context, callback);
        AppLogger.log(TAG,"newsImgUrl: " + url);

        // Replaces the "${SIZE}" placeholder with AppUtils.getScreenWidth(); a width of 1080, for
        // example, puts "1080" where the placeholder was.
        url = url.replace("${SIZE}", String.valueOf(AppUtils.getScreenWidth(context)));
        AppLogger.log(TAG,"newsImgUrl: " + url);

        // The callback ignores the id, title and content passed here; only the URL matters.
        imageDownloader.load(String.valueOf(0), "Test", "test content", url, 1);
    }
    private void trackShow(Context context) {
        // Only logged if the article was prepared in isNotificationRequired(); failures are
        // swallowed so building still proceeds.
        try {
            if (article != null) {
                AppLogger.log(TAG, "doTrackShow");

                // Packs the article's id, content type, category, publisher and labels into a
                // single JSON item, using pos -1.
                ArrayList<String> newsClickData = new ArrayList<>();
                newsClickData.add(Property.toObjectJson(new Property[]{
                        new Property("id", String.valueOf(article.getNewsAttribute().getId())),
                        new Property("type", String.valueOf(article.getContentType())),
                        new Property("cid", String.valueOf(article.getNewsAttribute().getCategoryId())),
                        new Property("pid", String.valueOf(article.getNewsAttribute().getPublisherId())),
                        new Property("label", article.getAnalytics().getLabels()),
                        new Property("pos", -1)
                }));

                // track event
                Map<String, String> payload = new HashMap<>();
                payload.put("item", Property.toArrayJson(newsClickData.toArray(new String[newsClickData.size()])));
                payload.put("type", "");
                String loc = "na";
                // A missing "pushtype" gives "na". The values -1, 0 and 1 map to "na",
                // "notification:general" and "notification:personalized", and any other number
                // gives "unknown". A non-numeric value throws, which the catch below handles, and
                // no event is sent.
                if (pendingExtras.containsKey("pushtype")) {
                    switch (Integer.parseInt(pendingExtras.getString("pushtype"))) {
                        case -1: loc = "na"; break;
                        case 0: loc = "notification:general"; break;
                        case 1: loc = "notification:personalized"; break;
                        default: loc = "unknown"; break;
                    }
                }
                payload.put("loc", loc);
                payload.put("pos", "");
                payload.put("data", "[]");
                // Sends a KShow event with value 0.0 and the payload built above.
                TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KShow, 0.0, payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
