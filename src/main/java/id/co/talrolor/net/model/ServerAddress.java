/*
 * Gson-mapped API server location that builds its own base URL.
 */
package id.co.talrolor.net.model;

import com.google.gson.annotations.SerializedName;

public class ServerAddress {

    @SerializedName("host")
    private String host;

    @SerializedName("port")
    private String port;

    @SerializedName("secured")
    private boolean secured;

    @SerializedName("base_uri")
    private String basePath;

    public String buildUrl() {
        return secured ? String.format("https://%s:%s%s", host, port, basePath)
                      : String.format("http://%s%s", host, basePath);
    }
}
