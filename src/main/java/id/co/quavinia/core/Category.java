/*
 * Describes a news category read from JSON with Gson, plus the app's lookups that map category ids
 * to titles and page kinds. An instance holds fixed identity fields, a selection flag, a mutable
 * priority and the parsed content list. updateFromJson parses a second instance and copies its
 * status and contents into this one only on status code 0. The static helpers read the category
 * list from the settings manager and the current category from the preference manager, so their
 * result depends on that shared state rather than on the caller's arguments.
 */
package id.co.quavinia.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import id.co.a.a.http.HttpRequest;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ContentLoader;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.Managers;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import technology.mainspring.babenews.R;

public class Category
{
    @SerializedName("id")
    private final int id;
    @SerializedName("type")
    private final byte type;
    @SerializedName("title")
    private final String title;
    @SerializedName("icon")
    private final String icon;
    @SerializedName("headerColor")
    private final String headerColor;

    @SerializedName("pageType")
    private final byte pageType;
    @SerializedName("status")
    private String status;
    @SerializedName("statusCode")
    private int statusCode;
    /**
     * Has no SerializedName but is not transient, so Gson reads and writes it under its field
     * name.
     */
    private int priority;

    /**
     * Marked transient so Gson skips it. The same holds for task and contents, and contents is
     * filled by parseContents from the same JSON text instead.
     */
    private transient boolean selected;

    private transient HttpRequest task = null;
    private transient List<JContentItem> contents = new ArrayList<>();

    /**
     * Copies the identity fields, selection and priority only. status, statusCode and task are not
     * copied, and the new instance starts with its own empty contents list, so loaded items are
     * never shared with the source.
     */
    public Category copy()
    {
        return new Category(id, type, title, icon, selected, priority, headerColor, pageType);
    }

    public Category(int id, byte type, String title, String icon, boolean selected, int priority, String headerColor, byte pageType)
    {
        super();
        this.id = id;
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.selected = selected;
        this.priority = priority;
        this.headerColor = headerColor;
        this.pageType = pageType;
    }

    public String getIcon()
    {
        return icon;
    }

    public void select()
    {
        selected = true;
    }

