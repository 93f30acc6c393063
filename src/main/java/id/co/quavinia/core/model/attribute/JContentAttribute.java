/*
 * Base type for content attributes. It holds image, imageWide and an imageList that subclasses
 * share, and its getters give "" for null image strings. Only image and imageWide go through the
 * Parcel constructor and writeToParcel, so an instance rebuilt from a parcel has a null imageList.
 */
package id.co.quavinia.core.model.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public abstract class JContentAttribute implements Parcelable {
    /**
     * These fields are package-private so that subclass fromJson methods in this package can set
     * them directly.
     */
    @SerializedName("image") String image;
    @SerializedName("imageWide") String imageWide;
    @SerializedName("imageList") String[] imageList;


    protected JContentAttribute() {
    }

    public String getImage() {
        return image == null ? "" : image;
    }

    public String getImageWide() {
        return imageWide == null ? "" : imageWide;
    }

    /**
     * Unlike the string getters, this can return null.
     */
    public String[] getImageList() {
        return imageList;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageWide(String imageWide) {
        this.imageWide = imageWide;
    }

    public void setImageList(String[] imageList) {
        this.imageList = imageList;
    }

    /**
     * Subclasses call this first and then read their own fields, so this read order must match
     * writeToParcel.
     */
    protected JContentAttribute(Parcel parcel) {
        this.image = parcel.readString();
        this.imageWide = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.image);
        dest.writeString(this.imageWide);
    }
}
