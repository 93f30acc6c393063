/*
 * Holds one news article's data: ids, title, publish time, publisher, tags, category, source URL,
 * comment count, content, annotation styling and images. fromJson fills it from a JSONObject, and
 * fromJsonString does the same from raw text. toJson writes it back with Gson, and Parcel support
 * passes it between components. String getters give "" for null, and the two colour getters fall
 * back to white or black by the view mode preference.
 */
package id.co.quavinia.core.model.attribute;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import id.co.quavinia.util.Managers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JNewsAttribute extends JContentAttribute implements Parcelable {
    /**
     * These SerializedName keys are the ones toJson writes, and fromJson reads the same keys by
     * hand. A toJson output passed to fromJsonString therefore refills every field.
     */
    @SerializedName("id") private long id;
    @SerializedName("title") private String title;
    @SerializedName("published") private long published;
    @SerializedName("publisherId") private int publisherId;
    @SerializedName("publisher") private String publisher;
    /**
     * tags may be null, and getTags returns it as is.
     */
    @SerializedName("tags") private String[] tags;
    @SerializedName("categoryColour") private String categoryColour;
    @SerializedName("categoryName") private String categoryName;
    @SerializedName("categoryId") private int categoryId;
    @SerializedName("sourceUrl") private String sourceUrl;
    @SerializedName("commentCount") private int commentCount;
    @SerializedName("content") private String content;
    @SerializedName("annotation") private String annotation;
    @SerializedName("annotationColor") private String annotationColor;
    @SerializedName("annotationIcon") private String annotationIcon;
    @SerializedName("imageProfile") private String imageProfile;

    @SuppressWarnings("unused")
    public static final Creator<JNewsAttribute> CREATOR = new Creator<JNewsAttribute>() {
        public JNewsAttribute createFromParcel(Parcel source) {
            return new JNewsAttribute(source);
        }

        public JNewsAttribute[] newArray(int size) {
            return new JNewsAttribute[size];
        }
    };

    public JNewsAttribute() {

    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public long getPublished() {
        return published;
    }

    public int getPublisherId() {
        return publisherId;
    }

    public String getPublisher() {
        return publisher == null ? "" : publisher;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * Joins the tags with a comma and a space: ["a","b","c"] gives "a, b, c", and a null or empty
     * array gives "".
     */
    public String getTagsText() {
        String text = "";
        if (tags != null) {
            for (int i=0; i<tags.length; i++) {
                text += i == tags.length - 1 ? tags[i] : tags[i] + ", ";
            }
        }

        return text;
    }

    /**
     * The fallback is checked on every call, so it follows the current preference. View mode 2
     * gives #FFFFFF, because Color.WHITE masked to 0xFFFFFF formats that way. Any other mode gives
     * #000000.
     */
    public String getCategoryColour() {
        if (categoryColour == null || categoryColour.equals("")) {
            final int textColor = Managers.getPrefManager().getViewMode() == 2  ? Color.WHITE : Color.BLACK;
            return String.format("#%06X", (0xFFFFFF & textColor));
        }
        return categoryColour;
    }

    public String getCategoryName() {
        return categoryName == null ? "" : categoryName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getSourceUrl() {
        return sourceUrl == null ? "" : sourceUrl;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public String getAnnotation() {
        return annotation == null ? "" : annotation;
    }

    public String getAnnotationColor() {
        // Same fallback rule as getCategoryColour.
        if (annotationColor == null || annotationColor.equals("")) {
            final int textColor = Managers.getPrefManager().getViewMode() == 2  ? Color.WHITE : Color.BLACK;
            return String.format("#%06X", (0xFFFFFF & textColor));
        }
        return annotationColor;
    }

    public String getAnnotationIcon() {
        return annotationIcon == null ? "" : annotationIcon;
    }

    public String getImageProfile() {
        return imageProfile == null ? "" : imageProfile;
    }




    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPublished(long published) {
        this.published = published;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setCategoryColour(String categoryColour) {
        this.categoryColour = categoryColour;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setAnnotationColor(String annotationColor) {
        this.annotationColor = annotationColor;
    }

    public void setAnnotationIcon(String annotationIcon) {
        this.annotationIcon = annotationIcon;
    }

    public void setImageProfile(String imageProfile) {
        this.imageProfile = imageProfile;
    }

    /**
     * Gson serialises fields by reflection, including the superclass image fields, and leaves out
     * null fields by default.
     */
    public String toJson() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Text that is not valid JSON gives null, as does any failure inside fromJson.
     */
    public static JNewsAttribute fromJsonString(String data) {
        JNewsAttribute jAttribute = null;

        try {
            jAttribute = fromJson(new JSONObject(data));
        } catch (JSONException ex) {
            // invalid JSON yields null
        }

        return jAttribute;
    }

    /**
     * Absent keys keep their defaults, 0 or null. A present key of the wrong type throws, and the
     * whole result is then null rather than partly filled.
     */
    public static JNewsAttribute fromJson(JSONObject jObject) {
        JNewsAttribute jAttribute = null;
        try {
            jAttribute = new JNewsAttribute();

            if (jObject.has("id")) {
                jAttribute.id = jObject.getLong("id");
            }

            if (jObject.has("title")) {
                jAttribute.title = jObject.getString("title");
            }

            if (jObject.has("published")) {
                jAttribute.published = jObject.getLong("published");
            }

            if (jObject.has("publisherId")) {
                jAttribute.publisherId= jObject.getInt("publisherId");
            }

            if (jObject.has("publisher")) {
                jAttribute.publisher= jObject.getString("publisher");
            }

            if (jObject.has("categoryColour")) {
                jAttribute.categoryColour = jObject.getString("categoryColour");
            }

            if (jObject.has("categoryName")) {
                jAttribute.categoryName = jObject.getString("categoryName");
            }

            if (jObject.has("categoryId")) {
                jAttribute.categoryId = jObject.getInt("categoryId");
            }

            if (jObject.has("sourceUrl")) {
                jAttribute.sourceUrl = jObject.getString("sourceUrl");
            }

            if (jObject.has("commentCount")) {
                jAttribute.commentCount = jObject.getInt("commentCount");
            }

            if (jObject.has("image")) {
                jAttribute.image = jObject.getString("image");
            }

            if (jObject.has("imageWide")) {
                jAttribute.imageWide = jObject.getString("imageWide");
            }

            if (jObject.has("content")) {
                jAttribute.content = jObject.getString("content");
            }

            if (jObject.has("annotation")) {
                jAttribute.annotation = jObject.getString("annotation");
            }

            if (jObject.has("annotationColor")) {
                jAttribute.annotationColor = jObject.getString("annotationColor");
            }

            if (jObject.has("annotationIcon")) {
                jAttribute.annotationIcon = jObject.getString("annotationIcon");
            }

            if (jObject.has("imageProfile")) {
                jAttribute.imageProfile = jObject.getString("imageProfile");
            }

            if (jObject.has("tags")) {
                final JSONArray tags = jObject.getJSONArray("tags");
                // The array is sized from the JSON array, so an empty "tags" array gives a
                // zero-length array, not null.
                jAttribute.tags = new String[tags.length()];

                for (int i=0; i<tags.length(); i++) {
                    // Each element is cast to String, so a non-string element throws
                    // ClassCastException, which is handled below like a JSONException.
                    jAttribute.tags[i] = (String)tags.get(i);
                }
            }

            if (jObject.has("imageList")) {
                final JSONArray imageList = jObject.getJSONArray("imageList");
                jAttribute.imageList = new String[imageList.length()];

                for (int i=0; i<imageList.length(); i++) {
                    // Same cast rule as for tags: any non-string element makes the whole result
                    // null.
                    jAttribute.imageList[i] = (String)imageList.get(i);
                }
            }

            // Returning from inside the try means the final return null is reached only after an
            // exception.
            return jAttribute;
        } catch (JSONException | ClassCastException ex) {

        }

        return null;
    }

    /**
     * Reads in writeToParcel's order, after the superclass image strings. tags is not part of the
     * parcel data, so it is null after unparcelling.
     */
    private JNewsAttribute(Parcel parcel) {
        super(parcel);

        this.id = parcel.readLong();
        this.title = parcel.readString();
        this.published = parcel.readLong();
        this.publisherId = parcel.readInt();
        this.publisher = parcel.readString();
        this.categoryColour = parcel.readString();
        this.categoryName = parcel.readString();
        this.categoryId = parcel.readInt();
        this.sourceUrl = parcel.readString();
        this.commentCount = parcel.readInt();
        this.content = parcel.readString();
        this.annotation = parcel.readString();
        this.annotationColor = parcel.readString();
        this.annotationIcon = parcel.readString();
        this.imageProfile = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeLong(this.published);
        dest.writeInt(this.publisherId);
        dest.writeString(this.publisher);
        dest.writeString(this.categoryColour);
        dest.writeString(this.categoryName);
        dest.writeInt(this.categoryId);
        dest.writeString(this.sourceUrl);
        dest.writeInt(this.commentCount);
        dest.writeString(this.content);
        dest.writeString(this.annotation);
        dest.writeString(this.annotationColor);
        dest.writeString(this.annotationIcon);
        dest.writeString(this.imageProfile);
    }
}
