/*
 * Gson-mapped news settings, holding only a url.
 */
package id.co.talrolor.net.model;

import com.google.gson.annotations.SerializedName;

public class NewsConfig {

    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
