/*
 * Reads device and package metadata through Android's Build, Settings and PackageManager APIs.
 * Package name and version code are cached in static fields on first successful lookup, so later
 * calls ignore the Context passed in.
 */
package id.co.a.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of device-specific static methods used for gathering metadata.
 */
public final class DeviceInfo {

	private static String cachedPackageName = null;
	private static int cachedVersionCode = -1;
	
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * @return The SDK version of the underlying system version.
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	
	public static String getPackageName(Context context) {
		if( cachedPackageName == null ) {
			cachedPackageName = context.getPackageName();
		}
		return cachedPackageName;
	}

	/**
	 * -1 means not yet known, so a failed lookup stays at -1 and the next call asks the package
	 * manager again.
	 */
	public static int getVersionCode(Context context) {
		if( cachedVersionCode == -1 ) {
			try {
				final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if( pi != null ) {
					cachedVersionCode = pi.versionCode;
				} 
			} catch (PackageManager.NameNotFoundException e) {
				cachedVersionCode = -1;
			}
		}
		return cachedVersionCode;
	}

	public static List<String> getSignatureHashes(Context context) {
		List<String> hashes = null;
		try {
			// GET_SIGNATURES requests the signing certificates; any failure, such as a missing
			// package or digest algorithm, makes the method return null rather than a partial
			// list.
			final Signature[] signatures = context.getPackageManager().getPackageInfo(getPackageName(context), PackageManager.GET_SIGNATURES).signatures;
			hashes = new ArrayList<String>(signatures.length);
			for( Signature s : signatures ) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(s.toByteArray());
				// Each signature gets a fresh digest instance, and Base64.DEFAULT output ends with
				// a line break.
				hashes.add( Base64.encodeToString( md.digest(), Base64.DEFAULT ));
			}
		} catch (Exception e) {
			hashes = null;
		}

		return hashes;
	}
}
