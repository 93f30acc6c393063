/*
 * Holds one focus topic as mapped by Gson and passes it on as a CategoryMenuItem through
 * toCategoryMenuItem. For parceling, all eleven fields go out as one string array. The CREATOR's
 * reader parses the numbers back with parseInt and turns the text "null", which String.valueOf
 * writes for null fields, back into null through fromParcel.
 */
package id.co.quavinia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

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
     * Null becomes "", so callers get text even when the JSON had no rating; getRatingSource does
     * the same.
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

    /**
     * Carries over id, image, topic name, type, header colour and league; categoryId, search
     * keyword and both rating fields are dropped, and the label is empty. A hashtag "Bola" becomes
     * the short description "#Bola"; with no hashtag, the "" set by the CategoryMenuItem
     * constructor stays.
     */
    public CategoryMenuItem toCategoryMenuItem(){
        CategoryMenuItem cmi = new CategoryMenuItem("", id, image, topicName, type, headerColor);
        cmi.setLeague(league);
        if(hashtag!=null){
            cmi.setShortDesc("#"+hashtag);
        }


        return cmi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Positions 0 to 10 must line up with the reads in readCategoryMenuItem; a field added
        // here needs a matching index there.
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

    /**
     * A field whose actual text is "null" also comes back as null, because the written form cannot
     * tell the two apart.
     */
    private static String fromParcel(String value) {
        return "null".equals(value) ? null : value;
    }

    public static final Creator<CategoryFocusItem> CREATOR = new Creator<CategoryFocusItem>() {

        public CategoryFocusItem readCategoryMenuItem(Parcel source) {
            String[] data = source.createStringArray();
            // Uses the implicit no-argument constructor, then fills each field by array index.
            CategoryFocusItem item = new CategoryFocusItem();
            item.id = Integer.parseInt(data[0]);
            item.categoryId = Integer.parseInt(data[1]);
            item.image = fromParcel(data[2]);
            item.topicName = fromParcel(data[3]);
            item.hashtag = fromParcel(data[4]);
            item.type = Integer.parseInt(data[5]);
            item.searchKeyword = fromParcel(data[6]);
            item.headerColor = fromParcel(data[7]);
            item.league = fromParcel(data[8]);
            item.rating = fromParcel(data[9]);
            item.ratingSource = fromParcel(data[10]);
            return item; }
        public CategoryFocusItem[] newCategoryMenuItemArray(int size) {
            return new CategoryFocusItem[size]; }
        @Override
        public CategoryFocusItem createFromParcel(Parcel source) {
            return readCategoryMenuItem(source);
        }
        @Override
        public CategoryFocusItem[] newArray(int size) {
            return newCategoryMenuItemArray(size);
        }
    };
}
