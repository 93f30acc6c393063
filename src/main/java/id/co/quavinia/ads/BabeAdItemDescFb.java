/*
 * Describes a Facebook ad slot that adds only a unit id, empty by default, to the inherited layout
 * type. The package-private constructor leaves CREATOR as the way in for other code. The private
 * constructor reads the unit id after super(in) has taken the layout type, matching the order
 * writeToParcel uses.
 */
package id.co.quavinia.ads;

import android.os.Parcel;
import android.os.Parcelable;

public class BabeAdItemDescFb extends BabeAdItemDesc implements Parcelable {

    private String unitId;

    // region Constructors
    BabeAdItemDescFb() {
        unitId = "";
    }
    // endregion

    // region Private Constructor
    private BabeAdItemDescFb(final Parcel in) {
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

    public static final Parcelable.Creator<BabeAdItemDescFb> CREATOR = new Parcelable.Creator<BabeAdItemDescFb>() {
        @Override
        public BabeAdItemDescFb createFromParcel(Parcel in) {
            return new BabeAdItemDescFb(in);
        }

        @Override
        public BabeAdItemDescFb[] newArray(int size) {
            return new BabeAdItemDescFb[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flag) {
        // Calling super first puts the layout type ahead of the unit id, which is the order the
        // parcel constructor expects.
        super.writeToParcel(parcel, flag);

        parcel.writeString(unitId);
    }
    // endregion
}
