package id.co.quavinia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a focus/topic entry. It converts to a CategoryMenuItem for display.
 */
public class CategoryFocusItem implements Parcelable{

    @SerializedName("id") private int id;
    @SerializedName("categoryId") private int categoryId;
    @SerializedName("image") private String image;
    @SerializedName("topicName") private String topicName;
    @SerializedName("hashtag") private String hashtag;
    @SerializedName("type") private int type;
    @SerializedName("searchKeyword") private String searchKeyword;
    @SerializedName("header_color") private String headerColor;

    @SerializedName("league")
    private String league;
    @SerializedName("rating")
    private String rating;
    @SerializedName("ratingSource")
    private String ratingSource;


    public int getItemId() {
        return id;
    }
    public String getImage() {
        return image;
    }
    public String getTopicName() {
        return topicName;
    }
    public String getHashtag() {
        return hashtag;
    }

    /**
     * Null is mapped to "" so callers can use the value without a null check.
     */
    public String getRating() {
        return rating == null ? "" : rating;
    }

    public String getRatingSource() {
        return ratingSource == null ? "" : ratingSource;
    }


    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CategoryMenuItem toCategoryMenuItem(){
        // The menu item gets an empty label. Its id is the focus item id, not categoryId.
        CategoryMenuItem cmi = new CategoryMenuItem("", id, image, topicName, type, headerColor);
        cmi.setLeague(league);
        if(hashtag!=null){
            // A hashtag value such as "sport" is shown as "#sport".
            cmi.setShortDesc("#"+hashtag);
        }


        return cmi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is stored as text. A null string becomes the literal "null" via
        // String.valueOf.
        dest.writeStringArray( new String[] {String.valueOf(this.id),
                String.valueOf(this.categoryId),
                String.valueOf(this.image),
                String.valueOf(this.topicName),
                String.valueOf(this.hashtag),
                String.valueOf(this.type),
                String.valueOf(this.searchKeyword),
                String.valueOf(this.headerColor),
                String.valueOf(this.league),
                String.valueOf(this.rating),
                String.valueOf(this.ratingSource)
        });
    }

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
}
