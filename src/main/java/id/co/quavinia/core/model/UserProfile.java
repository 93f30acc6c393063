/*
 * Plain Gson target: the annotations map the JSON keys onto private fields, and the getters only
 * read them back.
 */
package id.co.quavinia.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user's public profile, the "data" of /profile/detailUser; keys as in the login reply.
 */
public class UserProfile {

    @SerializedName("name")
    private String name;
    @SerializedName("userAvatar")
    private String avatarUrl;
    /**
     * A reply without userType leaves this at 0, so the user does not count as verified.
     */
    @SerializedName("userType")
    private int verifiedStatus;

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * 1 marks a verified user.
     */
    public int getVerifiedStatus() {
        return verifiedStatus;
    }
}
