/*
 * Formats each event as a JSON object by wrapping Event2.toJson() in braces and separates entries
 * with commas, so the appended log becomes a valid array once JsonLogFileSender brackets it.
 * isValidJson accepts text that parses either as an object or as an array.
 */
package id.co.a.a.logging;

import id.co.talmetec.event.payload.Event2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLogFormatter implements LogFormatter {

    @Override
    public String format(Event2 event) {
        // A null event gives null rather than "{}".
        return event == null ? null : "{" + event.toJson() + "}";
    }

    @Override
    public String getSeparator() {
        return ",";
    }

    /**
     * Tries an object first, then an array; for example "[1,2]" fails as an object but passes as
     * an array and returns true, while "abc" returns false.
     */
    public static boolean isValidJson(String json) {
        boolean valid = false;

        try{
            new JSONObject(json);
        } catch(JSONException ex) {
            try{
                new JSONArray(json);
                return true;
            } catch(JSONException ex1) {
                return valid;
            }
        } catch(Exception e) {
            return valid;
        }

        return true;
    }
}
