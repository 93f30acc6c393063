// Stand-in for App Indexing's AppIndex (play-services-appindexing, not served): its API never
// connects (SERVICE_MISSING), and view starts/ends are written to the Android log, nothing indexed.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.UnavailableApi;

public final class AppIndex {

    public static final Api<Api.ApiOptions.NoOptions> API = UnavailableApi.create("AppIndex.API");

    public static final IndexApi AppIndexApi = new IndexApi();

    public static final class IndexApi {
        /**
         * Returns nothing, where the real call returns a PendingResult of a Status.
         */
        public void start(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "start: " + action);
        }

        public void end(GoogleApiClient client, Action action) {
            Log.i("AppIndex", "end: " + action);
        }
    }
}
