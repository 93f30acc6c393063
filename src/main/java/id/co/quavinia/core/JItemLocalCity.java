/*
 * City entries with an id and a title. Gson reads them from a top-level JSON array, and they are
 * sorted by title ignoring case. saveCache stores the raw reply in local_city_list.json and
 * loadCache reads it back. isCached parses that text and reports whether it holds at least one
 * city. Entries move through Parcels as two strings.
 */
package id.co.quavinia.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import id.co.quavinia.util.AnnotationExclusionStrategy;
import id.co.quavinia.util.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JItemLocalCity implements Parcelable {

    @SerializedName("id")
    private final int cityId;
    @SerializedName("title")
    private final String title;

    public String getTitle() {
        return title;
    }

    public int getCityId() {
        return cityId;
    }

    /**
     * Any failure yields an empty list: invalid JSON, a null result from Gson that makes the sort
     * throw, or a null title during comparison.
     */
    public static ArrayList<JItemLocalCity> parseSortedCities(String strResp) {
        ArrayList<JItemLocalCity> localCities;
        AnnotationExclusionStrategy exclusionStrategy = new AnnotationExclusionStrategy();
        Gson gson = new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).addDeserializationExclusionStrategy(exclusionStrategy).create();
        Type type = new TypeToken<List<JItemLocalCity>>() {
        }.getType();

        try {
            localCities = gson.fromJson(strResp, type);
            // Case-insensitive order, so "bandung" sorts before "Jakarta"; entries with equal
            // titles keep their parsed order because the sort is stable.
            Collections.sort(localCities, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    JItemLocalCity city1 = (JItemLocalCity) o1;
                    JItemLocalCity city2 = (JItemLocalCity) o2;

                    int value = city1.getTitle().compareToIgnoreCase(city2.getTitle());
                    return value;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            localCities = new ArrayList<>();
        }

        return localCities;
    }

    /**
     * Reads id then title, matching writeToParcel; the id text goes back through Integer.valueOf.
     */
    private JItemLocalCity(Parcel in) {
        String[] data = new String[2];
        in.readStringArray(data);
        cityId = Integer.valueOf(data[0]);
        title = data[1];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{
                String.valueOf(cityId),
                String.valueOf(title)
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JItemLocalCity> CREATOR = new Creator<JItemLocalCity>() {
        @Override
        public JItemLocalCity createFromParcel(Parcel in) {
            return new JItemLocalCity(in);
        }

        @Override
        public JItemLocalCity[] newArray(int size) {
            return new JItemLocalCity[size];
        }
    };

    /**
     * Stores the raw reply unparsed under the same file name that loadCache reads.
     */
    public static void saveCache(Context ctx, String jsonResp) {
        AppUtils.saveToFile(ctx, "local_city_list.json", jsonResp);
    }

    public static String loadCache(Context ctx) {
        return AppUtils.readFromFile(ctx, "local_city_list.json");
    }

    /**
     * Parses and sorts the whole cache on every call; true only when at least one city comes back.
     */
    public static boolean isCached(Context ctx) {
        ArrayList<JItemLocalCity> item = parseSortedCities(loadCache(ctx));
        return item != null && item.size() > 0;
    }
}
