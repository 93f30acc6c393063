/*
 * Static helpers that an Android app calls for locale setup, screen and density measurement,
 * network checks, app-private file storage, hashing, dialogs, bitmap decoding and analytics user
 * attributes. The methods take a Context where they need one and mostly work independently. A few
 * share static state: a cached build type, a tablet flag, an advertising id filled in by a
 * background task, and a one-shot pager listener hand-off. initTablet must run before isTablet or
 * isLargeHeap reflect the tablet resource, and getAdvertisingId returns an empty string until its
 * first background lookup finishes. Many methods catch failures and fall back to an empty string,
 * zero, null or false.
 */
package id.co.quavinia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import id.co.talrolor.core.edition.LanguagePrefs;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.StarsView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import technology.mainspring.babenews.R;

public class AppUtils
{
	/**
	 * Static hand-off slot for one listener: set by setPagerListener and cleared by
	 * consumePagerListener, so the listener is delivered once and not held afterwards.
	 */
	private static ArticlePagerDetailActivity.PagerListener pagerListener;
	/**
	 * Cached advertising id. It is written only in onPostExecute of the task started by
	 * getAdvertisingId; null or empty means not fetched yet.
	 */
	private static String advertisingId;
	/**
	 * Cached result of detectBuildType: 0 not yet detected, 1 regular, 2 version name contains
	 * DEV, 3 version name contains RC.
	 */
	private static byte buildType = 0;
	/**
	 * Set only by initTablet; it stays false until that runs.
	 */
	private static boolean tablet = false;

