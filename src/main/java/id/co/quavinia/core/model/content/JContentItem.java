package id.co.quavinia.core.model.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import id.co.quavinia.core.JContentAnalytic;
import id.co.quavinia.core.model.attribute.JContentAttribute;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for every list item. fromJson sends each item to the matching subclass parser based on its
 * contentType.
 */
public abstract class JContentItem implements Parcelable{

    /**
     * Bit 0x1 is pinned and bit 0x2 is hidden. Kept out of Gson, whose "flags" is JNewsContent's.
     */
    private transient int flags;

    protected JContentItem(){
    }



    @SerializedName("contentType")
    int contentType;
    @SerializedName("displayType")
    int displayType;
    @SerializedName("analytics")
    JContentAnalytic analytics;
    @SerializedName("attributes")
    JContentAttribute attributes;



    //this represent the position of this content in the list
    @SerializedName("inListPos")
    private int listPosition;

    public int getContentType() {
        return contentType;
    }

    public int getDisplayType() {
        return displayType;
    }

    public JContentAttribute getAttribute() {
        return attributes;
    }

    public JContentAnalytic getAnalytics(){
        // Never returns null. When no analytics were parsed, a fresh empty instance is returned on
        // each call.
        return (analytics==null)?new JContentAnalytic():analytics;
    }

    public void setListPosition(int pos){
        this.listPosition=pos;
    }

    public int getListPosition(){
        return this.listPosition;
    }

    public void setContentType(int ct){
        contentType=ct;
    }

    public void setDisplayType(int dt){
        displayType=dt;
    }

    public void setAnalytics(JContentAnalytic a){
        analytics=a;
    }

    /**
     * Ads are written as a short description string instead of Gson output.
     */
    public static String toJson(JContentItem content){
        // content type 4 is an advertisement
        if(content.getContentType()==4){
            return JAdsContent.toDescription((JAdsContent)content);
        }
        Gson g=new Gson();
        return g.toJson(content);
    }

    /**
     * Returns null when contentType is missing, when its value is outside 0 to 5, when parsing
     * fails, or when the subclass parser rejects the item.
     */
    public static JContentItem fromJson(JSONObject obj){
        try {
            if (obj.has("contentType")) {
                int contentType = obj.getInt("contentType");
                // 0-3 are news-like contents, 4 is an advertisement, 5 is a billboard
                switch (contentType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return JNewsContent.fromJson4(obj);
                    case 4:
                        return JAdsContent.adsFromJson(obj);
                    case 5:

                        return JBillboardContent.billboardFromJson(obj);
                }
            } else {
                return null;
            }
        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public boolean isPinned(){
        return (flags&0x1)==0x1;
    }

    public boolean isHidden(){
        return (flags&0x2)==0x2;
    }

    /**
     * Clearing pinned keeps only the hidden bit: flags 3 becomes 2, and flags 1 becomes 0.
     */
    public void setPinned(boolean pinned){
        if(pinned){
            flags|=0x1;
        }else{
            if((flags&0x2)==0x2){
                flags=2;
            }else{
                flags=0;
            }
        }
    }

    /**
     * Clearing hidden keeps only the pinned bit: flags 3 becomes 1, and flags 2 becomes 0.
     */
    public void setHidden(boolean hidden){
        if(hidden){
            flags|=0x2;
        }else{
            if((flags&0x1)==0x1){
                flags=1;
            }else {
                flags = 0;
            }
        }
    }


    /// Parcelable implementation
    protected JContentItem(Parcel source){
        this.flags=source.readInt();
        this.contentType=source.readInt();
        this.displayType=source.readInt();
        this.analytics=(JContentAnalytic)source.readValue(JContentAnalytic.class.getClassLoader());
        this.attributes=(JContentAttribute)source.readValue(JContentAttribute.class.getClassLoader());
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(this.flags);
        dest.writeInt(this.contentType);
        dest.writeInt(this.displayType);
        dest.writeValue(this.analytics);
        dest.writeValue(this.attributes);
    }


}
