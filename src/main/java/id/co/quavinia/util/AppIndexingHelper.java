package id.co.quavinia.util;

import android.content.Context;
import android.net.Uri;

public class AppIndexingHelper {

    public static com.google.android.gms.common.api.c_2 createGoogleApiClient(final Context context) {
        com.google.android.gms.common.api.c_2 googleApiClient = new com.google.android.gms.common.api.c_2.a_2(context)
                .a(com.google.android.gms.a.b_2.a)
                .b();

        return googleApiClient;
    }

    public static void startAppIndexing(com.google.android.gms.common.api.c_2 googleApiClient, String title, String articleUri) {
        // Connects and records a view only when the client is neither connected nor connecting.
        if (!googleApiClient.i() && !googleApiClient.j()) {
            googleApiClient.e();

            Uri webUrl = Uri.parse("http://portal.example/" + articleUri);
            Uri appUri = Uri.parse("android-app://reader.app.example/" +
                    "http/portal.example/" + articleUri);

            AppLogger.log("AppIndexing", "title: " + title);
            AppLogger.log("AppIndexing", "webUrl: " + webUrl.toString());
            AppLogger.log("AppIndexing", "appUri: " + appUri.toString());

            com.google.android.gms.a.a_2 viewAction = com.google.android.gms.a.a_2.a(
                    "http://schema.org/ViewAction",
                    title,
                    webUrl,
                    appUri
            );

            com.google.android.gms.a.b_2.c.a(googleApiClient, viewAction);
        }
    }

    public static void endAppIndexing(com.google.android.gms.common.api.c_2 googleApiClient, String title, String articleUri) {
        // Ends the view and disconnects only while connected or connecting; both URIs are built
        // the same way as on start.
        if (googleApiClient.i() || googleApiClient.j()) {
            com.google.android.gms.a.a_2 viewAction = com.google.android.gms.a.a_2.a(
                    "http://schema.org/ViewAction",
                    title,
                    Uri.parse("http://portal.example/" + articleUri),
                    Uri.parse("android-app://reader.app.example/" +
                            "http/portal.example/" + articleUri)
            );

            com.google.android.gms.a.b_2.c.b(googleApiClient, viewAction);
            googleApiClient.g();
        }
    }
}