	public static void applyLanguage(Context context)
	{
		// Reads the language code from LanguagePrefs, sets it as the JVM default and pushes it
		// into this context's resources, so later resource lookups use it; any failure is printed
		// and the previous locale stays.
		try
		{
			Locale locale = new Locale(LanguagePrefs.getAppLanguage(context));
			Locale.setDefault(locale);
			Configuration config = context.getResources().getConfiguration();
			setConfigurationLocale(config, locale);
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static String getVersionName(Context context)
	{
		String version = "";
		try
		{
			// Both a failed lookup and a null versionName yield "", so callers such as
			// detectBuildType can call string methods without a null check.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception ex)
		{
		}
		return version == null ? "" : version;
	}

	public static int getVersionCode(Context context)
	{
		int code = 0;
		try
		{
			// Falls back to 0 when the package lookup fails.
			code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return code;
	}

	public static String getDensityQualifier(Context context)
	{
		// Combines the screen bucket with the layout size from getLayoutSize, so both must use the
		// same 0..5 scale that getDensityName maps.
		int device = getDensityBucket(context);
		int layout = getLayoutSize(context);
		boolean isWifi = isWifiConnected(context);
		// Off Wi-Fi the smaller of the two values wins, on Wi-Fi the larger; e.g. bucket 3 with
		// layout 2 gives "hdpi" off Wi-Fi and "xhdpi" on Wi-Fi.
		if (!isWifi)
		{
			device = (device >= layout) ? layout : device;
			return getDensityName(device);
		}
		else
		{
			device = (device <= layout) ? layout : device;
		}
		return getDensityName(device);
	}

	public static String getDensityName(int bucket)
	{
		switch (bucket)
		{
			case 0:
				return "ldpi";
			case 1:
				return "mdpi";
			case 2:
				return "hdpi";
			case 3:
				return "xhdpi";
			case 4:
				return "xxhdpi";
			case 5:
				return "xxxhdpi";
			default:
				// Values outside 0..5 are not rejected; they come back as a readable "unknown: n"
				// string.
				return "unknown: " + bucket;
		}
	}

	public static int getLayoutSize(Context context)
	{
		// Stays 0 when the layout string matches none of the names below or the resource cannot be
		// read; the 600dp variants share 4 with xlarge.
		int size = 0;
		try
		{
			String layoutString = context.getResources().getString(R.string.babe_layout);
			if (layoutString.equalsIgnoreCase("Small"))
			{
				size = 1;
			}
			else if (layoutString.equalsIgnoreCase("Default") || layoutString.equalsIgnoreCase("Normal"))
			{
				size = 2;
			}
			else if (layoutString.equalsIgnoreCase("large-land") || layoutString.equalsIgnoreCase("large-port"))
			{
				size = 3;
			}
			else if (layoutString.equalsIgnoreCase("xlarge-land") || layoutString.equalsIgnoreCase("xlarge-port"))
			{
				size = 4;
			}
			else if (layoutString.equalsIgnoreCase("600dp-land") || layoutString.equalsIgnoreCase("600dp-port"))
			{
				size = 4;
			}
			else if (layoutString.equalsIgnoreCase("720dp-land") || layoutString.equalsIgnoreCase("720dp-port"))
			{
				size = 5;
			}
		}
		catch (Exception ex)
		{
		}
		return size;
	}

	public static int getDensityBucket(Context context)
	{
		// Defaults to 2 (hdpi) when the density factor matches none of the listed values or
		// reading the metrics fails.
		int density_bucket = 2;
		try
		{
			DisplayMetrics display = context.getResources().getDisplayMetrics();
			float density = display.density;
			// Converts pixels to dp by dividing by the density factor; e.g. 1080x1920 px at
			// density 3.0 is 360x640 dp, smallest side 360.
			float screenWidth = display.widthPixels / density;
			float screenHeight = display.heightPixels / density;
			float smallestScreen = (screenWidth < screenHeight ? screenWidth : screenHeight);
			AppLogger.log("AppUtils", "smallest dp:" + smallestScreen);
			// Screens whose smaller side is at least 600 dp get a bucket from their size alone,
			// ignoring the density factor; 720 dp or more gives 4, 600 to 719 gives 3.
			if (smallestScreen >= 720)
			{
				density_bucket = 4;
			}
			else if (smallestScreen >= 600)
			{
				density_bucket = 3;
			}
			else
			{
				// density is the scale factor relative to mdpi
				if (density == 0.75)
				{
					density_bucket = 0;
				}
				else if (density == 1.0)
				{
					density_bucket = 1;
				}
				else if (density == 1.5)
				{
					density_bucket = 2;
				}
				else if (density == 2.0)
				{
					density_bucket = 3;
				}
				else if (density == 3.0)
				{
					density_bucket = 4;
				}
				else if (density == 4.0)
				{
					density_bucket = 5;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return density_bucket;
	}

	public static boolean isTablet()
	{
		return tablet;
	}

	public static void initTablet(Context context)
	{
		try
		{
			// Reads the boolean resource once and caches it; a missing resource leaves the flag
			// false.
			tablet = context.getResources().getBoolean(R.bool.is_tablet);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			tablet = false;
		}
	}

	public static boolean isLandscape(Context context)
	{
		// Unlike isTablet this reads the resource on every call, so it follows the current
		// configuration.
		return context.getResources().getBoolean(R.bool.is_landscape);
	}

	public static int getSmallestScreenWidth(Context context)
	{
		int width = getScreenWidth(context);
		int height = getScreenHeight(context);
		// Returns pixels from the default display, not dp as in getDensityBucket.
		return (width <= height) ? width : height;
	}

	public static int getScreenWidth(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static void saveToFile(Context context, String filename, String jsonString)
	{
		try
		{
			AppLogger.log("AppUtils", String.format("saveToFile : %s", filename));

			// MODE_PRIVATE replaces any existing file of that name in the app's files directory;
			// the text is encoded with the platform default charset.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			byte[] bytes = jsonString.getBytes();
			fos.write(bytes);
			fos.flush();
			fos.close();

			// delete the old one
			File oldFile = new File(context.getFilesDir(), filename.split("_")[0]);
			oldFile.delete();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static String readFromFile(Context context, String filename)
	{
		// Any exception or OutOfMemoryError while reading yields "", as does a missing file, so
		// callers cannot tell empty content from a failure.
		String jsonResults = "";
		try
		{
			AppLogger.log("AppUtils", String.format("readFromFile : %s", filename));

			FileInputStream inputStream = context.openFileInput(filename);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			// Reads in 1024-char chunks until read returns -1, appending only the count actually
			// read so stale buffer chars are never added.
			char[] inputBuffer = new char[1024];
			while (true)
			{
				int read = bufferedReader.read(inputBuffer);
				if (read == -1)
				{
					break;
				}
				jsonResults += new String(inputBuffer, 0, read);
			}

		}
		catch (OutOfMemoryError | Exception e)
		{
			e.printStackTrace();
			jsonResults = "";
		}
		return jsonResults;
	}

	public static void hideKeyboard(IBinder windowToken, Context context)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flags 0 means no extra hide conditions; the token must belong to a window that currently
		// holds the keyboard.
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static void showKeyboard(View v, Context context)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	public static String getDeviceId(Context context)
	{
		String id = AppUtils.getAndroidId(context);
		// Only a null ANDROID_ID triggers the fallback, and the fallback itself can return null.
		if (id == null)
		{
			id = buildFallbackId();
		}
		return id;
	}

	private static String getAndroidId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static String buildFallbackId()
	{
		int abi_length;
		// API 21 replaced CPU_ABI with the SUPPORTED_ABIS array, so the ABI part uses the array
		// size there and the string length before.
		if (android.os.Build.VERSION.SDK_INT >= 21)
		{
			abi_length = Build.SUPPORTED_ABIS.length;
		}
		else
		{
			abi_length = Build.CPU_ABI.length();
		}
		// "35" plus seven digits, each a field length mod 10; e.g. a 12-character BOARD
		// contributes the digit 2.
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (abi_length % 10) + (Build.DEVICE.length() % 10)
				     + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

		String serial = null;
		try
		{
			// The serial is read by reflection; any failure, including a null field value, makes
			// the method return null.
			serial = Build.class.getField("SERIAL").get(null).toString();
			// Both halves come from String.hashCode, so the UUID string without hyphens is always
			// 32 hex characters.
			return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString().replace("-", "");
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	public static String getInviteUrl()
	{
		return String.format("%s", "https://portal.example/invite");
	}

	public static String getHeaderImageUrl()
	{
		return "http://media.example/images/app-header.jpg";
	}

	public static String getCountryCode(Context context)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Check the SIM country
			String simCountry = tm.getSimCountryIso();
			// Only a two-letter ISO code is accepted, lowercased with Locale.US so locale-specific
			// case rules cannot alter the letters.
			if (simCountry != null && simCountry.length() == 2)
			{
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			{ // not a CDMA phone
				// Check the network country
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2)
				{
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
		// Requires the active network to be both connected and available; no active network gives
		// false.
		if (nInfo != null && nInfo.isConnected() && nInfo.isAvailable())
		{
			return true;
		}

		return false;
	}

	public static String md5(String s)
	{
		String result = "";
		try
		{
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			// Hashes the platform default-charset bytes, so non-ASCII input can hash differently
			// across devices.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest)
			{
				// Masking with 0xFF turns the signed byte into 0..255, and the loop pads single
				// digits; e.g. byte 0x0A becomes "0a", so the result is always 32 characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			result = hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// Stays "" only if the MD5 algorithm is unavailable.
		return result;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentDateTime()
	{
		final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";
		// Uses the default locale and time zone; the pattern gives day-month-year and a 24-hour
		// clock.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		Date date = new Date();
		return sdf.format(date);
	}

	public static Long getCurrentTimeMillis()
	{
		return new Date().getTime();
	}

	/**
	 * Returns how long ago a timestamp occurred
	 * 
	 * @param date
	 *            Time since Epoch in msec
	 * @return human-readable, localized time ago string
	 */
	public static String getTimeAgo(Context context, long date)
	{
		String ago = "";
		long now = new Date().getTime();
		// Integer division truncates before Math.round sees the value, so 1999 ms counts as 1
		// second; the later divisions truncate the same way, e.g. 119 s gives 1 minute.
		long diff = Math.round((now - date) / 1000);

		// A timestamp in the future is shown as 0 seconds ago rather than a negative number.
		if (diff < 0)
		{
			ago = Long.toString(0) + " " + context.getResources().getString(R.string.time_sec) + " " + context.getResources().getString(R.string.time_ago);
		}
		else if (diff < 60)
		{
			ago = Long.toString(diff) + " " + ((diff > 1) ? context.getResources().getString(R.string.time_secs) : context.getResources().getString(R.string.time_sec)) + " "
			      + context.getResources().getString(R.string.time_ago);

		}
		else if (diff >= 60 && diff < (60 * 60))
		{
			diff = Math.round(diff / 60);
			ago = Long.toString(diff) + " " + ((diff > 1) ? context.getResources().getString(R.string.time_mins) : context.getResources().getString(R.string.time_min)) + " "
			      + context.getResources().getString(R.string.time_ago);
		}
		else if (diff >= (60 * 60) && diff < (60 * 60 * 24))
		{
			// Example: 5400 s is in the hour range, 5400 / 3600 truncates to 1, so the singular
			// hour string is used.
			diff = Math.round(diff / (60 * 60));
			ago = Long.toString(diff) + " " + ((diff > 1) ? context.getResources().getString(R.string.time_hours) : context.getResources().getString(R.string.time_hour)) + " "
			      + context.getResources().getString(R.string.time_ago);
		}
		else if (diff >= (60 * 60 * 24) && diff < (60 * 60 * 24 * 7))
		{
			// Example: 200000 s is at least 86400 and below 604800, giving 2 with the plural day
			// string.
			diff = Math.round(diff / (60 * 60 * 24));
			ago = Long.toString(diff) + " " + ((diff > 1) ? context.getResources().getString(R.string.time_days) : context.getResources().getString(R.string.time_day)) + " "
			      + context.getResources().getString(R.string.time_ago);
		}
		else
		{
			// Everything from 604800 s (one week) up is shown in whole weeks, with no month or
			// year unit.
			diff = Math.round(diff / (60 * 60 * 24 * 7));
			ago = Long.toString(diff) + " " + ((diff > 1) ? context.getResources().getString(R.string.time_weeks) : context.getResources().getString(R.string.time_week)) + " "
			      + context.getResources().getString(R.string.time_ago);
		}
		return ago;
	}

	public static String getSecret()
	{
		return "SECRET_PLACEHOLDER";
	}

	public static boolean isConnectedViaWifi(Context context, boolean checkWifi)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
		if (nInfo != null && nInfo.isConnected() && nInfo.isAvailable())
		{
			// we have connectivity
			if (!checkWifi)
			{
				return true;
			}

			if (nInfo.getTypeName().equalsIgnoreCase("WIFI"))
			{
				return true;
			}

			return false;
		}

		return false;
	}

	public static boolean isFacebookInstalled(Context context)
	{
		boolean installed;
		PackageManager pm = context.getPackageManager();
		try
		{
			// Only the package lookup matters; GET_ACTIVITIES adds data that is not used here.
			pm.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

	public static boolean isWifiConnected(Context context)
	{
		boolean result = false;
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// From API 23 every known network is scanned; earlier versions query the Wi-Fi network
			// info directly.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			{
				Network[] networks = connectivityManager.getAllNetworks();
				for (Network network : networks)
				{
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
					// A network with null info ends the scan at once with false, even if a later
					// network is connected Wi-Fi.
					if (networkInfo == null)
					{
						return false;
					}
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
					{
						// Only the CONNECTED state counts; CONNECTING or SUSPENDED Wi-Fi yields
						// false.
						if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
						{
							AppLogger.log("AppUtils", "isWifiConnected: true");
							return true;
						}
					}
				}
				AppLogger.log("AppUtils", "isWifiConnected: false");
				result = false;
			}
			else
			{
				NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Any exception or OutOfMemoryError in this block leaves result false.
				result = netInfo.isConnected();
			}
		}
		catch (Exception | OutOfMemoryError ex)
		{
		}
		return result;
	}

	public static boolean isValidHexColor(String hexcolor)
	{
		// Accepts # followed by exactly 3 or 6 hex digits; "#fff" and "#A1B2C3" match, while
		// "#ffff" and "fff" do not.
		Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");
		Matcher matcher = pattern.matcher(hexcolor);
		return matcher.matches();
	}

	public static Dialog showReviewDialog(final Context context, final StarsView.StarListener starListener, final View.OnClickListener laterListener, final View.OnClickListener noListener)
	{
		Dialog dialog = null;
		// When the activity is gone no dialog is built and null is returned, so callers must
		// handle null.
		if (PopupHelper.isActivityAlive(context))
		{
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_review_dialog);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.dimAmount = 0.5f;
			lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			dialog.getWindow().setAttributes(lp);
			final StarsView stars = (StarsView) dialog.findViewById(R.id.starsView);
			final JTextView response = (JTextView) dialog.findViewById(R.id.txtResponse);
			final JButton submit = (JButton) dialog.findViewById(R.id.popUpButtonSubmit);
			final JButton laterButton = (JButton) dialog.findViewById(R.id.popUpButtonLater);
			final JButton noButton = (JButton) dialog.findViewById(R.id.popUpButtonNo);
			// Submit stays hidden until a star is chosen, so it cannot deliver an unselected
			// rating.
			submit.setVisibility(View.GONE);
			submit.toUpperCaseText();
			laterButton.toUpperCaseText();
			noButton.toUpperCaseText();

			// set No for non first time
			noButton.setVisibility(Managers.getPrefManager().getReviewIndex().getCount() > 1 ? View.VISIBLE : View.GONE);

			stars.setStarListener(new StarsView.StarListener()
			{
				@Override
				public void onStarSelected(int star)
				{
					submit.setVisibility(View.VISIBLE);
					// Ratings below 4 get one response text and 4 or more the other; the text only
					// changes, nothing is sent until Submit.
					if (star < 4)
					{
						response.setText(R.string.babe_dialog_ask_review_kurang_suka);
					}
					else
					{
						response.setText(R.string.babe_dialog_ask_review_suka_banget);
					}
				}
			});
			submit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Passes the star currently selected to the caller's listener; this code does
					// not dismiss the dialog.
					starListener.onStarSelected(stars.getSelectedStar());
				}
			});
			laterButton.setOnClickListener(laterListener);
			// The dialog is stored as the button tag so the caller's listener can reach it through
			// view.getTag(), e.g. to dismiss it; the No button gets the same.
			laterButton.setTag(dialog);
			noButton.setOnClickListener(noListener);
			noButton.setTag(dialog);
			// Touching outside does not close it; the buttons and their listeners are the way out.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		return dialog;
	}

	public static void openPlayStore(final Context context)
	{
		try
		{
			// First tries the http store URL restricted to the store app package.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setPackage("com.android.vending");
			context.startActivity(intent);
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
			try
			{
				// Second attempt uses the market scheme, still restricted to the store app.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setPackage("com.android.vending");
				context.startActivity(intent);
			}
			catch (android.content.ActivityNotFoundException anfe2)
			{
				// Last attempt has no package, so any app that can view the http URL may open it;
				// if that also fails the exception reaches the caller.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				context.startActivity(intent);
			}
		}
	}

	public static int getMemoryCacheSize(Context context)
	{
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final int memoryClass = activityManager.getMemoryClass();
		// memoryClass is in megabytes; e.g. 64 gives 67108864 bytes, a quarter of which is
		// 16777216.
		return Math.round((memoryClass * 1024 * 1024) / 4);
	}

	public static int getSmallMemoryCacheSize(Context context)
	{
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final int memoryClass = activityManager.getMemoryClass();
		// A twelfth of the per-app memory class; e.g. 64 MB gives 5592405 bytes after integer
		// division.
		return Math.round((memoryClass * 1024 * 1024) / 12);
	}

	public static void showUpdateDialog(final Context context)
	{
		try
		{
			int latestVersionCode = Managers.getArticleManager().getLatestVersionCode();
			int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// The dialog appears only when the article manager reports a newer version code than
			// the installed one.
			if (latestVersionCode > currentVersionCode)
			{

				// The check time is recorded before the dialog is built, so it is stored even if
				// showing fails later.
				Managers.getPrefManager().setAppVersionCheckTime(System.currentTimeMillis());
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_dialog);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				((JTextView) dialog.findViewById(R.id.txtDialogTitle)).setText(context.getString(R.string.action_update));

				((JTextView) dialog.findViewById(R.id.text)).setText(context.getString(R.string.babe_dialog_update_version));

				((JButton) dialog.findViewById(R.id.popUpButtonOK)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
						final Intent intent = new Intent(Intent.ACTION_VIEW);
						// The market scheme intent has no fallback here; only a failed package
						// lookup is caught by this method.
						intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
						context.startActivity(intent);
					}
				});
				((JButton) dialog.findViewById(R.id.popUpButtonCancel)).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

	}

	private static void detectBuildType(Context context)
	{
		// Detection runs only while the cached value is 0, so the first non-null context decides
		// for the rest of the process; a null context leaves it at 0 and both queries below return
		// false.
		if (buildType == 0 && context != null)
		{
			// Case-insensitive check, and RC is tested before DEV; e.g. "2.1.0-rc1" gives 3.
			if (getVersionName(context).toUpperCase().contains("RC"))
			{
				buildType = 3;
			}
			else if (getVersionName(context).toUpperCase().contains("DEV"))
			{
				buildType = 2;
			}
			else
			{
				buildType = 1;
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public static boolean isPreReleaseBuild(Context context)
	{
		detectBuildType(context);
		// True for both DEV and RC builds.
		switch (buildType)
		{
			case 2:
			case 3:
				return true;
			default:
				return false;
		}
	}

	public static boolean isReleaseCandidate(Context context)
	{
		detectBuildType(context);
		switch (buildType)
		{
			case 3:
				return true;
			default:
				return false;
		}
	}

	public static String toTitleCase(String str)
	{
		// Lowercases everything first, so only the first letter of each word ends up capitalized.
		str = str.toLowerCase();
		StringBuilder builder = new StringBuilder();
		if (str.trim().equals(""))
		{
			return "";
		}
		// Splits on single spaces, so double spaces yield empty words, each adding a space; e.g.
		// "hello  WORLD" becomes "Hello  World" after the final trim removes the trailing space.
		String[] words = str.split(" ");
		for (String word : words)
		{
			char[] array = word.trim().toCharArray();
			String newWord = "";
			if (array.length > 0)
			{
				array[0] = Character.toUpperCase(array[0]);
				newWord = new String(array);
				builder.append(newWord).append(" ");
			}
			else
			{
				builder.append(" ");
			}
		}
		return builder.toString().trim();
	}

	public static Bitmap cropToSquare(Context context, Bitmap srcBmp)
	{
		Bitmap dstBmp = null;
		try
		{
			// The target side is the larger of the platform notification large-icon height and
			// width, in pixels.
			int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
			if (size < context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width))
			{
				size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
			}
			if (srcBmp.getWidth() != srcBmp.getHeight())
			{

				// Wide images keep a centered square of the height's size; e.g. 400x300 starts at
				// x = 200 - 150 = 50 and keeps 300x300.
				if (srcBmp.getWidth() >= srcBmp.getHeight())
				{

					dstBmp = Bitmap.createBitmap(srcBmp, srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2, 0, srcBmp.getHeight(), srcBmp.getHeight());

				}
				else
				{

					// Tall images keep the top square, starting at y = 0.
					dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getWidth());
				}
			}
			else
			{
				dstBmp = srcBmp;
			}
			if (dstBmp.getWidth() != size)
			{
				// Scales only when the square side differs from the target; false disables
				// filtering. Any exception or OutOfMemoryError returns null.
				dstBmp = Bitmap.createScaledBitmap(dstBmp, size, size, false);
			}
		}
		catch (Exception | OutOfMemoryError ex)
		{
			dstBmp = null;
		}
		return dstBmp;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Downsampling starts only when either side exceeds the request; otherwise the sample size
		// stays 1.
		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				// Doubles while both halved sides stay above the request; e.g. 2000x1500 asked for
				// 500x375 stops at 2 because 1000 / 2 = 500 is not greater than 500.
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * A first pass reads only the image bounds, from which the sample size is computed.
	 */
	public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight)
	{

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
		// outHeight, which calculateInSampleSize reads.
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public enum Edition
	{
		KOriginal(0), KInternational(1), KMalaysia(2);

		private final int code;

		private Edition(int code)
		{
			this.code = code;
		}

		@Override
		public String toString()
		{
			// Maps the numeric code, not the constant name, to a display string.
			switch (code)
			{
				default:
					return "unknown";
				case 0:
					return "Original";
				case 1:
					return "International";
				case 2:
					return "Malaysia";
			}
		}
	}

	public static boolean checkAndRequestPermission(Activity context, String permission)
	{
		try
		{
			// Returns the state at call time; when not granted a request is started, and its
			// result arrives later through the activity's permission callback with request code
			// 100.
			boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
			if (!granted)
			{
				// Both branches send the same request, so showing a rationale is left to the
				// caller.
				if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission))
				{
					ActivityCompat.requestPermissions(context, new String[] { permission }, 100);
				}
				else
				{
					ActivityCompat.requestPermissions(context, new String[] { permission }, 100);
				}
			}
			return granted;
		}
		catch (Exception e)
		{
			// Any exception is reported as not granted.
			return false;
		}
	}

	private static int getMemoryClass2(final Context context)
	{
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getMemoryClass();
	}

	public static boolean isLargeHeap(final Context context)
	{
		// True with a memory class of 64 MB or more, or when the cached tablet flag is set.
		return AppUtils.getMemoryClass2(context) >= 64 || isTablet();
	}

	public static void syncUserProperties(Context context)
	{
		AppSettings prefs = Managers.getPrefManager();
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("User ID", prefs.getUserId());
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Name", prefs.getName());
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Gender", prefs.getGender());
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Age Range", prefs.getAgeRange());
		String email = "";

		// Email is sent only while a token exists: the primary email when non-empty, else the
		// Google+ email; without a token an empty string is sent.
		if (prefs.hasToken())
		{
			email = (!prefs.getEmail().equals("")) ? prefs.getEmail() : prefs.getGplusEmail();
			// The login label is inferred only from whether the primary email is empty.
			AppLogger.log("AppUtils", "Login With: " + ((!prefs.getEmail().equals("")) ? "Facebook" : "Gmail"));
		}

		// Each attribute is sent through the push library's helper instance for this context; the
		// logs below repeat the same values.
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Email", email);
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Regional News Selected", prefs.getLocalCityName());
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Notification Status", prefs.isNotifBreakingNews() ? "On" : "Off");
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Audience Cluster ID", prefs.getAudienceClusterId());
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Edition", LocalePrefs.getLocaleId(context));
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Logged in with Facebook", prefs.hasFbId() ? "true" : "false");
		com.moe.pushlibrary.MoEHelper.getInstance(context).setUserAttribute("Count of article read", prefs.getArticleReadCounter());

		AppLogger.log("AppUtils", "User ID: " + prefs.getUserId());
		AppLogger.log("AppUtils", "Name: " + prefs.getName());
		AppLogger.log("AppUtils", "Gender: " + prefs.getGender());
		AppLogger.log("AppUtils", "Age Range: " + prefs.getAgeRange());
		AppLogger.log("AppUtils", "Email: " + email);
		AppLogger.log("AppUtils", "Regional News Selected: " + prefs.getLocalCityName());
		AppLogger.log("AppUtils", "Notification Status: " + (prefs.isNotifBreakingNews() ? "On" : "Off"));
		AppLogger.log("AppUtils", "Audience Cluster ID: " + prefs.getAudienceClusterId());
		AppLogger.log("AppUtils", "Edition: " + LocalePrefs.getLocaleId(context));
		AppLogger.log("AppUtils", "Logged in with Facebook: " + (prefs.hasFbId() ? "true" : "false"));
		AppLogger.log("AppUtils", "Count of article read: " + prefs.getArticleReadCounter());
	}

	public static String extractYoutubeId(String url)
	{
		// The lookbehind matches the text right after one of four URL markers and takes characters
		// up to #, & or ?; e.g. "watch?v=abc123&t=10" yields "abc123".
		final String regex = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/)[^#\\&\\?]*";
		final Pattern compiledPattern = Pattern.compile(regex);
		final Matcher matcher = compiledPattern.matcher(url);
		if (matcher.find())
		{
			String result = matcher.group();
			// A blank match or no match returns null, never an empty string.
			if (result != null && !result.trim().equals(""))
			{
				return result.trim();
			}
		}

		return null;
	}

	public static boolean isPackageInstalled(Context context, String packagename)
	{
		boolean installed;
		PackageManager pm = context.getPackageManager();
		try
		{
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

	public static List<JContentItem> toContentItems(List<JNewsContent> newsList)
	{
		List<JContentItem> contentItems = new ArrayList<>();
		// Copies into a new list typed as the supertype; the items themselves are not copied.
		for (JContentItem newsContent : newsList)
		{
			contentItems.add(newsContent);
		}
		return contentItems;
	}

	public static List<JNewsContent> toNewsContents(List<JContentItem> contentItems)
	{
		List<JNewsContent> newsList = new ArrayList<>();
		for (JContentItem contentItem : contentItems)
		{
			// Keeps only content types 0 to 3 and casts them; items of other types are dropped, so
			// the result can be shorter than the input.
			if (contentItem.getContentType() == 0 || contentItem.getContentType() == 2 || contentItem.getContentType() == 3 || contentItem.getContentType() == 1)
				newsList.add((JNewsContent) contentItem);
		}
		return newsList;
	}

	public static void setPagerListener(ArticlePagerDetailActivity.PagerListener pagerListener)
	{
		// Overwrites any listener not yet consumed.
		AppUtils.pagerListener = pagerListener;
	}

	public static ArticlePagerDetailActivity.PagerListener consumePagerListener()
	{
		ArticlePagerDetailActivity.PagerListener pagerListener = AppUtils.pagerListener;
		// Clearing the slot means a second call returns null.
		AppUtils.pagerListener = null;
		return pagerListener;
	}

	public static String getAdvertisingId(final Context context)
	{
		// On the first call, or after a failed lookup, a background lookup starts and "" is
		// returned at once; later calls return the stored id.
		if (advertisingId == null || advertisingId.isEmpty())
		{
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
			{

				@Override
				protected String doInBackground(Void... params)
				{
					// Runs off the main thread because the advertising id lookup blocks.
					return fetchAdvertisingId(params);
				}

				@Override
				protected void onPostExecute(String result)
				{
					// onPostExecute runs on the main thread, so the static field is written there;
					// a failed lookup stores null, which makes the next call retry.
					storeAdvertisingId(result);
				}

				protected String fetchAdvertisingId(Void... params)
				{
					AdvertisingIdClient.Info idInfo = null;
					String id = null;
					try
					{
						idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
					}
					catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | SecurityException e)
					{

					}
					try
					{
						id = idInfo.getId();
					}
					catch (NullPointerException e)
					{

					}
					return id;
				}

				protected void storeAdvertisingId(String value)
				{
					advertisingId = value;
				}
			};
			// AsyncTask.execute must be called from the main thread, so getAdvertisingId must be
			// called there when the id is not cached.
			task.execute();
			return "";
		}
		return advertisingId;
	}

    public static Spanned toSpanned(String str) {
        // Parses without image loading or custom tag handling.
        return AppUtils.parseHtml(str, null, null);
    }

	public static Spanned parseHtml(String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler)
	{
		// From API 24 the flags overload is used with the legacy mode, while older versions use
		// the overload without flags.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler) :
				Html.fromHtml(source, imageGetter, tagHandler);
	}

	public static void setConfigurationLocale(Configuration config, Locale locale)
	{
		// From API 24 setLocale is used; older versions assign the public locale field directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			config.setLocale(locale);
		}
		else
		{
			config.locale = locale;
		}
	}
}
