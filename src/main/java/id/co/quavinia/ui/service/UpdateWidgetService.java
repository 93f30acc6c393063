/*
 * Loads the widget's article list and hands it to JWidgetProvider by broadcast. Each start fetches
 * the locale manifest; on success it makes sure an edition (country id, locale id, app language)
 * is stored, keeping an existing choice or picking by device country or by the first manifest
 * country, and then calls refreshArticleList; on error it refreshes straight away.
 * refreshArticleList loads only on Wi-Fi, broadcasts the items, and schedules the next start with
 * AlarmManager: the user's interval after success, a 15-minute retry after a failed load.
 * sendArticleBroadcast stops the service after each broadcast.
 */
package id.co.quavinia.ui.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import id.co.talrolor.core.edition.CountryPrefs;
import id.co.talrolor.net.parse.dto.CountriesResponse;
import id.co.talrolor.core.edition.ManifestCallback;
import id.co.talrolor.core.edition.LocaleLoader;
import id.co.talrolor.core.edition.UrlManager;
import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.a.util.ResultCode;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PushReceiver;
import id.co.quavinia.core.ContentListManager;
import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JContentItem;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

public class UpdateWidgetService extends Service
{
	private final String logTag = "UpdateWidgetService";
	
	/**
	 * Last intent given to onStartCommand, which may be null; the failure paths read its onRetry
	 * extra to decide whether to show a toast.
	 */
	private Intent startIntent;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AppLogger.log(logTag, "Called onStartCommand");
		
		startIntent =intent;
		
		ManifestCallback manifestCallback = new ManifestCallback() {
			
			@Override
			public void onLocalesAvailable(LocaleLoader localeLoader, int totalLocales)
			{
				try
				{
					String myCountryCode;
					int locale;
					
					CountriesResponse manifest = UrlManager.getManifest(getApplicationContext());
					
					// locale is the language count when the manifest has exactly one country, else
					// 0; for example, one country with two languages gives 2, which still enters
					// the choice branch below.
					if(manifest.getCountries().length == 1){
						locale = manifest.getCountries()[0].getLanguages().length;
					} else {
						locale = 0;
					}
					
					// An edition counts as already chosen when the country id is non-empty and the
					// language flag is set; this path and the other early returns refresh before
					// returning, so the refresh at the end is not run twice.
					if (!CountryPrefs.getSelectedCountryId(getApplicationContext()).equals("") 
							&& LanguagePrefs.hasSelectedCountry(getApplicationContext())) {
						PushReceiver.trackShow(getApplicationContext());
						refreshArticleList();
						return;
					} else if (manifest.getCountries().length > 1 || locale > 1) {
						// After more than one app open, an empty or "id" language is stored as
						// "in" and the refresh goes ahead without choosing a country.
						if (Managers.getPrefManager().getOpenCounter() > 1
								&& (LanguagePrefs.getAppLanguage(getApplicationContext()).equals("") || LanguagePrefs
										.getAppLanguage(getApplicationContext()).equals("id"))) {
							LanguagePrefs.setAppLanguage(getApplicationContext(), "in");
							PushReceiver.trackShow(getApplicationContext());
							refreshArticleList();
							return;
						}
						myCountryCode = AppUtils.getCountryCode(getApplicationContext());
						// The device country code is matched case-insensitively against each
						// manifest country; the first match sets that country and its first
						// language's locale id and code.
						for (int i = 0; i < manifest.getCountries().length; i++) {
							if (myCountryCode != null && myCountryCode.equalsIgnoreCase(manifest.getCountries()[i].getCode())) {
								AppLogger.log("MyLocation", "Edition selected based on country detected!");
								CountryPrefs.setSelectedCountryId(getApplicationContext(), manifest.getCountries()[i].getCode());
								LocalePrefs.setLocaleId(getApplicationContext(), manifest.getCountries()[i].getLanguages()[0].getLocaleId());
								LanguagePrefs.setAppLanguage(getApplicationContext(), manifest.getCountries()[i].getLanguages()[0].getCode());
								PushReceiver.trackShow(getApplicationContext());
								refreshArticleList();
								return;
							}
						}
						// No match: default to the first manifest country and its first language,
						// then fall through to the refresh after the try block.
						CountryPrefs.setSelectedCountryId(getApplicationContext(), manifest.getCountries()[0].getCode());
						LocalePrefs.setLocaleId(getApplicationContext(), manifest.getCountries()[0].getLanguages()[0].getLocaleId());
						LanguagePrefs.setAppLanguage(getApplicationContext(), manifest.getCountries()[0].getLanguages()[0].getCode());
						PushReceiver.trackShow(getApplicationContext());
					} else {
						// A single country with at most one language is simply taken as the
						// edition.
						CountryPrefs.setSelectedCountryId(getApplicationContext(), manifest.getCountries()[0].getCode());
						LocalePrefs.setLocaleId(getApplicationContext(), manifest.getCountries()[0].getLanguages()[0].getLocaleId());
						LanguagePrefs.setAppLanguage(getApplicationContext(), manifest.getCountries()[0].getLanguages()[0].getCode());
						PushReceiver.trackShow(getApplicationContext());	
					}
					
				} catch (Exception e){ e.printStackTrace(); }
				// Reached after the two default-edition paths, or after any exception in the
				// selection above was printed, so articles still load.
				refreshArticleList();
			}
			
			@Override
			public void onLocaleError(LocaleLoader localeLoader, ResultCode resultCode)
			{
				// On a manifest error, articles load with whatever edition is already stored.
				refreshArticleList();
			}
		};
		// Both methods of manifestCallback end in refreshArticleList, so the article load happens
		// whether or not the manifest arrives.
		LocaleLoader localeLoader = new LocaleLoader(Managers.getPrefManager().getManifestUrl(getApplicationContext()),manifestCallback, BabeRequestFactory.getInstance().getRequestHeaders(this.getBaseContext()), this.getBaseContext());
		localeLoader.fetchLocales();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
	/**
	 * A null list sends the action without an "items" extra, which tells the widget there are no
	 * new articles; stopSelf then ends this run.
	 */
	private void sendArticleBroadcast(String action, ArrayList<JContentItem> articles){
		Intent articlesReady = new Intent(action);
		
		//add item to intent
		if(articles != null)
			articlesReady.putParcelableArrayListExtra("items", articles);
		
		//send broadcast to JWidgetProvider class
		sendBroadcast(articlesReady);
		
		stopSelf();
	}
	
