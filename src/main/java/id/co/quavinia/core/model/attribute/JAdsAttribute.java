/*
 * Describes one ad slot inside content: a position number, an ad network, a network-specific item
 * description, and a placement type that defaults to the article list. An instance is built from
 * JSON by fromJson or rebuilt from a Parcel. The Parcel constructor must read fields in the order
 * writeToParcel writes them, after the image strings handled by the superclass.
 */
package id.co.quavinia.core.model.attribute;

import android.os.Parcel;
import android.os.Parcelable;

import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.ads.BabeAdItemDesc;

import org.json.JSONException;
import org.json.JSONObject;

public class JAdsAttribute extends JContentAttribute implements Parcelable {
    /**
     * fromJson never sets the type, so a parsed attribute keeps KArticleList unless setType is
     * called.
     */
    private AdViewFactory.AdPlacement type = AdViewFactory.AdPlacement.KArticleList;
    private int position;
    private AdViewFactory.AdNetwork source;
    private BabeAdItemDesc desc;

    @SuppressWarnings("unused")
    public static final Creator<JAdsAttribute> CREATOR = new Creator<JAdsAttribute>() {
        public JAdsAttribute createFromParcel(Parcel source) {
            return new JAdsAttribute(source);
        }

        public JAdsAttribute[] newArray(int size) {
            return new JAdsAttribute[size];
        }
    };

    private JAdsAttribute() {

    }

    /**
     * Reads in writeToParcel's order: the superclass image strings first, then position, source,
     * desc and type.
     */
    private JAdsAttribute(Parcel parcel) {
        super(parcel);

        this.position = parcel.readInt();
        this.source = (AdViewFactory.AdNetwork) parcel.readValue(AdViewFactory.AdNetwork.class.getClassLoader());
        this.desc = (BabeAdItemDesc) parcel.readValue(BabeAdItemDesc.class.getClassLoader());
        this.type =  (AdViewFactory.AdPlacement) parcel.readValue(AdViewFactory.AdPlacement.class.getClassLoader());
    }

    public int getPosition() {
        return position;
    }

    /**
     * Maps the position number to a slot: 0 is under the article body, 1 above the title, 2 under
     * the title. Any other value, such as 3 or -1, maps to the article list.
     */
    public AdViewFactory.ArticleAdPosition getPlacement() {
        AdViewFactory.ArticleAdPosition placement;
        switch (this.position) {
            case 0:
                placement = AdViewFactory.ArticleAdPosition.KArticleDetailUnderBody;
                break;

            case 1:
                placement = AdViewFactory.ArticleAdPosition.KArticleDetailAboveTitle;
                break;

            case 2:
                placement = AdViewFactory.ArticleAdPosition.KArticleDetailUnderTitle;
                break;

            default:
                placement = AdViewFactory.ArticleAdPosition.KArticleList;
        }

        return placement;
    }

    public AdViewFactory.AdNetwork getSource() {
        return source;
    }

    public BabeAdItemDesc getDesc() {
        return desc;
    }

    public AdViewFactory.AdPlacement getType() {
        return type;
    }

    public void setType(AdViewFactory.AdPlacement type) {
        this.type = type;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDesc(BabeAdItemDesc desc) {
        this.desc = desc;
    }

    /**
     * Absent keys keep their defaults: position 0, which getPlacement maps to under the body, and
     * a null source and desc. A source code outside 0 to 3 also leaves source null.
     */
    public static JAdsAttribute fromJson(JSONObject jsonObject) {
        JAdsAttribute jAdsAttribute = null;
        try {
            jAdsAttribute = new JAdsAttribute();
            if (jsonObject.has("pos")) {
                jAdsAttribute.position = jsonObject.getInt("pos");
            }

            if (jsonObject.has("source")) {
                final int networkCode = jsonObject.getInt("source");
                switch (networkCode) {
                    case 0:
                        jAdsAttribute.source = AdViewFactory.AdNetwork.KFacebook;
                        break;

                    case 1:
                        jAdsAttribute.source = AdViewFactory.AdNetwork.KAdMob;
                        break;

                    case 2:
                        jAdsAttribute.source = AdViewFactory.AdNetwork.KMobCore;
                        break;

                    case 3:
                        jAdsAttribute.source = AdViewFactory.AdNetwork.KNativeAdvance;
                        break;
                }
            }

            if (jsonObject.has("desc")) {
                // The desc parser is chosen by reading the source code again here. An object with
                // desc but no source therefore makes getInt throw, and the whole result becomes
                // null. Code 2 has no desc parser, so desc stays null.
                final int networkCode = jsonObject.getInt("source");
                switch (networkCode) {
                    case 0:
                        jAdsAttribute.desc = AdViewFactory.parseFbItemDesc(jsonObject.getJSONObject("desc"));
                        break;

                    case 1:
                        jAdsAttribute.desc = AdViewFactory.parseAdMobItemDesc(jsonObject.getJSONObject("desc"));
                        break;

                    case 3:
                        jAdsAttribute.desc = AdViewFactory.parseNativeAdvanceItemDesc(jsonObject.getJSONObject("desc"));
                        break;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            jAdsAttribute = null;
        }

        return jAdsAttribute;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(this.position);
        dest.writeValue(this.source);
        dest.writeValue(this.desc);
        dest.writeValue(this.type);
    }
}
