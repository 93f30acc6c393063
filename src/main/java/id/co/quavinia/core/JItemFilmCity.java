/*
 * Film city entry holding only a name; parseCities reads it with Gson from the cities array of a
 * JSON reply, and it moves through Android Parcels as a one-element string array.
 */
package id.co.quavinia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import id.co.quavinia.util.AnnotationExclusionStrategy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JItemFilmCity implements Parcelable {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    /**
     * The exclusion strategy applies in both directions. Invalid JSON or a missing cities array is
     * logged, and the empty list created up front is returned.
     */
    public static ArrayList<JItemFilmCity> parseCities(String strResp) {
        AnnotationExclusionStrategy exclusionStrategy = new AnnotationExclusionStrategy();
        Gson gson = new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).addDeserializationExclusionStrategy(exclusionStrategy).create();
        Type type = new TypeToken<List<JItemFilmCity>>() {
        }.getType();
        ArrayList<JItemFilmCity> cities = new ArrayList<>();
        try {
            JSONObject mainObj = new JSONObject(strResp);
            String citiesStr = mainObj.getJSONArray("cities").toString();
            cities = gson.fromJson(citiesStr, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cities;
    }

    /**
     * Copies the names in list order; a null list throws inside the try, so the result is an empty
     * list.
     */
    public static ArrayList<String> extractNames(List<JItemFilmCity> matrix) {
        ArrayList<String> list = new ArrayList<>();
        try {
            for (int idx = 0; idx < matrix.size(); idx++) {
                list.add(matrix.get(idx).getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads back the one-element array written by writeToParcel; the array length must match what
     * was written.
     */
    private JItemFilmCity(Parcel in) {
        String[] data = new String[1];
        in.readStringArray(data);
        name = data[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // String.valueOf turns a null name into the text "null", which is what a reader of the
        // parcel gets.
        dest.writeStringArray(new String[]{
                String.valueOf(name)
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JItemFilmCity> CREATOR = new Creator<JItemFilmCity>() {
        @Override
        public JItemFilmCity createFromParcel(Parcel in) {
            return new JItemFilmCity(in);
        }

        @Override
        public JItemFilmCity[] newArray(int size) {
            return new JItemFilmCity[size];
        }
    };
}
