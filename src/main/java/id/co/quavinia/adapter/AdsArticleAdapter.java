/*
 * Subclass of ArticleListAdapter that adds no behaviour of its own and passes every constructor
 * argument unchanged to the parent.
 */
package id.co.quavinia.adapter;

import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.ui.activity.BaseThemeActivity;

import java.util.List;

public class AdsArticleAdapter extends ArticleListAdapter {

    public AdsArticleAdapter(BaseThemeActivity activity, List<JContentItem> items, boolean grid, boolean showSource, boolean showDate, boolean showCounter, String loc) {
        super(activity, items, grid, showSource, showDate, showCounter, loc);
    }

}
