/*
 * Gson-mapped language of a Country. It bundles the language's codes and names with its own API
 * server, asset source, news settings and log settings.
 */
package id.co.talrolor.net.model;

import com.google.gson.annotations.SerializedName;

public class Language {

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    @SerializedName("localized_name")
    private String localizedName;

    @SerializedName("locale_id")
    private String localeId;

    /**
     * Each nested object is null when its key is absent from the JSON, so check it before calling
     * buildUrl, resolveSource or getUrl.
     */
    @SerializedName("api")
    private ServerAddress api;

    @SerializedName("assets")
    private AssetSource assets;

    @SerializedName("news")
    private NewsConfig news;

    @SerializedName("log")
    private LogConfig log;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getLocaleId() {
        return localeId;
    }

    public ServerAddress getApi() {
        return api;
    }

    public AssetSource getAssets() {
        return assets;
    }

    public NewsConfig getNews() {
        return news;
    }

    public LogConfig getLog() {
        return log;
    }
}
