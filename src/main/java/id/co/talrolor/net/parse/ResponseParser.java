/*
 * Turns a JSON reply into a CountriesResponse using Gson.
 */
package id.co.talrolor.net.parse;

import android.util.Log;

import com.google.gson.Gson;

import id.co.talrolor.net.parse.dto.CountriesResponse;

public final class ResponseParser {

    /**
     * Returns null for null or empty input and for any exception Gson throws, so callers must
     * check for null. A new Gson is made on each call.
     */
    public static CountriesResponse parse(String src) {
        if(src == null) return null;
        if(src.length() == 0) return null;

        Gson gson = new Gson();
        CountriesResponse response = null;

        try {
            response = gson.fromJson(src, CountriesResponse.class);
        } catch(Exception ex) {
            Log.d("HttpResponseParser", "exception occurs because of: " + ex.getMessage());
            return null;
        }
        return response;
    }
}
