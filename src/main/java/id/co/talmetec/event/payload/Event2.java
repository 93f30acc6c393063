/*
 * Holds one tracked event (time, name, optional numeric value and optional string parameters) and
 * writes it by hand as JSON members with short keys. The map constructor turns the parameter map
 * into a Param array, and toJson then joins each Param's own output. The Gson annotations name the
 * fields in full, but toJson uses neither them nor Gson.
 */
package id.co.talmetec.event.payload;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class Event2 {

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("event")
    private String event;

    @SerializedName("value")
    private Double value;

    @SerializedName("params")
    Param[] params;

    public Event2(long timestamp, String event, Double value) {
        this.timestamp = timestamp;
        this.event = event;
        this.value = value;
        this.params = null;
    }

    public Event2(long timestamp, String event, Double value, Map<String, String> parameter) {
        this.timestamp = timestamp;
        this.event = event;
        this.value = value;
        buildParams(parameter);
    }


    /**
     * A null map and an empty map both leave params null, which toJson writes as an empty string
     * for p.
     */
    private void buildParams(Map<String, String> parameter) {
        if (parameter == null) {
            this.params = null;

        } else if (parameter.size() == 0) {
            this.params = null;

        } else {
            // Array order follows the map's entry iteration order.
            this.params = new Param[parameter.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : parameter.entrySet()) {
                params[i] = new Param(entry.getKey(), entry.getValue());
                i++;
            }
        }
    }

    /**
     * Returns the members without outer braces, e.g. time 1000, event open, no value and no params
     * give "t":"1000","e":"open","v":0,"p":"".
     */
    public String toJson() {
        String obb = "";

        // time
        obb += "\"t\":\"" + timestamp + "\",";

        // event
        obb += "\"e\":\"" + event + "\",";

        // value
        if (value != null) {
            // Written unquoted using Double's toString, so 2 becomes 2.0.
            obb += "\"v\":" + value + ",";
        } else {
            obb += "\"v\":0,";
        }

        // param
        if (params == null) {
            obb += "\"p\":\"\"";
        }
        else if (params.length == 0) {
            obb += "\"p\":\"\"";
        }
        else {
            // The params form one object, and each Param supplies one key:value pair.
            obb += "\"p\":{";

            for (int i = 0; i < params.length; i++) {
                Param param = params[i];
                if (i != 0) obb += ",";
                obb += param.toJson();
            }

            obb += "}";
        }

        return obb;
    }
}
