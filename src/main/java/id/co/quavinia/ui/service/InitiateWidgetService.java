/*
 * Rebuilds the home-screen view of every placed JWidgetProvider widget each time the service is
 * started, then broadcasts a refresh action back to that provider. updateAllWidgets asks
 * AppWidgetManager for the widget ids, builds one RemoteViews per id with buildRemoteViews, and
 * pushes each one. buildRemoteViews binds the article list to AdapterFactoryService and wires the
 * list rows and the refresh, open and setting buttons to broadcasts aimed at JWidgetProvider, each
 * carrying its widget id. Apart from the log tag, no state survives between calls.
 */
package id.co.quavinia.ui.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import id.co.quavinia.util.AppLogger;
import id.co.quavinia.ui.widget.AdapterFactoryService;
import id.co.quavinia.ui.widget.JWidgetProvider;

import technology.mainspring.babenews.R;

@SuppressLint("NewApi")
public class InitiateWidgetService extends Service {
	private final String logTag = "InitiateWidgetService";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.log(logTag, "Called onStartCommand");
		
		updateAllWidgets();
		
		// Returns the default start mode from Service; nothing here calls stopSelf, so the service
		// stays started after the update.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service can only be started.
        return null;
    }
    
	private void updateAllWidgets(){
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		ComponentName thisAppWidget = new ComponentName(this, JWidgetProvider.class);
		// The array is empty when no widget is placed, and then the loop does nothing.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		
		for (int appWidgetId : appWidgetIds) {
			RemoteViews remoteViews = buildRemoteViews(this,appWidgetId);		
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
		
		//send refresh intent to JWidgetProvider class
        try {
        	Intent articleManagerClick = new Intent(this, JWidgetProvider.class);
			articleManagerClick.setAction("id.co.quavinia.ui.receiver.JWidgetProvider.clickRefresh");
			// With no widget placed, reading index 0 throws ArrayIndexOutOfBoundsException; the
			// catch below prints it and no refresh broadcast is sent.
			articleManagerClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
			// Putting the intent's own URI into its data makes intents that differ only in the
			// widget-id extra unequal under Intent.filterEquals, so each widget gets its own
			// PendingIntent instead of sharing one.
			articleManagerClick.setData(Uri.parse(articleManagerClick.toUri(Intent.URI_INTENT_SCHEME)));
			sendBroadcast(articleManagerClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@Override
	public void onDestroy() {
		// Logs at error level through android.util.Log directly, unlike the other messages, which
		// go through AppLogger.
		Log.e(logTag,"Called onDestroy");
		
		super.onDestroy();
	}
	
	private RemoteViews buildRemoteViews(Context context, int appWidgetId){
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        
        // Set up the intent that starts the AdapterFactoryService, which
        // will provide the views for this collection.
        Intent intent = new Intent(context, AdapterFactoryService.class);
        
        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Same URI-as-data step as for the refresh broadcast, so the system keeps a separate
        // adapter intent for each widget id.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        
        remoteViews.setRemoteAdapter(R.id.lvWidgetArticleList, intent);
       
        // Set the empty view to be displayed if the collection is empty.  It
     	// must be a sibling view of the collection view.
        remoteViews.setEmptyView(R.id.lvWidgetArticleList, R.id.empty_view);
        
        // Click pending intent for article list items
      	Intent clickArticleManager = new Intent(context, JWidgetProvider.class);
      	clickArticleManager.setAction("id.co.quavinia.ui.receiver.JWidgetProvider.clickListView");
      	clickArticleManager.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      	clickArticleManager.setData(Uri.parse(clickArticleManager.toUri(Intent.URI_INTENT_SCHEME)));
      	// Request code 0 is shared by all four PendingIntents; they stay distinct only because
      	// action and data differ. FLAG_UPDATE_CURRENT rewrites the extras of a matching existing
      	// one.
      	PendingIntent clickArticleIntent = PendingIntent.getBroadcast(context, 0, clickArticleManager, PendingIntent.FLAG_UPDATE_CURRENT);
      	// Each row's fill-in intent is merged into this template when a list item is clicked.
      	remoteViews.setPendingIntentTemplate(R.id.lvWidgetArticleList, clickArticleIntent);
      	// Invokes the list's smoothScrollToPosition(0), so every rebuild scrolls the list back to
      	// the top.
      	remoteViews.setInt(R.id.lvWidgetArticleList, "smoothScrollToPosition", 0);

        // Click pending intent for refresh
      	Intent clickRefresh = new Intent(context, JWidgetProvider.class);
      	clickRefresh.setAction("id.co.quavinia.ui.receiver.JWidgetProvider.clickRefresh");
      	clickRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      	clickRefresh.setData(Uri.parse(clickRefresh.toUri(Intent.URI_INTENT_SCHEME)));
      	PendingIntent clickRefreshIntent = PendingIntent.getBroadcast(context, 0, clickRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
      	remoteViews.setOnClickPendingIntent(R.id.imgWidgetRefresh, clickRefreshIntent);
        
        // Click pending intent for open BaBe
      	Intent clickOpenBaBe = new Intent(context, JWidgetProvider.class);
      	clickOpenBaBe.setAction("id.co.quavinia.ui.receiver.JWidgetProvider.clickOpenBaBe");
      	clickOpenBaBe.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      	clickOpenBaBe.setData(Uri.parse(clickOpenBaBe.toUri(Intent.URI_INTENT_SCHEME)));
      	PendingIntent clickOpenBabeIntent = PendingIntent.getBroadcast(context, 0, clickOpenBaBe, PendingIntent.FLAG_UPDATE_CURRENT);
      	remoteViews.setOnClickPendingIntent(R.id.imgWidgetOpenBaBe, clickOpenBabeIntent);
       

        // Click pending intent for widget setting
        Intent clickSetting = new Intent(context, JWidgetProvider.class);
        clickSetting.setAction("id.co.quavinia.ui.receiver.JWidgetProvider.clickSetting");
        clickSetting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickSetting.setData(Uri.parse(clickSetting.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent clickSettingIntent = PendingIntent.getBroadcast(context, 0, clickSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.imgWidgetSetting, clickSettingIntent);
		return remoteViews;
	}
	
}
