/*
 * Deserializes article comment entries from a server JSON response into objects that extend
 * Comment with the article's title, image, publisher, timestamp, comment count and category id.
 * parseTopComments is the only method here that builds them. pinned and highlighted are local
 * flags that start false and change only through their setters.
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
public class ArticleComment extends Comment {

    @SerializedName("articleTitle")
    private String articleTitle;

    @SerializedName("articleComments")
    private int articleComments;

    @SerializedName("publisherName")
    private String publisherName;

    @SerializedName("articleTs")
    private long articleTimestamp;

    @SerializedName("articleImage")
    private String articleImage;

    @SerializedName("catId")
    private int catId;

    private boolean pinned = false;

    private boolean highlighted = false;

    public boolean isPinned() { return pinned; }

    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public boolean isHighlighted() { return highlighted; }

    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }

    public String getArticleTitle() {
        return articleTitle;
    }

    public int getArticleComments() {
        return articleComments;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public long getArticleTimestamp() {
        return articleTimestamp;
    }

    public String getArticleImage() {
        return articleImage;
    }

    public int getCatId() {
        return catId;
    }

    /**
     * Returns an empty list rather than null when the input has no usable "comments" entry;
     * JSONObject.isNull is true both for an absent key and for an explicit JSON null, so either
     * case skips parsing.
     */
    public static List<ArticleComment> parseTopComments(String jsonString) {
        AnnotationExclusionStrategy strategy = new AnnotationExclusionStrategy();

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(strategy)
                .addSerializationExclusionStrategy(strategy).create();

        Type listType = new TypeToken<List<ArticleComment>>() {}.getType();

        List<ArticleComment> comments = new ArrayList<ArticleComment>();

        try {
            JSONObject baseObj = new JSONObject(jsonString);

            if (baseObj.isNull("comments"))
                return comments;

            JSONArray arr = baseObj.getJSONArray("comments");
            AppLogger.log("JCommentTop", "response comments: " + arr.toString());

            // The array is turned back into a string and handed to Gson with the list TypeToken,
            // so each element is read through the SerializedName mappings of this class and of
            // Comment.
            return gson.fromJson(arr.toString(), listType);
        } catch (Exception ex) {
            AppLogger.log("JCommentTop", "Error parse list of top comment");
            ex.printStackTrace();
        }

        return comments;
    }
}
