/*
 * Reports to the App Indexing API that an article is being viewed. createGoogleApiClient builds a
 * client with the AppIndex API, and startAppIndexing connects it and starts a view action.
 * endAppIndexing ends that action and disconnects. Both methods build the action from the same
 * title and article path, so callers should pass identical values to the start and end calls.
 */
package id.co.quavinia.util;

import android.content.Context;
import android.net.Uri;

public class AppIndexingHelper {

    public static com.google.android.gms.common.api.GoogleApiClient createGoogleApiClient(final Context context) {
        com.google.android.gms.common.api.GoogleApiClient googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                .addApi(com.google.android.gms.appindexing.AppIndex.API)
                .build();

        return googleApiClient;
    }

    /**
     * Acts only when the client is neither connected nor connecting, so a second call during an
     * open session does nothing. The action is started right after connect is requested, without
     * waiting for the connection to finish.
     */
    public static void startAppIndexing(com.google.android.gms.common.api.GoogleApiClient googleApiClient, String title, String articleUri) {
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();

            // The web URL is the portal base followed by articleUri. The app URI is the app
            // deep-link prefix plus the same portal host and path, so each article maps to one web
            // page and one in-app link.
            Uri webUrl = Uri.parse("http://portal.example/" + articleUri);
            Uri appUri = Uri.parse("android-app://reader.app.example/" +
                    "http/portal.example/" + articleUri);

            AppLogger.log("AppIndexing", "title: " + title);
            AppLogger.log("AppIndexing", "webUrl: " + webUrl.toString());
            AppLogger.log("AppIndexing", "appUri: " + appUri.toString());

            com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                    "http://schema.org/ViewAction",
                    title,
                    webUrl,
                    appUri
            );

            com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(googleApiClient, viewAction);
        }
    }

    public static void endAppIndexing(com.google.android.gms.common.api.GoogleApiClient googleApiClient, String title, String articleUri) {
        // Skipped when the client is idle, so calling this without an earlier start does nothing.
        if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
            com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                    "http://schema.org/ViewAction",
                    title,
                    Uri.parse("http://portal.example/" + articleUri),
                    Uri.parse("android-app://reader.app.example/" +
                            "http/portal.example/" + articleUri)
            );

            com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(googleApiClient, viewAction);
            googleApiClient.disconnect();
        }
    }
}
