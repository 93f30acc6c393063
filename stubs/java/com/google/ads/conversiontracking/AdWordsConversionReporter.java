// Stand-in for the AdWords conversion tracking SDK (not served): conversions are written to the
// Android log, nothing is sent.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean repeatable) {
        Log.i("AdWordsConversion", "conversion " + conversionId + "/" + label + " value " + value
                + " repeatable " + repeatable);
    }
}
