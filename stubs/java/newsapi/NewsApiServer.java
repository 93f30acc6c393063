/*
 * Stand-in for the app's news API server, which can't be had here. A small loopback HTTP server that
 * answers every endpoint the app calls, computed from the data file newsapi/data.json and from what
 * the app posts to it (comments, likes/favourites, read history, logins, logs). Its manifest ("init")
 * reply names this server itself as the API base, the assets source and the log URL.
 */
package newsapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NewsApiServer {
    private static final String BASE = "/api";

    private final JsonObject data;
    private final List<JsonObject> articles = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<Long, Set<Long>> favorites = new HashMap<>();
    private final Map<Long, Set<Long>> history = new HashMap<>();
    /** Reads per article id that the app posted (news/addView). */
    public final Map<Long, Integer> views = new HashMap<>();
    private final Map<String, JsonObject> logins = new LinkedHashMap<>();
    private final Map<Long, String> userCategories = new HashMap<>();
    /** The paths the app requested, oldest first. */
    public final List<String> paths = new ArrayList<>();
    /** Further editions the manifest lists after the data file's own: manifest language objects. */
    public final List<JsonObject> moreLanguages = new ArrayList<>();
    /** The announcements the data/announcement reply lists (app announcement objects); none by default. */
    public final JsonArray announcements = new JsonArray();
    /** Bodies the app posted to the log and crash URLs, newest last. */
    public final List<String> logs = new ArrayList<>();
    private HttpServer server;
    private long nextCommentId = 10000;
    private long nextUserId = 100;

    public NewsApiServer() {
        InputStream in = NewsApiServer.class.getResourceAsStream("/newsapi/data.json");
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("articles")) articles.add(e.getAsJsonObject());
        articles.sort(Comparator.comparingLong((JsonObject a) -> a.get("published").getAsLong()).reversed());
        for (JsonElement e : data.getAsJsonArray("comments")) comments.add(e.getAsJsonObject());
    }

    /** Starts listening on 127.0.0.1 at the given port (0: a free one). */
    public NewsApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** host:port the app is pointed at. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String raw = "POST".equals(ex.getRequestMethod()) ? read(ex) : "";
        Object reply;
        synchronized (this) {
            paths.add(path);
            if (path.startsWith("/log/babe") || path.equals(BASE + "/log/crash")) logs.add(raw);
            reply = route(path, parseForm(raw));
        }
        byte[] body = reply == null ? "{\"error\":404}".getBytes(StandardCharsets.UTF_8)
                : (reply instanceof String ? (String) reply : reply.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String path, Map<String, String> form) {
        if (path.startsWith("/log/babe")) return ok();
        if (path.startsWith("/assets/")) {
            return detail(num(path.split("/")[2]));
        }
        if (!path.startsWith(BASE + "/")) return null;
        String rest = path.substring(BASE.length() + 1);
        boolean polling = rest.startsWith("polling/");
        if (polling) rest = rest.substring("polling/".length());
        String[] seg = rest.split("/");
        Map<String, String> p = pairs(seg);
        String head = seg[0] + (seg.length > 1 ? "/" + seg[1] : "");
        switch (head) {
            case "i5/init": case "b2/init": return manifest();
            case "news/init": return init(p);
            case "news/category": return page(byCategory(num(seg[2])), p);
            case "news/popular": return page(popular(byCategory(num(seg[3]))), p);
            case "personalize/beritaku": return page(articles, p);
            case "news/exitArticle": return items(popular(articles), 5);
            case "news/region": return page(filter("regionId", num(p.get("id"))), p);
            case "news/detail": return detail(num(p.get("id")));
            case "news/detailExt": return detailExt(num(p.get("id")));
            case "news/mostCommented": return items(mostCommented(), 20);
            case "news/topcommentator": return topCommentators();
            case "news/getViewHistory": return items(listed(history, num(p.get("user_id"))), 20);
            case "news/getFavorite": return items(listed(favorites, num(p.get("user_id"))), 30);
            case "news/addView": return addView(form);
            case "category/read": return focusPage(num(p.get("categoryId")), p);
            case "category/focus": return focusList(num(seg[2]), "");
            case "category/search": return focusList(num(p.get("categoryId")), decode(p.get("keyword")));
            case "commentStream/data.json": return commentList(mostLiked(comments));
            case "commentHistory/userId": return commentList(filterComments("user_id", num(seg[2]), comments));
            case "data/announcement": return json("announcement", announcements);
            case "data/subCategory": return topics(num(p.get("parent")));
            case "data/specialmenu": return specialMenu();
            case "data/mostDownload": return json("ads", data.get("mostDownloaded"));
            case "data/top5": return top5();
            case "search/popular": return json("tags", data.get("popularSearches"));
            case "search/suggestion": return suggestions(decode(seg[3]));
            case "search/tags": return page(search(decode(p.get("tag"))), p);
            case "search/publisher": return page(filter("publisherId", num(p.get("id"))), p);
            case "event/id": return eventPage(num(seg[2]), p);
            case "movie/detailMovie": return filmDetail(num(seg[2]));
            case "movie/listKota": return filmCities(num(seg[2]));
            case "movie/listTheater": return filmTheaters(num(seg[2]), decode(seg[3]));
            case "movie/detailTheater": return theaterDetail(seg[2]);
            case "profile/detailUser": return userProfile(num(seg[3]));
            case "profile/categories": return profileCategories(form);
            case "profile/categoriesUpdate": userCategories.put(num(form.get("user_id")), form.get("categories")); return ok();
            case "login": return login(form);
            case "like": return like(form);
            case "deleteViewHistory": history.remove(num(form.get("user_id"))); return ok();
            case "comment": return postComment(form, polling);
            case "getComment/id": return commentPage(num(p.get("id")), (int) num(p.get("page")), (int) num(p.get("perPage")), p.get("order"));
            case "getReplyComment/id": return replies(num(seg[2]));
            case "commentStatus": case "reportComment":
            case "log/updateGcm": case "log/unregGcm": case "log/crash":
                return ok();
            case "deleteComment": case "deleteComment/id":
                comments.removeIf(c -> c.get("id").getAsLong() == num(form.get("comment_id")));
                return ok();
            default:
                return null;
        }
    }

    // ---- edition manifest

    private JsonObject manifest() {
        String self = "http://" + host();
        JsonObject api = new JsonObject();
        api.addProperty("host", host());
        api.addProperty("port", String.valueOf(server.getAddress().getPort()));
        api.addProperty("secured", false);
        api.addProperty("base_uri", BASE);
        JsonObject assets = new JsonObject();
        assets.addProperty("source", self + "/assets/");
        assets.addProperty("cdn", self + "/assets/");
        assets.addProperty("use_cdn", false);
        JsonObject lang = data.getAsJsonObject("language").deepCopy();
        lang.add("api", api);
        lang.add("assets", assets);
        lang.add("news", json("url", self + "/news/"));
        lang.add("log", json("url", self + "/log/babe"));
        JsonObject country = data.getAsJsonObject("country").deepCopy();
        JsonArray langs = new JsonArray();
        langs.add(lang);
        for (JsonObject more : moreLanguages) langs.add(more);
        country.add("languages", langs);
        JsonArray countries = new JsonArray();
        countries.add(country);
        JsonObject reply = ok();
        reply.add("countries", countries);
        return reply;
    }

    private JsonObject init(Map<String, String> p) {
        JsonObject reply = new JsonObject();
        reply.add("dynamicCategory", data.get("categories"));
        reply.add("actual", items(articles, 20));
        reply.addProperty("profileBgImage", "");
        reply.addProperty("topBanner", "");
        reply.addProperty("appVersion", 1);
        reply.add("appOfTheDay", ads().get("appOfTheDay"));
        reply.add("ads", ads().get("enabled"));
        reply.addProperty("analyticsStat", 1);
        reply.add("region", data.get("regions"));
        return reply;
    }

    // ---- article lists

    /** 0, 1 and the app's "latest" feed 3 (ContentListManager.loadLatest, the widget's default) take every article. */
    private List<JsonObject> byCategory(long cat) {
        return cat == 1 || cat == 0 || cat == 3 ? articles : filter("categoryId", cat);
    }

    private List<JsonObject> filter(String key, long value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : articles) if (a.get(key).getAsLong() == value) out.add(a);
        return out;
    }

    private List<JsonObject> popular(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>(list);
        out.sort(Comparator.comparingInt((JsonObject a) -> views.getOrDefault(id(a), 0)).reversed());
        return out;
    }

    private List<JsonObject> mostLiked(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>(list);
        out.sort(Comparator.comparingInt((JsonObject c) -> c.get("totalLike").getAsInt()).reversed());
        return out;
    }

    private List<JsonObject> mostCommented() {
        List<JsonObject> out = new ArrayList<>(articles);
        out.sort(Comparator.comparingInt((JsonObject a) -> commentCount(id(a))).reversed());
        return out;
    }

    private List<JsonObject> search(String q) {
        String key = q.toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : articles) {
            if (a.get("title").getAsString().toLowerCase(Locale.ROOT).contains(key)
                    || a.get("tags").toString().toLowerCase(Locale.ROOT).contains(key)) out.add(a);
        }
        return out;
    }

    private List<JsonObject> listed(Map<Long, Set<Long>> lists, long user) {
        List<JsonObject> out = new ArrayList<>();
        for (long id : lists.getOrDefault(user, new LinkedHashSet<>())) {
            JsonObject a = article(id);
            if (a != null) out.add(a);
        }
        return out;
    }

    /**
     * One page after the lastPos cursor (an article id); "pos" is the cursor of the next page. A request
     * for new items (getNew 1: a first load or a refresh) starts from the newest.
     */
    private JsonObject page(List<JsonObject> list, Map<String, String> p) {
        int per = p.containsKey("perPage") ? (int) num(p.get("perPage")) : 20;
        int from = 0;
        if (p.containsKey("lastPos") && !"1".equals(p.get("getNew"))) {
            long last = num(p.get("lastPos"));
            for (int i = 0; i < list.size(); i++) if (id(list.get(i)) == last) from = i + 1;
        }
        List<JsonObject> part = list.subList(Math.min(from, list.size()), Math.min(from + per, list.size()));
        JsonObject reply = items(part, per);
        for (JsonElement ad : ads().getAsJsonArray("list")) {
            int at = ad.getAsJsonObject().getAsJsonObject("attributes").get("pos").getAsInt();
            if (at <= part.size()) reply.getAsJsonArray("items").asList().add(at, ad);
        }
        reply.addProperty("pos", part.isEmpty() ? "" : String.valueOf(id(part.get(part.size() - 1))));
        return reply;
    }

    private JsonObject items(List<JsonObject> list, int max) {
        JsonArray items = new JsonArray();
        for (JsonObject a : list.subList(0, Math.min(max, list.size()))) items.add(item(a));
        return json("items", items);
    }

    private JsonObject focusPage(long cat, Map<String, String> p) {
        JsonObject inner = page(byCategory(cat), p);
        inner.addProperty("statusCode", 0);
        inner.addProperty("status", "OK");
        JsonObject reply = json("items", inner);
        reply.addProperty("detail", "");
        return reply;
    }

    /** A trending topic's articles: those whose title or tags hold the topic's title; a refresh (getNew 1) nests the page in "items". */
    private JsonObject eventPage(long topicId, Map<String, String> p) {
        List<JsonObject> list = articles;
        for (JsonElement e : data.getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get("id").getAsLong() == topicId) list = search(e.getAsJsonObject().get("title").getAsString());
        }
        JsonObject page = page(list, p);
        return "1".equals(p.get("getNew")) ? json("items", page) : page;
    }

    /** The category's focus items (article topics and films) whose name, hashtag or search keyword holds the keyword. */
    private JsonObject focusList(long cat, String keyword) {
        JsonArray focus = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("focus")) {
            JsonObject f = e.getAsJsonObject();
            String text = "";
            for (String key : new String[]{"topicName", "hashtag", "searchKeyword"}) if (f.has(key)) text += " " + f.get(key).getAsString();
            if (f.get("categoryId").getAsLong() == cat && text.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) focus.add(f);
        }
        JsonObject reply = json("focus", focus);
        reply.add("ads", ads().get("list"));
        return reply;
    }

    private JsonObject item(JsonObject a) {
        JsonObject attr = new JsonObject();
        attr.addProperty("id", id(a));
        attr.add("title", a.get("title"));
        attr.addProperty("published", a.get("published").getAsLong() / 1000); // the app reads seconds; the data file holds millis
        attr.add("publisherId", a.get("publisherId"));
        attr.addProperty("publisher", publisher(a));
        attr.add("categoryId", a.get("categoryId"));
        attr.addProperty("categoryName", category(a).get("title").getAsString());
        attr.addProperty("categoryColour", category(a).get("headerColor").getAsString());
        attr.addProperty("sourceUrl", "http://" + host() + "/source/" + id(a));
        attr.addProperty("commentCount", commentCount(id(a)));
        attr.addProperty("image", "");
        attr.addProperty("imageWide", "");
        attr.add("tags", a.get("tags"));
        attr.add("imageList", new JsonArray());
        JsonObject item = new JsonObject();
        item.addProperty("contentType", 0);
        item.addProperty("displayType", 1);
        item.add("analytics", json("labels", new JsonArray()));
        item.add("attributes", attr);
        return item;
    }

    // ---- one article

    private JsonObject detail(long id) {
        JsonObject a = article(id);
        if (a == null) return null;
        JsonObject art = new JsonObject();
        art.add("title", a.get("title"));
        art.addProperty("published", a.get("published").getAsLong() / 1000);
        art.addProperty("publisher", publisher(a));
        art.add("body", a.get("body"));
        art.addProperty("categoryId", a.get("categoryId").getAsString());
        art.addProperty("displayType", 1);
        art.addProperty("tags", a.get("tags").toString());
        art.addProperty("image", "");
        art.addProperty("imageList", "[]");
        art.addProperty("imageProfile", "");
        art.addProperty("imageWide", "");
        art.addProperty("sourceUrl", "http://" + host() + "/source/" + id);
        art.addProperty("publisherId", a.get("publisherId").getAsString());
        art.add("analytics", json("labels", new JsonArray()));
        JsonArray list = new JsonArray();
        list.add(art);
        return json("articles", list);
    }

    private JsonObject detailExt(long id) {
        JsonObject a = article(id);
        if (a == null) return null;
        JsonObject dataArticle = new JsonObject();
        dataArticle.add("tags", a.get("tags"));
        dataArticle.add("ads", ads().get("detail"));
        List<JsonObject> related = new ArrayList<>(byCategory(a.get("categoryId").getAsLong()));
        related.remove(a);
        List<JsonObject> sameSource = filter("publisherId", a.get("publisherId").getAsLong());
        sameSource.remove(a);
        JsonObject results = new JsonObject();
        results.add("dataArticle", dataArticle);
        results.add("comments", commentPage(id, 1, 5, null));
        results.add("related", items(related, 5));
        results.add("publisher", items(sameSource, 5));
        JsonObject reply = json("results", results);
        reply.addProperty("error", 0);
        return reply;
    }

    private JsonObject addView(Map<String, String> form) {
        long article = num(form.get("article_id"));
        views.merge(article, 1, Integer::sum);
        long user = num(form.get("user_id"));
        if (user > 0) history.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(article);
        return ok();
    }

    private JsonObject like(Map<String, String> form) {
        Set<Long> set = favorites.computeIfAbsent(num(form.get("user_id")), k -> new LinkedHashSet<>());
        long article = num(form.get("news_id"));
        if ("1".equals(form.get("status"))) set.add(article); else set.remove(article);
        return ok();
    }

    // ---- comments

    private JsonObject commentPage(long articleId, int page, int perPage, String order) {
        List<JsonObject> list = filterComments("article_id", articleId, topLevel());
        if ("like".equals(order)) list = mostLiked(list);
        else if ("reply".equals(order)) list.sort(Comparator.comparingInt((JsonObject c) -> filterComments("reply_to", c.get("id").getAsLong(), comments).size()).reversed());
        else list.sort(Comparator.comparingLong((JsonObject c) -> c.get("timestamp").getAsLong()).reversed());
        int per = perPage <= 0 ? 10 : perPage;
        int from = Math.max(page - 1, 0) * per;
        JsonArray arr = new JsonArray();
        for (JsonObject c : list.subList(Math.min(from, list.size()), Math.min(from + per, list.size()))) arr.add(comment(c));
        JsonObject reply = new JsonObject();
        reply.addProperty("statusCode", 200);
        reply.add("comments", arr);
        reply.addProperty("totalComment", list.size());
        reply.addProperty("totalReply", filterComments("article_id", articleId, comments).size() - list.size());
        reply.addProperty("next", from + per < list.size() ? page + 1 : 0);
        reply.addProperty("pages", (list.size() + per - 1) / per);
        reply.add("ads", ads().get("list"));
        return reply;
    }

    private JsonObject comment(JsonObject c) {
        JsonObject out = c.deepCopy();
        out.addProperty("replyCount", filterComments("reply_to", c.get("id").getAsLong(), comments).size());
        if (!out.has("totalLike")) out.addProperty("totalLike", 0);
        out.addProperty("totalDislike", 0);
        out.addProperty("totalReport", 0);
        out.addProperty("userType", 0);
        out.addProperty("is_deleted", 0);
        out.addProperty("userAvatar", "");
        return out;
    }

    private JsonObject replies(long commentId) {
        for (JsonObject c : comments) {
            if (c.get("id").getAsLong() != commentId) continue;
            JsonObject out = comment(c);
            JsonArray child = new JsonArray();
            for (JsonObject r : filterComments("reply_to", commentId, comments)) child.add(comment(r));
            out.add("child", child);
            out.addProperty("statusCode", 200);
            return out;
        }
        return null;
    }

    private JsonObject postComment(Map<String, String> form, boolean polling) {
        String text = form.getOrDefault("comment", "").trim();
        if (text.isEmpty()) {
            JsonObject reply = json("error", 1);
            reply.addProperty("message", "Komentar kosong");
            return reply;
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", ++nextCommentId);
        c.addProperty("article_id", num(form.get(polling ? "polling_id" : "article_id")));
        c.addProperty("user_id", num(form.get("id")));
        c.addProperty("username", form.getOrDefault("name", ""));
        c.addProperty("email", form.getOrDefault("email", ""));
        c.addProperty("content", text);
        c.addProperty("timestamp", System.currentTimeMillis() / 1000);
        c.addProperty("totalLike", 0);
        if (num(form.get("reply_to")) > 0) c.addProperty("reply_to", num(form.get("reply_to")));
        comments.add(c);
        JsonObject reply = ok();
        reply.addProperty("message", "OK");
        reply.addProperty("commentId", nextCommentId);
        return reply;
    }

    private JsonObject commentList(List<JsonObject> list) {
        JsonArray arr = new JsonArray();
        for (JsonObject c : list) {
            JsonObject out = comment(c);
            JsonObject a = article(c.get("article_id").getAsLong());
            if (a != null) {
                out.add("articleTitle", a.get("title"));
                out.addProperty("articleComments", commentCount(id(a)));
                out.addProperty("publisherName", publisher(a));
                out.addProperty("articleTs", a.get("published").getAsLong() / 1000);
                out.addProperty("articleImage", "");
                out.add("catId", a.get("categoryId"));
            }
            arr.add(out);
        }
        return json("comments", arr);
    }

    private JsonObject topCommentators() {
        Map<Long, JsonObject> byUser = new LinkedHashMap<>();
        for (JsonObject c : comments) {
            JsonObject u = byUser.computeIfAbsent(c.get("user_id").getAsLong(), k -> {
                JsonObject o = new JsonObject();
                o.addProperty("userId", k);
                o.add("userName", c.get("username"));
                o.addProperty("totalComment", 0);
                o.addProperty("tCommentLiked", 0);
                o.addProperty("userPicUrl", "");
                return o;
            });
            u.addProperty("totalComment", u.get("totalComment").getAsInt() + 1);
            u.addProperty("tCommentLiked", u.get("tCommentLiked").getAsInt() + c.get("totalLike").getAsInt());
        }
        List<JsonObject> list = new ArrayList<>(byUser.values());
        list.sort(Comparator.comparingInt((JsonObject o) -> o.get("totalComment").getAsInt()).reversed());
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        return json("commentators", arr);
    }

    private List<JsonObject> topLevel() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : comments) if (!c.has("reply_to")) out.add(c);
        return out;
    }

    private List<JsonObject> filterComments(String key, long value, List<JsonObject> from) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : from) if (c.has(key) && c.get(key).getAsLong() == value) out.add(c);
        return out;
    }

    private int commentCount(long articleId) {
        return filterComments("article_id", articleId, comments).size();
    }

    // ---- menus, search, users

    private JsonObject topics(long parent) {
        JsonArray arr = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("topics")) {
            if (e.getAsJsonObject().get("parent").getAsLong() == parent) arr.add(e);
        }
        JsonObject reply = json("topics", arr);
        reply.add("ads", ads().get("list"));
        return reply;
    }

    private JsonObject specialMenu() {
        JsonObject reply = json("categories", data.get("specials"));
        reply.add("extras", data.get("extras"));
        reply.add("ads", ads().get("list"));
        return reply;
    }

    private JsonArray top5() {
        JsonArray arr = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject o = new JsonObject();
            o.add("id", e.getAsJsonObject().get("id"));
            o.add("type", e.getAsJsonObject().get("type"));
            arr.add(o);
        }
        return arr;
    }

    private JsonObject suggestions(String q) {
        JsonArray tags = new JsonArray();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonObject a : articles) {
            for (JsonElement t : a.getAsJsonArray("tags")) {
                if (t.getAsString().startsWith(q.toLowerCase(Locale.ROOT)) && seen.add(t.getAsString())) tags.add(t);
            }
        }
        return json("tags", tags);
    }

    private JsonObject login(Map<String, String> form) {
        String key = form.getOrDefault("fbid", "") + "|" + form.getOrDefault("gp_id", "");
        JsonObject user = logins.get(key);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", ++nextUserId);
            user.addProperty("name", form.getOrDefault("name", ""));
            user.addProperty("email", form.getOrDefault("email", form.getOrDefault("gp_email", "")));
            user.addProperty("token", Long.toHexString(Double.doubleToLongBits(Math.random())));
            user.addProperty("userAvatar", form.getOrDefault("userAvatar", ""));
            user.addProperty("userType", 0);
            user.addProperty("fb_id", form.getOrDefault("fbid", ""));
            user.addProperty("gp_id", form.getOrDefault("gp_id", ""));
            logins.put(key, user);
        }
        JsonObject reply = ok();
        reply.addProperty("message", "OK");
        reply.add("data", user);
        return reply;
    }

    private JsonObject userProfile(long id) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return json("data", profile(e.getAsJsonObject()));
        }
        for (JsonObject u : logins.values()) if (u.get("id").getAsLong() == id) return json("data", profile(u));
        return null;
    }

    private JsonObject profile(JsonObject u) {
        JsonObject out = u.deepCopy();
        out.addProperty("totalComment", filterComments("user_id", u.get("id").getAsLong(), comments).size());
        return out;
    }

    private JsonArray profileCategories(Map<String, String> form) {
        JsonArray arr = new JsonArray();
        String csv = userCategories.get(num(form.get("user_id")));
        if (csv == null) return arr;
        for (String id : csv.split(",")) {
            if (id.trim().isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", num(id.trim()));
            arr.add(o);
        }
        return arr;
    }

    // ---- films

    private JsonObject film(long id) {
        for (JsonElement e : data.getAsJsonArray("films")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject filmDetail(long id) {
        JsonObject f = film(id);
        if (f == null) return null;
        JsonObject out = new JsonObject();
        out.add("title", f.get("title"));
        out.addProperty("image", "");
        out.addProperty("synopsisSource", "");
        out.addProperty("insertedTs", 0);
        out.add("detail", f.get("sinopsis"));
        return json("sinopsis", out);
    }

    private JsonObject filmCities(long id) {
        JsonObject f = film(id);
        if (f == null) return null;
        JsonArray arr = new JsonArray();
        for (JsonElement c : f.getAsJsonArray("cities")) arr.add(json("name", c.getAsJsonObject().get("name")));
        return json("cities", arr);
    }

    private JsonObject filmTheaters(long id, String city) {
        JsonObject f = film(id);
        if (f == null) return null;
        JsonArray arr = new JsonArray();
        for (JsonElement c : f.getAsJsonArray("cities")) {
            if (!c.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(city)) continue;
            for (JsonElement t : c.getAsJsonObject().getAsJsonArray("theaters")) {
                JsonObject o = t.getAsJsonObject().deepCopy();
                o.remove("detail");
                o.addProperty("image", "");
                arr.add(o);
            }
        }
        return json("theaters", arr);
    }

    private JsonObject theaterDetail(String theaterId) {
        for (JsonElement f : data.getAsJsonArray("films")) {
            for (JsonElement c : f.getAsJsonObject().getAsJsonArray("cities")) {
                for (JsonElement t : c.getAsJsonObject().getAsJsonArray("theaters")) {
                    JsonObject o = t.getAsJsonObject();
                    if (!o.get("id").getAsString().equals(theaterId)) continue;
                    JsonObject out = new JsonObject();
                    out.addProperty("id", num(theaterId));
                    out.add("name", o.get("name"));
                    out.addProperty("image", "");
                    out.add("detail", o.get("detail"));
                    return json("theater", out);
                }
            }
        }
        return null;
    }

    // ---- helpers

    /** The data file's ad switches and ad items: "list" rows for the list pages, "detail" slots for an article. */
    private JsonObject ads() {
        return data.getAsJsonObject("ads");
    }

    private JsonObject article(long id) {
        for (JsonObject a : articles) if (id(a) == id) return a;
        return null;
    }

    private JsonObject category(JsonObject a) {
        for (JsonElement e : data.getAsJsonArray("categories")) {
            if (e.getAsJsonObject().get("id").getAsLong() == a.get("categoryId").getAsLong()) return e.getAsJsonObject();
        }
        return data.getAsJsonArray("categories").get(0).getAsJsonObject();
    }

    private String publisher(JsonObject a) {
        for (JsonElement e : data.getAsJsonArray("publishers")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsLong() == a.get("publisherId").getAsLong()) return p.get("name").getAsString();
        }
        return "";
    }

    private static long id(JsonObject a) {
        return a.get("id").getAsLong();
    }

    private static JsonObject ok() {
        return json("error", 0);
    }

    private static JsonObject json(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else o.addProperty(key, String.valueOf(value));
        return o;
    }

    /** Path segments after the route as key/value pairs: /id/5/page/2 gives {id=5, page=2}. */
    private static Map<String, String> pairs(String[] seg) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < seg.length; i++) p.put(seg[i], seg[i + 1]);
        return p;
    }

    private static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String decode(String s) {
        return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return form;
    }
}