	private void refreshArticleList(){
		
		// Without Wi-Fi, no load is attempted and no alarm is scheduled here; the widget is just
		// notified with no items.
		if(AppUtils.isConnectedViaWifi(this, false)){
			AppLogger.log(logTag, "Called refreshArticleList category: "+Managers.getPrefManager().getWidgetArticleCategory());
			ContentListManager.getInstance().loadLatestPage(getApplicationContext(), Managers.getPrefManager().getWidgetArticleCategory(), 1, new ContentCallback() {
				
				@Override
				public void onListLoaded(List<JContentItem> items) {
					
					AppLogger.log(logTag, "Called refreshArticleList onSuccess");
					
					// The items are copied into an ArrayList because putParcelableArrayListExtra
					// accepts only that type.
					sendArticleBroadcast("id.co.quavinia.ui.receiver.JWidgetProvider.articleReady", new ArrayList<JContentItem>(items));
					
					/**
					 * set repeating alarm according to user selection	
					 */
			        Intent intent = new Intent(getApplicationContext(), UpdateWidgetService.class);
			        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			        // Extras do not count toward PendingIntent identity, so this matches the retry
			        // intent as well; FLAG_CANCEL_CURRENT and setRepeating replace any earlier
			        // alarm for this service, leaving one schedule at a time.
			        PendingIntent pendingIntent = PendingIntent.getService(UpdateWidgetService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			        
					long repeatTime = Managers.getPrefManager().getWidgetRefreshInterval();

					// The first run comes one interval from now, in milliseconds; for example, an
					// interval of 3,600,000 fires an hour later and then hourly.
					long startAt = System.currentTimeMillis() + (repeatTime); 
			       
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startAt, repeatTime, pendingIntent);
				}
				
				@Override
				public void onSingleLoaded(ErrorCode error) {
					// The toast appears only when the start intent explicitly carries
					// onRetry=false; a missing extra defaults to true, and retry alarms set true,
					// so those runs stay silent.
					if(startIntent != null && !startIntent.getBooleanExtra("id.co.quavinia.ui.service.UpdateWidgetService.onRetry", true)){
						// The toast is posted to the main looper so it is shown on the main thread
						// whatever thread delivers this callback.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.txt_load_err_response_null), Toast.LENGTH_LONG).show();
							}
						});
					}
					
					AppLogger.log(logTag, "Called OnCategoryReady retry");
					
					/**
					 * schedule a repeating retry alarm	
					 */
					Intent intent = new Intent(getApplicationContext(), UpdateWidgetService.class);
					intent.putExtra("id.co.quavinia.ui.service.UpdateWidgetService.onRetry", true);
					
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					PendingIntent pendingIntent = PendingIntent.getService(UpdateWidgetService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					// 15 * 60 * 1000 is 900,000 ms; this retry alarm replaces the regular one
					// until a load succeeds and reschedules it.
					Long startAt = System.currentTimeMillis() + (15 * 60 * 1000); // in 15 Minutes 
			        Long repeatTime = (long) (15 * 60 * 1000); // repeat every 15 minutes.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startAt, repeatTime, pendingIntent);
				}
			});
		} else {
			// Same onRetry rule as in the failure callback, but here the toast is shown directly
			// without a Handler.
			if(startIntent != null && !startIntent.getBooleanExtra("id.co.quavinia.ui.service.UpdateWidgetService.onRetry", true)){
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.txt_load_err_response_null), Toast.LENGTH_SHORT).show();
			}
			
			//notify the widget without new articles
			sendArticleBroadcast("id.co.quavinia.ui.receiver.JWidgetProvider.articleReady", null);
		}
	}
	
	@Override
	public void onDestroy() {
		AppLogger.log(logTag, "Called onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppLogger.log(logTag, "Called onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// A configuration change broadcasts a separate action with no items, and the service stops
		// afterwards.
		sendArticleBroadcast("id.co.quavinia.ui.receiver.JWidgetProvider.onConfigurationChanged", null);
	}
	
}
