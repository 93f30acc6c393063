/*
 * Holds one billboard item: header, header icon, title, background colour, images, and an action
 * code with a target string of the kind TargetRouter takes. fromJson accepts an object only when
 * its id, action and target pass the checks below and returns null otherwise. Getters turn null
 * strings into "". Parcel reading and writing follow the same field order, after the superclass
 * image strings.
 */
package id.co.quavinia.core.model.attribute;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class JBillboardAttribute extends JContentAttribute implements Parcelable {
    @SerializedName("id") private long id;
    @SerializedName("header") private String header;
    @SerializedName("headerIcon") private String headerIcon;
    @SerializedName("title") private String title;
    @SerializedName("action") private int action;
    @SerializedName("target") private String target;
    @SerializedName("bgColor") private String bgColor;

    @SuppressWarnings("unused")
    public static final Creator<JBillboardAttribute> CREATOR = new Creator<JBillboardAttribute>() {
        public JBillboardAttribute createFromParcel(Parcel source) {
            return new JBillboardAttribute(source);
        }

        public JBillboardAttribute[] newArray(int size) {
            return new JBillboardAttribute[size];
        }
    };

    private JBillboardAttribute() {

    }

    public long getId() {
        return id;
    }

    public String getHeader() {
        return header == null ? "" : header;
    }

    public String getHeaderIcon() {
        return headerIcon == null ? "" : headerIcon;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public int getAction() {
        return action;
    }

    public String getTarget() {
        return target == null ? "" : target;
    }

    /**
     * A null or empty colour falls back to black. Color.BLACK is 0xFF000000, the mask keeps
     * 0x000000, and the format gives #000000.
     */
    public String getBgColor() {
        if (bgColor == null || bgColor.equals("")) {
            return String.format("#%06X", (0xFFFFFF & Color.BLACK));
        }
        return bgColor;
    }

    /**
     * Returns a billboard only if id and action are present, action is 0 to 3, and target is
     * present. The target must also be non-empty, except for action 0. For example,
     * {"id":4,"action":2,"target":""} gives null, while the same object with action 0 is kept.
     */
    public static JBillboardAttribute fromJson(JSONObject jObject) {
        JBillboardAttribute jAttribute = null;
        try {
            jAttribute = new JBillboardAttribute();
            if (jObject.has("header")) {
                jAttribute.header = jObject.getString("header");
            }

            if (jObject.has("headerIcon")) {
                jAttribute.headerIcon = jObject.getString("headerIcon");
            }

            if (jObject.has("title")) {
                jAttribute.title = jObject.getString("title");
            }

            if (jObject.has("bgColor")) {
                jAttribute.bgColor = jObject.getString("bgColor");
            }

            if (jObject.has("image")) {
                jAttribute.image = jObject.getString("image");
            }

            if (jObject.has("imageWide")) {
                jAttribute.imageWide = jObject.getString("imageWide");
            }

            // The action and target are read only when id is present, and the object is returned
            // only from the innermost check. A JSONException also ends in null.
            if (jObject.has("id")) {
                jAttribute.id = jObject.getLong("id");
                if (jObject.has("action")) {
                    jAttribute.action = jObject.getInt("action");
                    if (jAttribute.action >= 0 && jAttribute.action <= 3) {
                        if (jObject.has("target")) {
                            jAttribute.target = jObject.getString("target");
                            if (jAttribute.action == 0 || !jAttribute.target.isEmpty()) {
                                return jAttribute;
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads in writeToParcel's order, after the superclass image strings.
     */
    private JBillboardAttribute(Parcel parcel) {
        super(parcel);

        this.id = parcel.readLong();
        this.header = parcel.readString();
        this.headerIcon = parcel.readString();
        this.title = parcel.readString();
        this.action = parcel.readInt();
        this.target = parcel.readString();
        this.bgColor = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(this.id);
        dest.writeString(this.header);
        dest.writeString(this.headerIcon);
        dest.writeString(this.title);
        dest.writeInt(this.action);
        dest.writeString(this.target);
        dest.writeString(this.bgColor);
    }
}
