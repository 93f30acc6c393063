/*
 * Represents one menu category, filled by Gson from its SerializedName keys or built directly, as
 * toCategoryMenuItem in CategoryFocusItem does. Getters return "" for a null icon or title and a
 * dark default for a missing header colour. getCategoryTitle maps fixed menu ids to string
 * resources. Parceling writes ten strings that the Parcel constructor reads back by index.
 */
package id.co.quavinia.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import technology.mainspring.babenews.R;

public class CategoryMenuItem implements Parcelable {
    @SerializedName("id") private final int id;
    /**
     * transient keeps the label out of Gson, so it only comes from the constructors.
     */
    private final transient String label;
    @SerializedName("icon") private final String icon;
    @SerializedName("title") private final String title;
    @SerializedName("type") private final int type;
    @SerializedName("size") private final int size;
    @SerializedName("eventID") private int eventId;
    @SerializedName("header_color") private String headerColor;

    @SerializedName("shortDesc")
    private String shortDesc;

    @SerializedName("league")
    private String league;

    /**
     * shortDesc starts as "" and size as 0; eventId and league keep their defaults, 0 and null,
     * until they are set.
     */
    public CategoryMenuItem(String label, int id, String icon, String title, int type, String headerColor) {
        this.label = label;
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.type = type;
        this.shortDesc = "";
        this.size = 0;
        this.headerColor = headerColor;
    }

    /**
     * Replaces the "" set by the constructor; toCategoryMenuItem in CategoryFocusItem uses it for
     * "#"-prefixed hashtags.
     */
    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public int getId() {
        return id;
    }
    public String getIcon() {
        return icon == null ? "" : icon;
    }
    public String getTitle() {
        return title == null ? "" : title;
    }
    public int getType() {
        return type;
    }

    /**
     * Both null and "" give "#212121"; any other text is returned as is, without checking.
     */
    public String getHeaderColor() {
        if(headerColor == null)
            return "#212121";
        else if(headerColor.equals(""))
            return "#212121";
        else
            return headerColor;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    /**
     * Each listed id picks one string resource; any other id, e.g. 999, gives
     * babe_category_unknown. Only id 3 guards against getString throwing and keeps the literal
     * fallback in that case; every other lookup lets an exception propagate.
     */
    public static String getCategoryTitle(Context context, int iid) {
        String name;
        if (iid == 101) {
            name = context.getString(R.string.babe_category_top_comment);
        } else if (iid == 104) {
            name = context.getString(R.string.babe_category_recommended);
        }
        else if (iid == 35) {
            name = context.getString(R.string.babe_category_trending_topic);
        }
        else if (iid == 3) {
            name = "Terbaru";// fallback if the resource cannot be read
            try {
                name = context.getString(R.string.babe_category_latest);
            } catch (Exception e) {
                ;
            }
        } else if (iid == 107) {
            name = context.getString(R.string.babe_category_home_populer);
        } else if (iid == 108) {
            name = context.getString(R.string.babe_category_home_top_comment);
        } else if (iid == 109) {
            name = context.getString(R.string.babe_category_home_local);
        } else if (iid == 110) {
            name = context.getString(R.string.babe_category_home_special);
        } else if (iid == 122) {
            name = context.getString(R.string.babe_category_search);
        } else if (iid == 123) {
            name = context.getString(R.string.babe_category_edit);
        } else if (iid == 124) {
            name = context.getString(R.string.babe_category_setting);
        } else if (iid == 125) {
            name = context.getString(R.string.babe_category_about);
        } else if (iid == 126) {
            name = context.getString(R.string.babe_category_favorite);
        } else if (iid == 127) {
            name = context.getString(R.string.babe_category_history);
        } else {
            name = context.getString(R.string.babe_category_unknown);
        }
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ten-element order here must match the Parcel constructor index by index. Null
        // strings other than header colour and short description are written as "null" and read
        // back as that text.
        dest.writeStringArray( new String[] {String.valueOf(this.label),
                String.valueOf(this.id),
                String.valueOf(this.icon),
                String.valueOf(this.title),
                String.valueOf(this.type),
                String.valueOf(this.size),
                String.valueOf(this.eventId),
                String.valueOf(this.league),
                this.headerColor,
                this.shortDesc
        });
    }

    /**
     * Builds items through the public Parcel constructor; the two named helpers only back the
     * overrides.
     */
    public static final Creator<CategoryMenuItem> CREATOR = new Creator<CategoryMenuItem>() {

        public CategoryMenuItem readCategoryMenuItem(Parcel source) {
            return new CategoryMenuItem(source); }
        public CategoryMenuItem[] newCategoryMenuItemArray(int size) {
            return new CategoryMenuItem[size]; }
        @Override
        public CategoryMenuItem createFromParcel(Parcel source) {
            return readCategoryMenuItem(source);
        }
        @Override
        public CategoryMenuItem[] newArray(int size) {
            return newCategoryMenuItemArray(size);
        }
    };

    /**
     * The array must have the same length as the written one, ten, for readStringArray to fill it.
     * Positions 1, 4, 5 and 6 are parsed back with Integer.parseInt from their String.valueOf
     * form.
     */
    public CategoryMenuItem(Parcel in){
        String[] data = new String[10];

        in.readStringArray(data);
        this.label = data[0];
        this.id = Integer.parseInt(data[1]);
        this.icon = data[2];
        this.title = data[3];
        this.type = Integer.parseInt(data[4]);
        this.size = Integer.parseInt(data[5]);
        this.eventId = Integer.parseInt(data[6]);
        this.league = data[7];
        this.headerColor = data[8];
        this.shortDesc = data[9];
    }
}
