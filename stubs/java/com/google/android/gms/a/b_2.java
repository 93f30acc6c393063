// Stand-in for App Indexing's AppIndex (play-services-appindexing, not served): its API never
// connects (SERVICE_MISSING), and view starts/ends are written to the Android log, nothing indexed.
package com.google.android.gms.a;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.UnavailableApi;

public final class b_2 {

    /** AppIndex.API */
    public static final Api<Api.ApiOptions.NoOptions> a = UnavailableApi.create("AppIndex.API");

    /** AppIndex.AppIndexApi */
    public static final IndexApi c = new IndexApi();

    public static final class IndexApi {
        /** start(client, action) */
        public void a(GoogleApiClient client, a_2 action) {
            Log.i("AppIndex", "start: " + action);
        }

        /** end(client, action) */
        public void b(GoogleApiClient client, a_2 action) {
            Log.i("AppIndex", "end: " + action);
        }
    }
}
