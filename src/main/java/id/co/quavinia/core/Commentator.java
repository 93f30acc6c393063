/*
 * Holds a commentator's summary from a server response (id, name, comment total, liked count and
 * picture URL) and parses a list of them from the "commentators" array of a JSON object. The
 * string getters return an empty string instead of null.
 */
package id.co.quavinia.core;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import id.co.quavinia.util.AnnotationExclusionStrategy;
import id.co.quavinia.util.AppLogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Commentator {

    @SerializedName("userId")
    private long userId;

    @SerializedName("userName")
    private String userName;

    @SerializedName("totalComment")
    private long totalComments;

    @SerializedName("tCommentLiked")
    private long commentsLiked;

    @SerializedName("userPicUrl")
    private String userPicUrl;

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public long getTotalComments() {
        return totalComments;
    }

    public long getCommentsLiked() {
        return commentsLiked;
    }

    public String getUserPicUrl() {
        return userPicUrl == null ? "" : userPicUrl;
    }

    /**
     * Returns an empty list when "commentators" is absent or JSON null. It also returns one when
     * any step throws, such as on malformed input or a value that is not an array. Otherwise the
     * array text is parsed again by Gson into the list type.
     */
    public static List<Commentator> parseCommentators(String jsonString) {
        AnnotationExclusionStrategy strategy = new AnnotationExclusionStrategy();

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(strategy)
                .addSerializationExclusionStrategy(strategy).create();

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // Commentator objects rather than maps.
        Type listType = new TypeToken<List<Commentator>>() {}.getType();

        List<Commentator> comments = new ArrayList<Commentator>();

        try {
            JSONObject baseObj = new JSONObject(jsonString);
            if(baseObj.isNull("commentators"))
                return comments;

            JSONArray arr = baseObj.getJSONArray("commentators");
            AppLogger.log("JCommentator", "response commentator: " + arr.toString());
            return gson.fromJson(arr.toString(), listType);
        } catch (Exception ex) {
            AppLogger.log("JCommentator", "Error parse list of top commentator");
            ex.printStackTrace();
        }

        return comments;
    }
}
