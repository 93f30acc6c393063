/*
 * Holds one news article with its comments, ads and related lists, and loads its body and metadata
 * either from the local ContentRepository cache or through BabeApiClient. loadDetail and
 * refreshFromCache choose between cache and network; the fetchArticle callback then either stores
 * only the body (saveArticleBody) or updates all metadata and saves the whole item (parseArticle).
 * Results go to the ContentCallback from setListener, so it must be set before those calls to be
 * notified. Comment pages come from requestPage and are read back by parseComments, which updates
 * the paging counters requestPage uses. Four boolean states share one flags byte.
 */
package id.co.quavinia.core.model.content;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import id.co.a.util.ResultCode;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.CommentStore;
import id.co.quavinia.core.JContentAnalytic;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.attribute.JContentAttribute;
import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.data.ContentRepository;
import id.co.quavinia.util.AnnotationExclusionStrategy;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.JsonListUtils;
import id.co.quavinia.util.Managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JNewsContent extends JContentItem implements Parcelable {

    /**
     * Receives the outcome of loadDetail, refreshFromCache and the network fetch: onLoaded after
     * the article is in place, onError with an ErrorCode or HTTP status otherwise.
     */
    public interface ContentCallback {
        void onError(int errorCode);

        void onLoaded();
    }

    public static final Creator<JNewsContent> CREATOR = new Creator<JNewsContent>() {
        @Override
        public JNewsContent createFromParcel(Parcel source) {
            return new JNewsContent(source);
        }

        @Override
        public JNewsContent[] newArray(int size) {
            return new JNewsContent[size];
        }
    };

    /**
     * Status of the last comment response; a value of 403 makes parseComments return
     * EErrAccessDenied.
     */
    @SerializedName(value = "statusCode")
    private int statusCode;
    @SerializedName(value = "comments")
    private List<Comment> comments = new ArrayList<>();
    @SerializedName(value = "totalComment")
    private int totalComment;
    @SerializedName(value = "totalReply")
    private int totalReply;
    /**
     * Page number that requestPage asks for next, taken from the "next" field of each parsed
     * comment response.
     */
    @SerializedName(value = "next")
    private int nextPage;
    @SerializedName(value = "pages")
    private int pages;
    /**
     * Fields marked transient are skipped by Gson, but writeToParcel and the Parcel constructor
     * still carry every one of them except the listener.
     */
    private transient List<JContentItem> contentItems;
    private transient List<JContentItem> relatedItems;
    private transient ContentCallback listener;
    private transient ArrayList<JAdsContent> detailAds;
    private transient ArrayList<JAdsContent> commentAds;
    /**
     * Bit set serialized as "flags": 0x01 read, 0x02 saved, 0x04 last ten, 0x08 from notification.
     */
    @SerializedName(value = "flags")
    private byte flags2;

    @Override
    public JContentAttribute getAttribute() {
        return this.getNewsAttribute();
    }

    public JNewsContent() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; each list is preceded by a byte
     * that is 0x01 when the list was present and anything else when it was null, so changing one
     * side without the other misaligns every later field.
     */
    private JNewsContent(Parcel in) {
        super(in);
        this.statusCode = in.readInt();
        if (in.readByte() == 0x01) {
            comments = new ArrayList<Comment>();
            in.readList(comments, Comment.class.getClassLoader());
        } else {
            comments = null;
        }
        this.totalComment = in.readInt();
        this.totalReply = in.readInt();
        this.nextPage = in.readInt();
        this.pages = in.readInt();
        if (in.readByte() == 0x01) {
            contentItems = new ArrayList<JContentItem>();
            in.readList(contentItems, JContentItem.class.getClassLoader());
        } else {
            contentItems = null;
        }
        if (in.readByte() == 0x01) {
            relatedItems = new ArrayList<JContentItem>();
            in.readList(relatedItems, JContentItem.class.getClassLoader());
        } else {
            relatedItems = null;
        }
        if (in.readByte() == 0x01) {
            detailAds = new ArrayList<JAdsContent>();
            in.readList(detailAds, JAdsContent.class.getClassLoader());
        } else {
            detailAds = null;
        }
        if (in.readByte() == 0x01) {
            commentAds = new ArrayList<JAdsContent>();
            in.readList(commentAds, JAdsContent.class.getClassLoader());
        } else {
            commentAds = null;
        }
        this.flags2 = in.readByte();
    }

    /**
     * Returns null unless contentType, displayType and attributes are all present and the
     * attributes parse to a non-null value; analytics is optional. A JSONException is printed and
     * also yields null.
     */
    public static JNewsContent fromJson4(JSONObject content) {

        JNewsContent item = null;
        try {
            JNewsContent newsContent = new JNewsContent();
            if (content.has("contentType")) {
                newsContent.contentType = content.getInt("contentType");
                if (content.has("displayType")) {
                    newsContent.displayType = content.getInt("displayType");
                    if (content.has("attributes")) {
                        newsContent.attributes = JNewsAttribute.fromJson(content.getJSONObject("attributes"));
                        if (newsContent.attributes != null) {
                            if (content.has("analytics"))
                                newsContent.analytics = JContentAnalytic.parseAnalytic(content.getJSONObject("analytics"));
                            // only a fully parsed item is returned
                            item = newsContent;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;

    }

    /**
     * The cast assumes the attributes were built as JNewsAttribute, as fromJson4 and setAttribute
     * do.
     */
    public JNewsAttribute getNewsAttribute() {
        return (JNewsAttribute) super.getAttribute();
    }

    public void setAttribute(JNewsAttribute attributes) {
        this.attributes = attributes;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setListener(ContentCallback listener) {
        this.listener = listener;
    }

    /**
     * Two items are equal when the other object's content type is 0, 1, 2 or 3 and both news
     * attributes share the same id; any other object, including null, compares unequal.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object != null && object instanceof JContentItem && (((JContentItem) object).getContentType() == 0 || ((JContentItem) object).getContentType() == 2 || ((JContentItem) object).getContentType() == 1 || ((JContentItem) object).getContentType() == 3)) {
            sameSame = this.getNewsAttribute().getId() == ((JNewsContent) object).getNewsAttribute().getId();
        }

        return sameSame;
    }

    /**
     * Setting read always clears from-notification; clearing read leaves it as it is.
     */
    public void setRead(boolean flag){
        // Each setter ORs its bit in to set it and ANDs with the complement mask to clear it.
        // Example: flags 0x09 (read and from notification), setRead(false) gives 0x09 & 0xfe =
        // 0x08.
        if (flag){
            this.flags2 |= 0x01;
            this.setFromNotification(false);
        } else
            this.flags2 &= 0xfe;
    }
    public void setSaved(boolean flag){
        if (flag)
            this.flags2 |= 0x02;
        else
            this.flags2 &= 0xfd;
    }
    public void setLastTen(boolean flag){
        if (flag)
            this.flags2 |= 0x04;
        else
            this.flags2 &= 0xfb;
    }
    public void setFromNotification(boolean flag){
        if (flag)
            this.flags2 |= 0x08;
        else
            this.flags2 &= 0xf7;
    }
    public boolean isRead(){
        return (this.flags2 & 0x01) != 0x00;
    }
    public boolean isSaved(){
        return (this.flags2 & 0x02) != 0x00;
    }
    public boolean isLastTen(){
        return (this.flags2 & 0x04) != 0x00;
    }
    public boolean isFromNotification(){
        return (this.flags2 & 0x08) != 0x00;
    }

    /**
     * Clears and drops every list and the listener. Afterwards the list getters return fresh empty
     * lists, but getComments returns null, and writeToParcel records each list as absent.
     */
    public void releaseResources() {
        if (commentAds != null) {
            commentAds.clear();
            commentAds = null;
        }
        if (relatedItems != null) {
            relatedItems.clear();
            relatedItems = null;
        }
        if (contentItems != null) {
            contentItems.clear();
            contentItems = null;
        }
        if (comments != null) {
            comments.clear();
            comments = null;
        }
        if (listener != null) {
            listener = null;
        }
        if (detailAds != null) {
            detailAds.clear();
            detailAds = null;
        }
    }

    /**
     * Removes img tags from the body, converts the rest with AppUtils.toSpanned and cuts it to 350
     * characters in landscape or 250 otherwise. Example: a 400-character text in portrait yields
     * its first 250 characters; a null body yields an empty string.
     */
    public String getSummary(Context context) {

        String summary = "";
        int length;
        if (getNewsAttribute().getContent() != null) {
            String strSnip = AppUtils.toSpanned(getNewsAttribute().getContent().replaceAll("<img.+?>", "")).toString();
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                length = 350;
            } else {
                length = 250;
            }
            summary = strSnip.length() > length ? strSnip.substring(0, length) : strSnip;
        }

        return summary;
    }

    /**
     * These getters never return null; when the field is null they hand back a new empty list that
     * is not stored, so adding to it changes nothing on this item.
     */
    public ArrayList<JAdsContent> getCommentAds() {
        return commentAds == null ? new ArrayList<JAdsContent>() : commentAds;
    }

    public ArrayList<JAdsContent> getDetailAds() {
        return detailAds == null ? new ArrayList<JAdsContent>() : detailAds;
    }

    public List<JContentItem> getContentItems() {
        return contentItems == null ? new ArrayList<JContentItem>() : contentItems;
    }

    public List<JContentItem> getRelatedItems() {
        return relatedItems == null ? new ArrayList<JContentItem>() : relatedItems;
    }

    /**
     * Sum of top-level comments and replies from the last parsed comment response.
     */
    public long getTotalCount() {
        return (totalComment + totalReply);
    }

    public int getPages() {
        return pages;
    }

    public void setNextPage(int page) {
        nextPage = page;
    }

    /**
     * Uses nextPage, which parseComments advances after each response and setNextPage can reset,
     * so pages are fetched in order as long as each response is parsed before the next request.
     */
    public Call requestPage(Context context, int sortBy, byte comment, BabeApiClient.ResultCallback resultCallback) {

        BabeApiClient client = BabeApiClient.getInstance(context);
        return client.getComments(getNewsAttribute().getId(), nextPage, sortBy, comment, false, resultCallback);
    }

    /**
     * Collects the ids of the categories returned by the settings manager for the arguments 4 and
     * false and sends them with the article and publisher ids.
     */
    public Call requestByCategories(Context context, BabeApiClient.ResultCallback resultCallback) {
        List<Category> categories = Managers.getSettingsManager().getSignificantCategories(4, false);
        int[] catIDs = new int[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            catIDs[i] = categories.get(i).getId();
        }
        return BabeApiClient.getInstance(context).getArticleInfo(getNewsAttribute().getId(), getNewsAttribute().getPublisherId(), catIDs, resultCallback);
    }

    /**
     * Returns null when no network request is made. A null or blank body is looked up in the
     * repository first; only when no stored body exists is the article fetched with refresh false,
     * which stores just the body. A body already present reports onLoaded at once.
     */
    public Call loadDetail(final Context context, String code) {

        Call call = null;
        if (getNewsAttribute().getContent() == null || (getNewsAttribute().getContent() != null && getNewsAttribute().getContent().trim().isEmpty())) {
            ContentRepository repository = new ContentRepository(context.getApplicationContext());
            repository.open();
            String requestedArticle = repository.getContentAttribute(getContentType(), getNewsAttribute().getId());
            repository.close();
            // The code argument is passed on as the locale for the request.
            if (requestedArticle == null || requestedArticle.trim().isEmpty()) {
                call = fetchArticle(context.getApplicationContext(), code, false);
            } else {
                try {
                    getNewsAttribute().setContent(requestedArticle);
                    if (listener != null)
                        listener.onLoaded();
                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    if(listener != null)
                        listener.onError(ErrorCode.EErrIllegalStructure.getCode());
                }
            }
        } else {
            if (listener != null) {
                listener.onLoaded();
            }
        }

        return call;
    }

    /**
     * With refresh false only the body is taken from the response and stored; with refresh true
     * every metadata field present is updated and the whole item is saved.
     */
    private Call fetchArticle(final Context context, String locale, final boolean refresh) {

        BabeApiClient babeApiClient = BabeApiClient.getInstance(context);
        return babeApiClient.getNewsByIdAsset(getNewsAttribute().getId(), locale, new BabeApiClient.ResultCallback() {
            @Override
            public void onResult(int statusCode, String response) {
                if (statusCode == 200) {
                    try {

                        if (!refresh) {
                            saveArticleBody(response, context);
                        } else {
                            parseArticle(response, context);
                        }
                        if (listener != null)
                            listener.onLoaded();

                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                        if (listener != null)
                            listener.onError(ErrorCode.EErrIllegalStructure.getCode());
                    }
                } else if (statusCode != ResultCode.KErrBadName.getCode()) {
                    if (listener != null)
                        listener.onError(statusCode);
                }
            }
        });
    }

    /**
     * The cache is read only when the requested code matches the current locale id, compared
     * without case; otherwise, or when no cached copy exists, the article is fetched with refresh
     * true. Returns null when the cache answered.
     */
    public Call refreshFromCache(final Context context, String code) {

        Call call = null;
        // A null code skips the cache and goes straight to the network.
        if (code != null && code.equalsIgnoreCase(LocalePrefs.getLocaleId(context))) {
            JNewsContent retrievedNews = null;
            ContentRepository repository = new ContentRepository(context.getApplicationContext());
            repository.open();
            try {
                retrievedNews = repository.getContent(this.getContentType(), this.getNewsAttribute().getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            repository.close();
            if (retrievedNews != null) {
                this.setContentType(retrievedNews.getContentType());
                this.setDisplayType(retrievedNews.getDisplayType());
                this.setAnalytics(retrievedNews.getAnalytics());
                this.getNewsAttribute().setTitle(retrievedNews.getNewsAttribute().getTitle());
                this.getNewsAttribute().setPublished(retrievedNews.getNewsAttribute().getPublished());
                this.getNewsAttribute().setPublisher(retrievedNews.getNewsAttribute().getPublisher());
                this.getNewsAttribute().setPublisherId(retrievedNews.getNewsAttribute().getPublisherId());
                this.getNewsAttribute().setTags(retrievedNews.getNewsAttribute().getTags());
                this.getNewsAttribute().setImage(retrievedNews.getNewsAttribute().getImage());
                this.getNewsAttribute().setImageList(retrievedNews.getNewsAttribute().getImageList());
                this.getNewsAttribute().setImageProfile(retrievedNews.getNewsAttribute().getImageProfile());
                this.getNewsAttribute().setImageWide(retrievedNews.getNewsAttribute().getImageWide());
                this.getNewsAttribute().setSourceUrl(retrievedNews.getNewsAttribute().getSourceUrl());
                this.getNewsAttribute().setCategoryId(retrievedNews.getNewsAttribute().getCategoryId());
                this.getNewsAttribute().setPublisher(retrievedNews.getNewsAttribute().getPublisher());
                this.getNewsAttribute().setContent(retrievedNews.getNewsAttribute().getContent());
                this.getNewsAttribute().setCategoryName(retrievedNews.getNewsAttribute().getCategoryName());
                this.getNewsAttribute().setCategoryColour(retrievedNews.getNewsAttribute().getCategoryColour());
                this.getNewsAttribute().setAnnotation(retrievedNews.getNewsAttribute().getAnnotation());
                this.getNewsAttribute().setAnnotationColor(retrievedNews.getNewsAttribute().getAnnotationColor());
                this.getNewsAttribute().setAnnotationIcon(retrievedNews.getNewsAttribute().getAnnotationIcon());
                this.getNewsAttribute().setCommentCount(retrievedNews.getNewsAttribute().getCommentCount());
                // Setting read here may clear from-notification. Last-ten and from-notification are
                // not taken from the cached copy.
                this.setRead(retrievedNews.isRead());
                this.setSaved(retrievedNews.isSaved());

                if (listener != null) {
                    listener.onLoaded();
                }

            } else {
                call = fetchArticle(context.getApplicationContext(), code, true);
            }
        } else {
            call = fetchArticle(context.getApplicationContext(), code, true);
        }

        return call;
    }

    /**
     * Reads only the body of the first element of "articles", sets it as content and stores it as
     * this item's content attribute.
     */
    private void saveArticleBody(String json, Context context) throws  Exception {
        try {
            JSONObject object = new JSONObject(json);
            JSONArray articles = object.getJSONArray("articles");
            String text = articles.getJSONObject(0).getString("body");
            getNewsAttribute().setContent(articles.getJSONObject(0).getString("body"));
            ContentRepository repository = new ContentRepository(context);
            repository.open();
            repository.setContentAttribute(this.getContentType(), this.getNewsAttribute().getId(), text);
            repository.close();
        } catch (OutOfMemoryError | JSONException e) {
            e.printStackTrace();
            throw new Exception();
        }
    }

    /**
     * Only fields present in the first article overwrite the current values; absent fields are
     * left untouched. The whole item is then saved to the repository.
     */
    private void parseArticle(String json, Context context) throws Exception {
        try {
            JSONObject object = new JSONObject(json);
            JSONArray articles = object.getJSONArray("articles");
            if (articles.getJSONObject(0).has("title")) {
                getNewsAttribute().setTitle(articles.getJSONObject(0).getString("title"));
            }
            if (articles.getJSONObject(0).has("published")) {
                getNewsAttribute().setPublished(articles.getJSONObject(0).getLong("published"));
            }
            if (articles.getJSONObject(0).has("publisher")) {
                getNewsAttribute().setPublisher(articles.getJSONObject(0).getString("publisher"));
            }
            if (articles.getJSONObject(0).has("body")) {
                getNewsAttribute().setContent(articles.getJSONObject(0).getString("body"));
            }
            if (articles.getJSONObject(0).has("categoryId")) {
                // categoryId and publisherId are read as strings and parsed, so a non-numeric
                // value throws NumberFormatException, which fetchArticle's callback also turns
                // into EErrIllegalStructure.
                getNewsAttribute().setCategoryId(Integer.parseInt(articles.getJSONObject(0).getString("categoryId")));
            }
            if (articles.getJSONObject(0).has("displayType")) {
                // A JSON null displayType becomes 0.
                setDisplayType(Byte.parseByte(articles.getJSONObject(0).isNull("displayType") ? "0" : articles.getJSONObject(0).getString("displayType")));
            }
            if (articles.getJSONObject(0).has("tags")) {
                getNewsAttribute().setTags(JsonListUtils.deserialize(articles.getJSONObject(0).getString("tags")));
            }
            if (articles.getJSONObject(0).has("image")) {
                getNewsAttribute().setImage(articles.getJSONObject(0).getString("image"));
            }
            if (articles.getJSONObject(0).has("imageList")) {
                getNewsAttribute().setImageList(articles.getJSONObject(0).has("imageList") ? JsonListUtils.deserialize(articles.getJSONObject(0).getString("imageList")) : null);
            }
            if (articles.getJSONObject(0).has("imageProfile")) {
                getNewsAttribute().setImageProfile(articles.getJSONObject(0).getString("imageProfile"));
            }
            if (articles.getJSONObject(0).has("imageWide")) {
                getNewsAttribute().setImageWide(articles.getJSONObject(0).getString("imageWide"));
            }
            if (articles.getJSONObject(0).has("sourceUrl")) {
                getNewsAttribute().setSourceUrl(articles.getJSONObject(0).getString("sourceUrl"));
            }
            // Analytics are replaced on every parse, read from the article object itself.
            setAnalytics(JContentAnalytic.fromJson(articles.getJSONObject(0)));
            if (articles.getJSONObject(0).has("publisherId")) {
                getNewsAttribute().setPublisherId(Integer.parseInt(articles.getJSONObject(0).getString("publisherId")));
            }
            ContentRepository repository = new ContentRepository(context);
            repository.open();
            repository.saveContent(this);
            repository.close();
        } catch (OutOfMemoryError | JSONException e) {
            e.printStackTrace();
            throw new Exception();
        }

    }

    /**
     * Action 4 sends param 0 and imp 1, action 5 sends param 1 and imp 1, any other action sends
     * its own value with imp 2; for example action 3 gives param "3", imp "2". The callback is
     * null, so the result is ignored.
     */
    public void reportAction(Context context, byte action, int origin) {
        Map<String, String> map = new HashMap<>();
        map.put("user_id", "" + Managers.getPrefManager().getUserId());
        map.put("article_id", "" + getNewsAttribute().getId());
        map.put("device_id", "" + AppUtils.getDeviceId(context));
        if (action == 4) {
            map.put("param", "0");
            map.put("imp", "1");
        } else if (action == 5) {
            map.put("param", "1");
            map.put("imp", "1");
        } else {
            map.put("param", ((int) action) + "");
            map.put("imp", "2");
        }
        map.put("notification_type", origin + "");
        BabeApiClient.getInstance(context).postReadCount(map, null);
    }

    /**
     * Parses into a temporary instance with Gson and copies the counters and comments onto this
     * one. The stored comment list is replaced, not appended to, saved to CommentStore, and
     * comment ads are rebuilt when the response has "ads". A Gson failure returns
     * EErrIllegalStructure.
     */
    public ErrorCode parseComments(Context context, String json) {

        JNewsContent newsContent = null;
        AnnotationExclusionStrategy exclusionStrategy = null;
        Gson gson = null;
        exclusionStrategy = new AnnotationExclusionStrategy();
        gson = new GsonBuilder()
                .addSerializationExclusionStrategy(exclusionStrategy)
                .addDeserializationExclusionStrategy(exclusionStrategy)
                .create();
        try {
            // getClass() lets a subclass parse into its own type.
            newsContent = gson.fromJson(json, getClass());
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.EErrIllegalStructure;
        }
        try {
            this.statusCode = newsContent.statusCode;
            this.totalComment = newsContent.totalComment;
            this.totalReply = newsContent.totalReply;
            this.nextPage = newsContent.nextPage;
            this.pages = newsContent.pages;
            // Needed after releaseResources or a Parcel that carried no comments, both of which
            // leave comments null.
            if (comments == null)
                comments = new ArrayList<>();
            comments.clear();
            for (Comment comment : newsContent.getComments()) {
                comments.add(comment);
            }
            CommentStore.getInstance(context).saveComments(comments);
            JSONObject jobject = new JSONObject(json);
            if (jobject.has("ads")) {
                commentAds = AdViewFactory.buildItemList(jobject.getJSONArray("ads"), AdViewFactory.AdPlacement.KArticleComments);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorCode.EErrNone;
        }
        // Only status 403 maps to an error; any other status is reported as EErrNone.
        return newsContent.statusCode == 403 ? ErrorCode.EErrAccessDenied : ErrorCode.EErrNone;

    }

    /**
     * Ads are built for the article detail placement; a missing "ads" key leaves the current
     * detailAds unchanged, and a build failure is printed.
     */
    public void parseDetailAds(JSONObject jobject){
        if (jobject.has("ads")) {
            try {
                detailAds = AdViewFactory.buildItemList(jobject.getJSONArray("ads"), AdViewFactory.AdPlacement.KArticleDetail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On failure the previous list is kept, since the assignment happens only after a successful
     * parse.
     */
    public void loadContentItems(String json) {
        try {
            contentItems = parseContentList(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRelatedItems(String json) {
        try {
            relatedItems = parseContentList(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the raw JSON, then converts each element of "items" with JContentItem.fromJson,
     * skipping null results. A missing "items" key or malformed JSON yields an empty list, not
     * null.
     */
    public static List<JContentItem> parseContentList(String json) {
        List<JContentItem> contentItemList = null;
        try {
            AppLogger.log("content", "parseContentList: " + json);
            JSONObject jobject = new JSONObject(json);
            contentItemList = new ArrayList<>();
            if (jobject.has("items")) {
                JSONArray arrItems = jobject.getJSONArray("items");
                for (int i = 0; i < arrItems.length(); i++) {
                    JContentItem jContentItem = JContentItem.fromJson(arrItems.getJSONObject(i));
                    if (jContentItem != null)
                        contentItemList.add(jContentItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            contentItemList = new ArrayList<>();
        }

        return contentItemList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here must match the Parcel constructor; each list gets a presence byte
     * (0x00 when null, 0x01 when present) before its contents.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.statusCode);
        if (comments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(comments);
        }
        dest.writeInt(this.totalComment);
        dest.writeInt(this.totalReply);
        dest.writeInt(this.nextPage);
        dest.writeInt(this.pages);
        if (contentItems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(contentItems);
        }
        if (relatedItems == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(relatedItems);
        }
        if (detailAds == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(detailAds);
        }
        if (commentAds == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(commentAds);
        }
        dest.writeByte(this.flags2);
    }
}
