// Stand-in for the App Indexing Action (play-services-appindexing, not served): a view action with
// its type, title and web/app URIs.
package com.google.android.gms.a;

import android.net.Uri;

public final class a_2 {

    private final String type;
    private final String title;
    private final Uri webUrl;
    private final Uri appUri;

    private a_2(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    /** newAction(type, title, webUrl, appUri) */
    public static a_2 a(String type, String title, Uri webUrl, Uri appUri) {
        return new a_2(type, title, webUrl, appUri);
    }

    @Override
    public String toString() {
        return type + " " + title + " " + webUrl + " " + appUri;
    }
}