    public void deselect()
    {
        selected = false;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Builds a throwaway instance of the runtime class from the JSON, then copies its results into
     * this object. Any parse exception yields EErrIllegalStructure. Status code 0 copies status,
     * statusCode and contents, and 403 yields EErrAccessDenied. Any other code returns EErrNone
     * and leaves this object unchanged.
     */
    public ErrorCode updateFromJson(String json)
    {
        Gson gson = new Gson();
        Category category = null;
        try
        {
            category = gson.fromJson(json, getClass());
            // The content list is parsed from the whole JSON text, separately from Gson, because
            // contents is transient.
            category.parseContents(json);
            if (category == null)
                return ErrorCode.EErrIllegalStructure;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return ErrorCode.EErrIllegalStructure;
        }
        AppLogger.log("JNewsCategory", "mStatusCode: " + category.statusCode);
        if (category.statusCode == 0)
        {
            try
            {
                this.statusCode = category.statusCode;
                this.status = category.status;
                this.contents = category.getContents();
            }
            catch (Exception e)
            {
                return ErrorCode.EErrNone;
            }
        }
        else if (category.statusCode == HttpURLConnection.HTTP_FORBIDDEN)
        {
            return ErrorCode.EErrAccessDenied;
        }

        return ErrorCode.EErrNone;
    }

    public void parseContents(String json)
    {
        contents = JNewsContent.parseContentList(json);
    }

    public List<JContentItem> getContents()
    {
        return contents;
    }

    public int getId()
    {
        return this.id;
    }

    public String getTitle()
    {
        return title;
    }

    public byte getType()
    {
        return type;
    }

    /**
     * A null or empty headerColor falls back to "#212121", so callers always get a usable color
     * string.
     */
    public String getHeaderColor()
    {
        if (headerColor == null)
        {
            return "#212121";
        }
        else
        {
            return (headerColor.equals("") ? "#212121" : headerColor);
        }
    }

    public byte getPageType()
    {
        return pageType;
    }

    /**
     * Page type 1 is the only value treated as a list page.
     */
    private boolean isListPage()
    {
        return pageType == 1;
    }

    public int getPriority()
    {
        return priority;
    }

    public void increasePriority(int amount)
    {
        priority += amount;
    }

    /**
     * The title is taken from the preference manager's current category id, not from the
     * arguments. filter, type and actualCat are used only for id 122. A matching category's title
     * is upper-cased with the default locale. Built-in ids such as 124 or 3 map to string
     * resources, and an id that matches nothing returns "".
     */
    public static String getCategoryTitle(Context context, String filter, int type, int actualCat)
    {
        String title = null;

        for (Category category : Managers.getSettingsManager().getCategories())
        {
            if (category.getId() == Managers.getPrefManager().getCategory())
            {
                title = category.getTitle();
                break;
            }
        }

        if (title == null)
        {
            title = "";
            if (Managers.getPrefManager().getCategory() == 124)
            {
                title = context.getResources().getString(R.string.txt_category_title_setting);
            }
            else if (Managers.getPrefManager().getCategory() == 125)
            {
                title = context.getResources().getString(R.string.txt_category_title_about);
            }
            else if (Managers.getPrefManager().getCategory() == 126)
            {
                title = context.getResources().getString(R.string.txt_category_title_favorite);
            }
            else if (Managers.getPrefManager().getCategory() == 127)
            {
                title = context.getResources().getString(R.string.txt_category_title_history);
            }
            else if (Managers.getPrefManager().getCategory() == 3)
            {
                title = context.getResources().getString(R.string.txt_category_title_latest);
            }
            else if (Managers.getPrefManager().getCategory() == 101)
            {
                title = context.getResources().getString(R.string.txt_category_title_mostcomment);
            }
            else if (Managers.getPrefManager().getCategory() == 102)
            {
                title = context.getResources().getString(R.string.txt_category_title_mostread);
            }
            else if (Managers.getPrefManager().getCategory() == 103)
            {
                title = context.getResources().getString(R.string.txt_category_title_mostlike);
            }
            else if (Managers.getPrefManager().getCategory() == 104)
            {
                title = context.getResources().getString(R.string.txt_category_title_recommended);
            }
            else if (Managers.getPrefManager().getCategory() == 122)
            {
                // The cache key is split at its first ";" only. For example "x;bola" gives key
                // "bola", which replaces filter, producing "<tag search result> #bola". With no
                // ";" or nothing after it, key stays "", the loader query is set from filter, and
                // filter itself goes into the title.
                String query = ContentLoader.getInstance(context).getCacheKey();
                String[] parts = new String[0];
                String key = "";
                parts = query.split(";", 2);
                if (parts.length == 2)
                {
                    key = parts[1];
                }
                if (key.equals(""))
                {
                    // Type 1 selects setQuery, and any other type selects setQueryForId, both with
                    // the same filter and actualCat.
                    if (type == 1)
                    {
                        ContentLoader.getInstance(context).setQuery(filter, actualCat);
                    }
                    else
                    {
                        ContentLoader.getInstance(context).setQueryForId(filter, actualCat);
                    }
                }
                else
                {
                    filter = key;
                }
                title = context.getResources().getString(R.string.txt_tag_search_result) + " #" + filter;
            }
        }
        else
        {
            title = title.toUpperCase(Locale.getDefault());
        }
        return title;
    }

    /**
     * Checks only the first category whose id matches. The result is false both when no category
     * has that id and when its page type is not 1.
     */
    public static boolean isNewsPageType(int category)
    {
        for (Category cat : Managers.getSettingsManager().getCategories())
        {
            if (cat.getId() == category)
            {
                return cat.isListPage();
            }
        }

        return false;
    }

    public enum CategoryTab
    {
        KTerkini(0),
        KPopuler(1),
        KSpecial(2);

        private final int code;

        CategoryTab(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Code 1 maps to KPopuler and code 2 to KSpecial. Every other value, including 0,
         * negatives and unknown codes, falls back to KTerkini.
         */
        public static CategoryTab fromCode(int code)
        {
            if (code == KPopuler.getCode())
            {
                return KPopuler;
            }
            else if (code == KSpecial.getCode())
            {
                return KSpecial;
            }

            return KTerkini;
        }
    }

    /**
     * Returns false for exactly the eight listed ids (3, 35, 101 to 104, 126, 127) and true for
     * any other id.
     */
    public static boolean isFilterable(int categoryId)
    {
        return categoryId != 3
                && categoryId != 104
                && categoryId != 101
                && categoryId != 102
                && categoryId != 103
                && categoryId != 126
                && categoryId != 127
                && categoryId != 35;
    }
}
