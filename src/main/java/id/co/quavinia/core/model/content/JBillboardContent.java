package id.co.quavinia.core.model.content;

import android.os.Parcel;
import android.os.Parcelable;

import id.co.quavinia.core.JContentAnalytic;
import id.co.quavinia.core.model.attribute.JBillboardAttribute;
import id.co.quavinia.core.model.attribute.JContentAttribute;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billboard content object
 */
public class JBillboardContent extends JContentItem implements Parcelable{
    @Override
    public JContentAttribute getAttribute() {
        return getBillboardAttribute();
    }

    private JBillboardContent(){
        super();
    }


    public JBillboardAttribute getBillboardAttribute(){
        return (JBillboardAttribute) super.getAttribute();
    }


    /**
     * Matches any item whose contentType is 5, then casts it to JBillboardContent. A different
     * subclass that carries type 5 throws ClassCastException. hashCode is not overridden to agree
     * with this.
     */
    @Override
    public boolean equals(Object obj) {
        // content type 5 is billboard
        if(obj instanceof JContentItem && ((JContentItem)obj).contentType== 5){
            // Ids are compared with ==, which tests value only if getId returns a primitive.
            if(this.getBillboardAttribute().getId()== ((JBillboardContent)obj).getBillboardAttribute().getId()){
                return true;
            }
        }
        return false;
    }

    /**
     * Same rules as the other parsers. A missing key, unparseable attributes or a JSONException
     * gives null, and a missing analytics is allowed.
     */
    public static JBillboardContent billboardFromJson(JSONObject obj){
        JBillboardContent c=null;
        try {
            c = new JBillboardContent();
            int contentType=0;
            if(obj.has("contentType")){
                contentType=obj.getInt("contentType");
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
                c.attributes=JBillboardAttribute.fromJson(obj.getJSONObject("attributes"));
                if(c.attributes==null){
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

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // There are no fields of its own, so the parcel layout is exactly the base layout.
        super.writeToParcel(dest, flags);
    }

    private JBillboardContent(Parcel source){
        super(source);

    }

    public static final Parcelable.Creator<JBillboardContent> CREATOR = new Parcelable.Creator<JBillboardContent>() {
        @Override
        public JBillboardContent createFromParcel(Parcel source) {
            return new JBillboardContent(source);
        }

        @Override
        public JBillboardContent[] newArray(int size) {
            return new JBillboardContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


}
