/*
 * Loads font Typeface objects from the app's "fonts/" asset folder and caches them, behind a
 * single lazily created instance. It also returns the font file names kept in string resources,
 * which callers pass to loadTypeface.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

import technology.mainspring.babenews.R;

public class FontManager {

	/**
	 * Keyed by the file name relative to the fonts folder.
	 */
	private final HashMap<String, Typeface> typefaceCache;
	private final Context context;

    private static FontManager instance;

    private FontManager(Context context) {
        typefaceCache = new HashMap<>();
        // Keeps the application context, so the shared instance never holds on to an activity.
        this.context  = context.getApplicationContext();
    }

    public static String getNormalFontName(Context context) {
        return  context.getString(R.string.font_normal);
    }

    public static String getBoldFontName(Context context) {
        return  context.getString(R.string.font_bold);
    }

    public static String getUltraBoldFontName(Context context) {
        return  context.getString(R.string.font_ultra_bold);
    }

    /**
     * Created on the first call; later calls return the same instance and ignore their context
     * argument.
     */
    public static FontManager getInstance(Context context) {
        return ( instance ==  null ) ?
            instance  = new FontManager(context) :
            instance;
    }

	public Typeface loadTypeface(String path) {
		Typeface typeface = typefaceCache.get(path);
		// A failed load is not cached, so the next call tries again; the caller gets null and must
		// handle it.
		if (typeface == null) {
			try {
                typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/" + path);
				typefaceCache.put(path, typeface);
			} catch (Exception e) {
                typeface = null;
				Log.e("FontFactory", "Could not get typeface: "+e.getMessage()+" with name: "+path);
			}
		}
		return typeface;
	}
}
