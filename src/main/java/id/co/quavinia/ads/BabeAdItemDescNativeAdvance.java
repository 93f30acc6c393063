/*
 * Describes a native-advance ad slot with a unit id, empty until setUnitId is called, on top of
 * the inherited layout type. Parceling appends the unit id after the base layout type. The private
 * constructor reads it after super(in), so the write and read sides must keep the same sequence.
 */
package id.co.quavinia.ads;

import android.os.Parcel;
import android.os.Parcelable;

public class BabeAdItemDescNativeAdvance extends BabeAdItemDesc implements Parcelable {

    private String unitId;

    // region Constructors
    BabeAdItemDescNativeAdvance() {
        unitId = "";
    }
    // endregion

    // region Private Constructor
    private BabeAdItemDescNativeAdvance(final Parcel in) {
        super(in);
        unitId = in.readString();
    }
    // endregion

    // region Getters and Setters
    public void setUnitId(final String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }
    // endregion

    // region Parcelable

    public static final Parcelable.Creator<BabeAdItemDescNativeAdvance> CREATOR = new Parcelable.Creator<BabeAdItemDescNativeAdvance>() {
        @Override
        public BabeAdItemDescNativeAdvance createFromParcel(Parcel in) {
            return new BabeAdItemDescNativeAdvance(in);
        }

        @Override
        public BabeAdItemDescNativeAdvance[] newArray(int size) {
            return new BabeAdItemDescNativeAdvance[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flag) {
        // The base layout type goes first and the unit id second, mirroring the reads in the
        // parcel constructor.
        super.writeToParcel(parcel, flag);

        parcel.writeString(unitId);
    }
    // endregion
}
