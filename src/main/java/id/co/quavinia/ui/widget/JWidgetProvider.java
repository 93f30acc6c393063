/*
 * Receives the widget's system callbacks and its own broadcasts, whose actions all share the
 * ACTION prefix and are dispatched on the text after it. Updates, configuration changes, finished
 * settings and edition changes restart InitiateWidgetService. A refresh starts
 * UpdateWidgetService, and its articleReady answer replaces the static articles list and makes the
 * list reload through WidgetArticleFactory. The click actions open an article, the app or the
 * widget settings, and removing the last widget cancels the update alarm.
 */
package id.co.quavinia.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.ui.activity.MainActivity;
import id.co.quavinia.ui.activity.WidgetSettingsActivity;
import id.co.quavinia.ui.service.InitiateWidgetService;
import id.co.quavinia.ui.service.UpdateWidgetService;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.core.model.content.JNewsContent;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * The home-screen widget: a list of the chosen category's latest articles with refresh, open-app
 * and settings buttons. InitiateWidgetService builds its views and UpdateWidgetService loads the
 * articles, which come back here as an articleReady broadcast.
 */
public class JWidgetProvider extends AppWidgetProvider {

    /**
     * Example: the action "id.co.quavinia.ui.receiver.JWidgetProvider.clickRefresh" passes the
     * prefix check and switches on "clickRefresh".
     */
    private static final String ACTION = "id.co.quavinia.ui.receiver.JWidgetProvider.";

    /**
     * The rows of the list; AdapterFactoryService hands them to WidgetArticleFactory.
     */
    public static List<JNewsContent> articles = new ArrayList<>();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every update from the system rebuilds the widget's views through the service.
        context.startService(new Intent(context, InitiateWidgetService.class));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Built like UpdateWidgetService's own alarm (request code 0), so cancel() matches it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateWidgetService.class), PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class is called first so that system widget broadcasts still reach onUpdate and
        // onDisabled; those actions lack the prefix and return at the check below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        AppLogger.log("JWidgetProvider", "onReceive: " + action);
        if (action == null || !action.startsWith(ACTION)) {
            return;
        }

        switch (action.substring(ACTION.length())) {
            case "clickRefresh":
                // A refresh asked for by the user reports a failed load with a toast.
                Intent update = new Intent(context, UpdateWidgetService.class);
                update.putExtra("id.co.quavinia.ui.service.UpdateWidgetService.onRetry", false);
                context.startService(update);
                break;
            case "articleReady":
                ArrayList<JContentItem> items = intent.getParcelableArrayListExtra("items");
                // A broadcast without items keeps the previous list but still tells the widgets to
                // reload.
                if (items != null) {
                    articles = AppUtils.toNewsContents(items);
                }
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // All instances of this widget are notified, and their list factories then run
                // onDataSetChanged and pick up the new static list.
                manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(new ComponentName(context, JWidgetProvider.class)), R.id.lvWidgetArticleList);
                break;
            case "onConfigurationChanged":
            case "finishSetting":
            case "onEditionChanged":
                // These three actions share one branch: each restarts InitiateWidgetService.
                context.startService(new Intent(context, InitiateWidgetService.class));
                break;
            case "clickListView":
                // The row's fill-in intent carries the article; MainActivity routes these flags and
                // msgtype 6 on to the article screen with the widget's tracking.
                Intent open = new Intent(context, MainActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // All extras of the clicked row's intent, including the id, msgtype and cat set by
                // WidgetArticleFactory, are copied onto the MainActivity intent.
                open.putExtras(intent);
                open.putExtra("id.co.quavinia.ui.receiver.JWidgetProvider.openArticleByWidget", true);
                context.startActivity(open);
                break;
            case "clickOpenBaBe":
                // The package may have no launch intent; nothing is opened then.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
                break;
            case "clickSetting":
                Intent setting = new Intent(context, WidgetSettingsActivity.class);
                setting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The widget id is passed on, or INVALID_APPWIDGET_ID when the broadcast carried
                // none.
                setting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
                context.startActivity(setting);
                break;
        }
    }
}
