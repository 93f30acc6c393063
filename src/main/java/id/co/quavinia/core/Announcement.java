package id.co.quavinia.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.util.AnnotationExclusionStrategy;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Announcement parsed from the announcement JSON, holding a message and an optional button.
 */
public class Announcement extends JContentItem implements Parcelable {
    /**
     * Raw field values as read by Gson; the fields are final because they are only ever set by
     * Gson or by the Parcel constructor.
     */
    @SerializedName("type") private final int type;
    @SerializedName("state") private final int state;
    @SerializedName("version_current") private final int versionCurrent;
    @SerializedName("version_supported") private final int versionSupported;
    @SerializedName("button") private final AnnouncementButton button;
    @SerializedName("message") private final AnnouncementMessage message;

    /** Return the type of this announcement */
    public int getType() {
        return type;
    }

    /** Return the current version in absolute number format */
    public int getVersionCurrent() {
        return versionCurrent;
    }

    /** Return the state of this version */
    private int getState() {
        return state;
    }

    /** Return the message text associated with this version. */
    public String getMessageText() {
        return message.getText();
    }

    /** Return the link associated with this version. */
    public String getLink() {
        // Type 0 carries a button link. Any other type reports its current version as a string so
        // that isApplicable can compare it.
        if (type == 0) {
            return button.getLink();
        } else {// other types return the current version instead
            return String.valueOf(getVersionCurrent());
        }
    }

    /** Return the type of the button */
    public int getButtonType() {
        return button.getType();
    }

    /** Return 0 (invisible), 1 (visible). Invisible if {@link #getButtonImage()} and
     * {@link #getButtonImageWide()} are empty string. */
    public int getButtonVisibility() {
        // Visible (1) when either image URL is non-blank. Both fields must be non-null or trim()
        // throws.
        return button.getImage().trim().equals("") && button.getImageWide().trim().equals("") ? 0 : 1;
    }

    /** Return button image URL */
    public String getButtonImage() {
        return button.getImage();
    }

    /** Return button wide image URL */
    public String getButtonImageWide() {
        return button.getImageWide();
    }

    /** Return button text */
    public String getButtonText() {
        return button.getText();
    }

    @Override public int getContentType() {
        // Fixed content-type marker for announcements, kept distinct from other JContentItem
        // kinds.
        return -2;
    }

    /** Check whether the announcement matches the stored announcement data: the link for type 0,
     * the version number otherwise */
    public boolean isApplicable() {
        // Compares against what PrefManager has stored. For non-zero types getLink() is the
        // version number as text, so Integer.valueOf turns it back into an int.
        if (type == 0) {
            return Managers.getPrefManager().getAnnouncementLastId().equals(getLink());
        } else {
            return Managers.getPrefManager().getAnnouncementLastVersion() == Integer.valueOf(getLink());
        }
    }

    /** Parse JSON Array of announcements */
    public static ArrayList<Announcement> parseAnnouncements(String json) {
        // The same exclusion strategy is used in both directions, so fields excluded when writing
        // are also skipped when reading.
        AnnotationExclusionStrategy strategy = new AnnotationExclusionStrategy();
        Gson gson = new GsonBuilder().addDeserializationExclusionStrategy(strategy).addSerializationExclusionStrategy(strategy).create();
        Type type = new TypeToken<List<Announcement>>() {}.getType();
        ArrayList<Announcement> announcements;
        try {
            // Any parse failure yields an empty list instead of propagating. A null or empty json
            // string can make fromJson return null, which the catch does not cover.
            announcements = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            announcements = new ArrayList<Announcement>();
        }
        return announcements;
    }

    /** From all the announcements, select at most one announcement with priority */
    public static Announcement selectAnnouncement(Context context, ArrayList<Announcement> announcements) {
        // Scans in list order. The first type-0 entry that qualifies wins immediately. Otherwise
        // the last type-1 entry newer than the installed version code is returned, or null.
        Announcement newer = null;
        for (int i = 0; i < announcements.size(); ++ i) {
            if (announcements.get(i).getType() == 1 && announcements.get(i).getVersionCurrent() > AppUtils.getVersionCode(context)) {
                newer = announcements.get(i);
            }
            if (announcements.get(i).getType() == 0) {
                // A type-0 entry that does not match the stored link is treated as new and shown
                // at once.
                if (!announcements.get(i).isApplicable()) {
                    return announcements.get(i);
                } else {// version is applicable, proceed to check state
                    // State 0 on an already-seen entry is shown again unless the user chose to
                    // ignore it.
                    if (announcements.get(i).getState() == 0) {
                        if (!Managers.getPrefManager().isAnnouncementOnHide()) {
                            return announcements.get(i);
                        }
                    }
                }
            }
        }
        return newer;
    }

    /** Find newer announcement version */
    public static Announcement findNewerAnnouncement(Context context, ArrayList<Announcement> announcements) {
        /** Do we have newer version? */
        Announcement newer = null;
        // Unlike selectAnnouncement, this stops at the first newer type-1 entry, so list order
        // decides which one is returned.
        for (int i = 0; i < announcements.size(); ++ i) {
            if (announcements.get(i).getType() == 1 && announcements.get(i).getVersionCurrent() > AppUtils.getVersionCode(context)) {
                newer = announcements.get(i);
                break;
            }
        }
        return newer;
    }

    /** Save downloaded announcements into file */
    public static void saveAnnouncements(Context context, String json) {
        // Overwrites the single cached file. loadAnnouncements reads the same name, so the two
        // names must stay equal.
        AppUtils.saveToFile(context, "app_announcement.json", json);
    }

    public static String loadAnnouncements(Context context) {
        return AppUtils.readFromFile(context, "app_announcement.json");
    }

    /** Reflection of message button */
    private class AnnouncementButton {
        @SerializedName("type") private int type;
        @SerializedName("text") private String text;
        @SerializedName("link") private String link;
        @SerializedName("image") private String image;
        @SerializedName("image_wide") private String imageWide;

        public String getText() {
            return text;
        }
        public int getType() {
            return type;
        }
        public String getLink() {
            return link;
        }
        public String getImage() {
            return image;
        }
        public String getImageWide() {
            return imageWide;
        }
    }

    /** Reflection of message text */
    private class AnnouncementMessage {
        @SerializedName("text") private String text;

        public String getText() {
            return text;
        }
    }

    // ---------- Parcel implementation ----------

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The superclass state comes first, and the Parcel constructor reads it back first. The
        // field order here must match that constructor exactly.
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
        dest.writeInt(state);
        dest.writeInt(versionCurrent);
        dest.writeInt(versionSupported);
        // The inner objects are written as JSON strings; the constructor below reads them back in
        // the same order.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(button));
        dest.writeString(gson.toJson(message));
    }

    public static final Creator<Announcement> CREATOR = new Creator<Announcement>() {
        @Override public Announcement createFromParcel(Parcel source) {
            return new Announcement(source);
        }
        @Override public Announcement[] newArray(int size) {
            return new Announcement[size];
        }
    };

    private Announcement(Parcel source) {
        super(source);
        this.type = source.readInt();
        this.state = source.readInt();
        this.versionCurrent = source.readInt();
        this.versionSupported = source.readInt();
        Gson gson = new Gson();
        this.button = gson.fromJson(source.readString(), AnnouncementButton.class);
        this.message = gson.fromJson(source.readString(), AnnouncementMessage.class);
    }
}
