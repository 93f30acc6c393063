/*
 * Wraps a list of analytics labels that Gson fills from a "labels" key. fromJson reads the string
 * under "analytics" and falls back to an empty instance when that key is missing or parsing fails.
 * parseAnalytic maps the whole object with no fallback. A leading byte in the parcel marks whether
 * the list is null.
 */
package id.co.quavinia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class JContentAnalytic implements Parcelable {
    @SerializedName("labels") private final ArrayList<String> labels;

    public static JContentAnalytic fromJson(JSONObject json) {
        JContentAnalytic analytic;
        if (!json.has("analytics")) {
            analytic = new JContentAnalytic();
        } else {
            Gson gson = new Gson();
            try {
                analytic = gson.fromJson(json.getString("analytics"), JContentAnalytic.class);
            } catch (Exception e) {
                e.printStackTrace();
                analytic = new JContentAnalytic();
            }
        }
        return analytic;
    }

    public static JContentAnalytic parseAnalytic(JSONObject json) {
        Gson gson;
        gson = new Gson();
        return gson.fromJson(json.toString(), JContentAnalytic.class);
    }

    /**
     * Starts empty, so fromJson's fallbacks hold zero labels and getLabels returns a zero-length
     * array.
     */
    public JContentAnalytic() {
        labels = new ArrayList<String>();
    }

    /**
     * Appends in array order; duplicates are kept.
     */
    public void addLabels(String[] values) {
        Collections.addAll(labels, values);
    }

    /**
     * Copies into a new array, so changing the result leaves the list as it is.
     */
    public String[] getLabels() {
        String[] values = new String[labels.size()];
        for (int i = 0; i < labels.size(); ++ i) {
            values[i] = labels.get(i);
        }
        return values;
    }

    @Override public int describeContents() {
        return 0;
    }
    /**
     * Writes byte 1 followed by the list, or byte 0 alone for null; the Parcel constructor reads
     * that byte first and branches on it.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        if (labels == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(labels);
        }
    }
    protected JContentAnalytic(Parcel in) {
        if (in.readByte() == 1) {
            labels = new ArrayList<String>();
            in.readList(this.labels, String.class.getClassLoader());
        } else {
            labels = null;
        }
    }

    public static final Creator<JContentAnalytic> CREATOR = new Creator<JContentAnalytic>() {
        public JContentAnalytic readJContentAnalytic(Parcel source) {
            return new JContentAnalytic(source); }
        public JContentAnalytic[] newJContentAnalyticArray(int size) {
            return new JContentAnalytic[size]; }
        @Override
        public JContentAnalytic createFromParcel(Parcel source) {
            return readJContentAnalytic(source);
        }
        @Override
        public JContentAnalytic[] newArray(int size) {
            return newJContentAnalyticArray(size);
        }
    };
}
