/*
 * Holds a key with a value of any type and writes them by hand as JSON text. A String[] value
 * becomes an array of quoted strings, and any other value is quoted through toString. toObjectJson
 * joins several properties into one object, and toArrayJson builds an array from strings, leaving
 * raw the ones that pass JsonLogFormatter.isValidJson.
 */
package id.co.talmetec.event.payload;

import com.google.gson.annotations.SerializedName;

import id.co.a.a.logging.JsonLogFormatter;

public final class Property {

    @SerializedName("key")
    private String key;

    @SerializedName("value")
    private Object value;

    public Property(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValueJson() {
        String valueStr = "";
        if (value instanceof String[]) {
            for (int i = 0; i < ((String[]) value).length; i++) {
                if (i != 0) valueStr += ",";

                valueStr += "\"" + ((String[]) value)[i] + "\"";
            }

            // An array with no elements, or with only one empty string, becomes [].
            if (valueStr.trim().equals("\"\"")
                    || valueStr.trim().equals("")) { // empty array
                valueStr = "[]";
            }
            else { // string array
                valueStr = String.format("[%s]", valueStr);
            }
        }
        else { // regular string or number value
            // Numbers are quoted too, e.g. 5 is written as "5".
            valueStr = "\"" + value.toString() + "\"";
        }

        return valueStr;
    }

    // "key":value json pair
    public String toJsonPair() {
        return "\"" + getKey() + "\":" + getValueJson();
    }

    public static String toObjectJson(Property[] properties) {
        String objectStr = "";
        // Null or empty input returns an empty string, not {}.
        if (properties != null && properties.length > 0) {
            for (int i = 0; i < properties.length; i++) {
                Property property = properties[i];
                if (i != 0) objectStr += ",";
                objectStr += property.toJsonPair();
            }

            objectStr = String.format("{%s}", objectStr);
        }
        return objectStr;
    }

    public static String toArrayJson(String[] elements) {
        String arrayStr = "";
        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; i++) {
                String element = elements[i];
                if (i != 0) arrayStr += ",";

                // Elements that are already valid JSON are kept as they are; others are quoted,
                // e.g. abc becomes "abc".
                if (!JsonLogFormatter.isValidJson(element)) {
                    element = String.format("\"%s\"", element);
                }

                arrayStr += element;
            }

            // Catches the case of a single empty-string element, whose quoted form is "".
            if (arrayStr.trim().equals("\"\"")
                    || arrayStr.trim().equals("")) { // empty array
                arrayStr = "[]";
            }
            else { // string array
                arrayStr = String.format("[%s]", arrayStr);
            }
        }
        else {
            arrayStr = "[]"; // empty array
        }
        return arrayStr;
    }
}
