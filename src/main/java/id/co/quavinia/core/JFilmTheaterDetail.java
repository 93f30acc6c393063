/*
 * Immutable theater detail, filled by Gson or by the public constructor, and parceled as one array
 * of seven strings. The id is written as text with String.valueOf and parsed back with
 * Long.parseLong. Null strings go out as the text "null" and come back as that text.
 */
package id.co.quavinia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class JFilmTheaterDetail implements Parcelable {
    @SerializedName("id") private final long theaterId;
    @SerializedName("name") private final String name;
    @SerializedName("schedule") private final String schedule;
    @SerializedName("image") private final String image;
    @SerializedName("longitude") private final String longitude;
    @SerializedName("latitude") private final String latitude;
    @SerializedName("detail") private final String detail;

    /**
     * Argument order puts detail before longitude and latitude, unlike the field and parcel order,
     * where detail comes last.
     */
    public JFilmTheaterDetail(long theaterId, String name, String schedule, String image, String detail, String longitude, String latitude) {
        this.theaterId = theaterId;
        this.name = name;
        this.schedule = schedule;
        this.image = image;
        this.longitude = longitude;
        this.latitude = latitude;
        this.detail = detail;
    }

    public String getImage() {
        return image;
    }

    public String getDetail() {
        return detail;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // Positions 0 to 6 must match the reads in the Parcel constructor index by index.
        dest.writeStringArray( new String[] {String.valueOf(this.theaterId),
                String.valueOf(this.name),
                String.valueOf(this.schedule),
                String.valueOf(this.image),
                String.valueOf(this.longitude),
                String.valueOf(this.latitude),
                String.valueOf(this.detail)
        });
    }

    public static final Creator<JFilmTheaterDetail> CREATOR = new Creator<JFilmTheaterDetail>() {
        public JFilmTheaterDetail readJFilmTheaterDetail(Parcel source) {
            return new JFilmTheaterDetail(source); }
        public JFilmTheaterDetail[] newJFilmTheaterDetailArray(int size) {
            return new JFilmTheaterDetail[size]; }
        @Override
        public JFilmTheaterDetail createFromParcel(Parcel source) {
            return readJFilmTheaterDetail(source);
        }
        @Override
        public JFilmTheaterDetail[] newArray(int size) {
            return newJFilmTheaterDetailArray(size);
        }
    };

    /**
     * The array must have the same length as the written one, seven, for readStringArray to fill
     * it.
     */
    private JFilmTheaterDetail(Parcel in){
        String[] data = new String[7];

        in.readStringArray(data);
        this.theaterId = Long.parseLong(data[0]);
        this.name = data[1];
        this.schedule = data[2];
        this.image = data[3];
        this.longitude = data[4];
        this.latitude = data[5];
        this.detail = data[6];
    }
}
