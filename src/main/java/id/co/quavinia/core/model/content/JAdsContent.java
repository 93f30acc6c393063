package id.co.quavinia.core.model.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import id.co.quavinia.core.JContentAnalytic;
import id.co.quavinia.core.model.attribute.JAdsAttribute;
import id.co.quavinia.core.model.attribute.JContentAttribute;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad list item. Only highlighted survives parceling; the loaded ad object and its views are
 * transient and never written, so they are lost after unparceling.
 */
public class JAdsContent extends JContentItem implements Parcelable{

    private transient boolean highlighted=false; //by default the ads is not highlighted
    private transient Object ad;
    private transient View adView=null;
    private transient NativeAdView nativeAdView=null;

    @Override
    public JContentAttribute getAttribute() {
        return getAdsAttribute();
    }

    JAdsContent(){

    }

    /**
     * Must read in the same order writeToParcel writes: the base fields first, then one byte for
     * highlighted.
     */
    JAdsContent(Parcel source){
        super(source);
        this.highlighted=source.readByte()!=0;
    }

    /**
     * Returns null when contentType, displayType or attributes is missing, when the attributes do
     * not parse, or on any JSONException. A missing analytics key is allowed.
     */
    public static JAdsContent adsFromJson(JSONObject obj){
        JAdsContent c=null;
        try {
            c = new JAdsContent();
            int contentType=0;
            if(obj.has("contentType")){
                contentType=obj.getInt("contentType");
                // The parsed contentType is kept as given, but getContentType always reports 4 for
                // this class.
                c.contentType=contentType;
            }else{
                return null;
            }
            if(obj.has("displayType")){
                c.displayType=obj.getInt("displayType");
            }else{
                return null;
            }
            if(obj.has("attributes")){
                c.attributes= JAdsAttribute.fromJson(obj.getJSONObject("attributes"));
                if(c.attributes==null){
                    //the attributes could not be parsed, so this content is considered invalid
                    c=null;
                }
            }else{
                c=null;
            }
            if(c!=null && obj.has("analytics")){
                c.analytics=JContentAnalytic.parseAnalytic(obj.getJSONObject("analytics"));
            }
        } catch (JSONException e) {
            c=null;
            e.printStackTrace();
        }
        return c;
    }

    public JAdsAttribute getAdsAttribute(){
        return (JAdsAttribute) super.getAttribute();
    }

    @Override
    public int getContentType() {
        // content type of advertisements
        return 4;
    }

    public boolean isHighlighted(){
        return highlighted;
    }

    public void setHighlighted(boolean pinned){
        this.highlighted=pinned;
    }

    /**
     * Maps the ad by runtime class: 0 for NativeAd, 1 for NativeAppInstallAd, 2 for NativeContentAd, and -1 when no ad is set
     * or the ad is some other type.
     */
    public int getAdType(){
        if(ad instanceof NativeAd){
            return 0;
        }else if(ad instanceof NativeAppInstallAd){
            return 1;
        }else if(ad instanceof NativeContentAd){
            return 2;
        }
        return -1;
    }

    public NativeAd getNativeAd(){
        return (ad instanceof NativeAd)?(NativeAd)ad:null;
    }

    public NativeAppInstallAd getAdMobAd(){
        return (ad instanceof NativeAppInstallAd)?(NativeAppInstallAd)ad:null;
    }

    public NativeContentAd getPublisherAd(){
        return (ad instanceof NativeContentAd)?(NativeContentAd)ad:null;
    }

    /**
     * Any object is accepted here; one that matches none of the known types makes getAdType return
     * -1 and every typed getter return null.
     */
    public void setAd(Object ad){
        this.ad=ad;
    }

    /**
     * Writes enum ordinals, so the source 2 and layout type 1 give "{source:2, desc:{id:"x",
     * layoutType:1}}". Throws if the attribute, its source or its desc is null.
     */
    public static String toDescription(JAdsContent content){
        JAdsAttribute adsAttribute=content.getAdsAttribute();
        return String.format(Locale.getDefault(),"{source:%d, desc:{id:\"%s\", layoutType:%d}}",adsAttribute.getSource().ordinal(),adsAttribute.getDesc().getUnitId(),adsAttribute.getDesc().getLayoutType().ordinal());
    }

    public View getAdView(){
        return adView;
    }

    public void setAdView(android.view.View view){
        adView=view;
    }

    public NativeAdView getNativeAdView(){
        return nativeAdView;
    }

    public void setNativeAdView(NativeAdView adView){
        this.nativeAdView=adView;
    }

    /// Parcelable methods
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // highlighted is written as one byte, 1 or 0, and read back as nonzero.
        dest.writeByte((byte) (highlighted?1:0));
    }


    public static final Parcelable.Creator<JAdsContent> CREATOR = new Parcelable.Creator<JAdsContent>() {
        @Override
        public JAdsContent createFromParcel(Parcel source) {
            return new JAdsContent(source);
        }

        @Override
        public JAdsContent[] newArray(int size) {
            return new JAdsContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
