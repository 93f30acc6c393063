/*
 * Theater entry with id, name, schedule text and image. parseTheaters builds it by hand from a
 * theaters JSON array, and it moves through Parcels as four strings in a fixed order.
 */
package id.co.quavinia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JItemFilmTheater implements Parcelable {
    @SerializedName("id")
    private final long theaterId;
    @SerializedName("name")
    private final String theaterName;
    @SerializedName("schedule")
    private final String schedule;
    @SerializedName("image")
    private final String image;

    private JItemFilmTheater(long theaterId, String theaterName, String schedule, String image) {
        this.theaterId = theaterId;
        this.theaterName = theaterName;
        this.schedule = schedule;
        this.image = image;
    }

    public long getId() {
        return theaterId;
    }

    public String getName() {
        return theaterName;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getImage() {
        return image;
    }

    /**
     * Each theater's schedule strings are joined with " | ", so ["10:00", "13:00"] becomes "10:00
     * | 13:00" and an empty array becomes "". The id is read as text and converted with
     * Long.valueOf. One try wraps the whole loop, so the first bad entry stops parsing, and the
     * theaters parsed before it are still returned.
     */
    public static ArrayList<JItemFilmTheater> parseTheaters(String strResp) {
        ArrayList<JItemFilmTheater> theaters = new ArrayList<>();
        try {
            JSONObject baseObject = new JSONObject(strResp);
            JSONArray jsonArr = baseObject.getJSONArray("theaters");

            for (int idx = 0; idx < jsonArr.length(); idx++) {
                JSONObject curObj = jsonArr.getJSONObject(idx);
                JSONArray scheduleArr = curObj.getJSONArray("schedule");
                String scheduleStr = "";
                // The separator is left off after the last element, checked by index.
                if (scheduleArr.length() > 0) {
                    for (int i = 0; i < scheduleArr.length(); i++) {
                        scheduleStr += scheduleArr.getString(i) + (i != scheduleArr.length() - 1 ? " | " : "");
                    }
                }
                String theaterId = curObj.getString("id");
                String theaterName = curObj.getString("name");
                String image = curObj.getString("image");
                theaters.add(new JItemFilmTheater(Long.valueOf(theaterId), theaterName, scheduleStr, image));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return theaters;
    }

    /**
     * Fields are read in the order id, name, schedule, image, matching writeToParcel; the id goes
     * back through Long.parseLong.
     */
    private JItemFilmTheater(Parcel in) {
        String[] data = new String[4];
        in.readStringArray(data);
        theaterId = Long.parseLong(data[0]);
        theaterName = data[1];
        schedule = data[2];
        image = data[3];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written as text, and String.valueOf turns a null into "null".
        dest.writeStringArray(new String[]{
                String.valueOf(theaterId),
                String.valueOf(theaterName),
                String.valueOf(schedule),
                String.valueOf(image),
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JItemFilmTheater> CREATOR = new Creator<JItemFilmTheater>() {
        @Override
        public JItemFilmTheater createFromParcel(Parcel in) {
            return new JItemFilmTheater(in);
        }

        @Override
        public JItemFilmTheater[] newArray(int size) {
            return new JItemFilmTheater[size];
        }
    };
}
