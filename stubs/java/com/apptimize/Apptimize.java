// Stand-in for the Apptimize A/B testing SDK (not served): setup is written to the Android log and
// no experiment runs, so every ApptimizeVar answers its default.
package com.apptimize;

import android.content.Context;
import android.util.Log;

public class Apptimize {

    public static void setup(Context context, String appKey) {
        Log.i("Apptimize", "setup: " + appKey);
    }
}
