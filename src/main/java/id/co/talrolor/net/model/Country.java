/*
 * Gson-mapped country entry holding its names, timezone, code and the languages it offers.
 */
package id.co.talrolor.net.model;

import com.google.gson.annotations.SerializedName;

public class Country {

    @SerializedName("name")
    private String name;

    @SerializedName("localized_name")
    private String localizedName;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("code")
    private String code;

    /**
     * The getters return fields exactly as parsed, so any key missing from the JSON leaves its
     * field null, including this array.
     */
    @SerializedName("languages")
    private Language[] languages;

    public String getName() {
        return name;
    }
    public String getLocalizedName() {
        return localizedName;
    }
    public String getTimezone() {
        return timezone;
    }
    public String getCode() {
        return code;
    }
    public Language[] getLanguages() {
        return languages;
    }
}
