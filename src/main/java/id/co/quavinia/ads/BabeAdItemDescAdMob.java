/*
 * Describes an AdMob ad slot as a unit id plus a width and a height, starting as an empty id and
 * 300 by 100. The no-argument constructor is package-private, so code elsewhere gets instances
 * only by unparceling through CREATOR. Each setter logs the new value through AppLogger, which
 * prints only in pre-release builds. Parceling writes the base layout type, then the unit id,
 * width and height, and the private constructor reads them back in that same order.
 */
package id.co.quavinia.ads;

import android.os.Parcel;
import android.os.Parcelable;

import id.co.quavinia.util.AppLogger;

public class BabeAdItemDescAdMob extends BabeAdItemDesc {

    private String unitId;

    private int width;

    private int height;

    // region Constructors
    BabeAdItemDescAdMob() {
        unitId = "";
        width   = 300;
        height  = 100;
    }
    // endregion

    // region Private Constructor
    private BabeAdItemDescAdMob(final Parcel in) {
        super(in);

        unitId = in.readString();
        width = in.readInt();
        height = in.readInt();
    }
    // endregion

    // region Getters and Setters
    public void setUnitId(final String unitId) {
        AppLogger.log("BabeAdItemDescAdMob", "setUnitId: " + unitId);
        this.unitId = unitId;
    }

    public String getUnitIdValue() {
        return unitId;
    }

    /**
     * Delegates to getUnitIdValue, so both getters always return the same field.
     */
    @Override
    public String getUnitId() {
        return getUnitIdValue();
    }

    public void setWidth(final int width) {
        AppLogger.log("BabeAdItemDescAdMob", "setWidth: " + width);
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(final int height) {
        AppLogger.log("BabeAdItemDescAdMob", "setHeight: " + height);
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
    // endregion

    // region Parcelable

    public static final Parcelable.Creator<BabeAdItemDescAdMob> CREATOR = new Parcelable.Creator<BabeAdItemDescAdMob>() {
        @Override
        public BabeAdItemDescAdMob createFromParcel(Parcel in) {
            return new BabeAdItemDescAdMob(in);
        }

        @Override
        public BabeAdItemDescAdMob[] newArray(int size) {
            return new BabeAdItemDescAdMob[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flag) {
        // This order must match the parcel constructor: layout type, unit id, width, then height.
        // Changing one side without the other shifts every value that is read back.
        super.writeToParcel(parcel, flag);

        parcel.writeString(unitId);
        parcel.writeInt(width);
        parcel.writeInt(height);
    }
    // endregion
}
