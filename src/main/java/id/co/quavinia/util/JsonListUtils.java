/*
 * Turns a string array into JSON array text and parses such text back, falling back to an empty
 * array on both sides. Example: {"a", "b"} serializes to ["a","b"], which deserializes back to the
 * same two strings.
 */
package id.co.quavinia.util;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Converts a list of strings to JSON array text and back.
 */
public class JsonListUtils {

	/**
	 * A null list is stored as an empty array.
	 */
	public static String serialize(String[] list) {
		JSONArray array = new JSONArray();
		if (list != null) {
			for (String item : list) {
				array.put(item);
			}
		}
		return array.toString();
	}

	/**
	 * Text that is not a JSON array gives an empty list.
	 */
	public static String[] deserialize(String json) {
		try {
			JSONArray array = new JSONArray(json);
			String[] list = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				list[i] = array.getString(i);
			}
			return list;
		} catch (JSONException | NullPointerException e) {
			// Any JSONException or NullPointerException ends here, so the method never returns
			// null.
			return new String[0];
		}
	}
}
