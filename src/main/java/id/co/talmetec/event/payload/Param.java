/*
 * Holds one string key and value and writes them as a single JSON key:value pair, putting the
 * value in raw when JsonLogFormatter.isValidJson accepts it and in quotes otherwise.
 */
package id.co.talmetec.event.payload;

import com.google.gson.annotations.SerializedName;

import id.co.a.a.logging.JsonLogFormatter;

public final class Param {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private String value;

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String toJson() {
        String obb = "";
        if (value == null) {
            // A null value is written as an empty string.
            obb = "\"" + key + "\": \"\"";
        }
        else if (value.trim().equals("")) { // empty
            obb = "\"" + key + "\":\"" + value + "\"";
        }
        else if (JsonLogFormatter.isValidJson(value)) { // json object
            obb = "\"" + key + "\":" + value;
        }
        else {
            obb = "\"" + key + "\":\"" + value + "\"";
        }
        return obb;
    }
}
