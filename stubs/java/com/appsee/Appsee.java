// Stand-in for the Appsee session analytics SDK (not served): screens are written to the Android log.
package com.appsee;

import android.util.Log;

public class Appsee {

    public static void startScreen(String screenName) {
        Log.i("Appsee", "screen: " + screenName);
    }
}
