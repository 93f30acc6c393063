/*
 * Describes one ad slot for the AdMob, Facebook and native-advance descriptors. The base class
 * holds only the layout type, which defaults to KNormal, and requires a unit id from each
 * subclass. Each subclass parcels by calling the base constructor and writeToParcel first and then
 * handling its own fields. As a result, the layout type is always the first value in the parcel.
 */
package id.co.quavinia.ads;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class BabeAdItemDesc implements Parcelable {

    public enum LayoutType {

        KNormal(0),
        KBig(1)
        ;

        private final int code;

        LayoutType(final int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            final String result;

            // Only code 0 gives the normal-layout text; every other code, which here means KBig,
            // falls through to the big-image text.
            switch (code) {
                case 0:
                    result = "Normal ads layout";
                    break;
                default:
                    result = "Big image ads layout";
            }

            return result;
        }
    }

    private LayoutType layoutType;

    // region Constructors
    protected BabeAdItemDesc() {
        layoutType = LayoutType.KNormal;
    }
    // endregion

    // region Parcel Constructor
    protected BabeAdItemDesc(final Parcel in) {
        this.layoutType = (LayoutType)in.readValue(LayoutType.class.getClassLoader());
    }
    // endregion

    // region Getters and Setters

    public void setLayoutType(final LayoutType layoutType) {
        this.layoutType = layoutType;
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    public abstract String getUnitId();
    // endregion

    // region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flag) {
        parcel.writeValue(layoutType);
    }
    // endregion
}
