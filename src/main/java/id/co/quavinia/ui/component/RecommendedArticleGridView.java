/*
 * Grid of recommended articles that, on a tap, logs the click with its position to several
 * trackers and opens the tapped article in a new ArticlePagerDetailActivity layer. Only news items
 * are passed to the pager through NewsContentCache, so the tapped position is remapped into that
 * news-only list. The hosting context must be an ArticlePagerDetailActivity, because it is cast to
 * that type for the layer level, the launch and the closing of the current layer.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.NewsContentCache;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.List;

public class RecommendedArticleGridView extends ArticleItemGridView {

    public RecommendedArticleGridView(Context context) {
        super(context);
    }

    @Override
    protected void trackItemClick(int position) {
        // An empty list skips tracking and launch but still reaches the base call. Tracking here
        // runs before the item type is checked, and a non-news item then returns early without the
        // base call.
        if (getItemList().size() > 0) {
            // GA track related article click
            TrackerHub.logGaEventWithLabel(getContext(), TrackerHub.GaAction.KGaArticleDetailAct,
                    "Related Article", "pos: " + position);
            TrackerHub.logFbEvent(getContext(), "Article Related - " + position);
            TrackerHub.logFlurryEventPairs("Article Related", new Pair<String, String>("Position No", ""+position));

            // Start article pager
            if (getItemList().size() > 0) {
                if (!(getItemList().get(position) instanceof JNewsContent))
                    return;

                // re-org the position
                List<JContentItem> itemPendings = getItemList();
                List<JNewsContent> articles = new ArrayList<JNewsContent>();
                for (int i=0; i<itemPendings.size(); i++) {
                    if (itemPendings.get(i) instanceof JNewsContent)
                        articles.add((JNewsContent) itemPendings.get(i));
                }

                // Index within the news-only list: items [newsA, ad, newsB] with position 2 give
                // articles [newsA, newsB] and curr_pos 1.
                final int curr_pos = articles.indexOf(getItemList().get(position));
                Intent intent = new Intent(getContext(), ArticlePagerDetailActivity.class);
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION",
                        curr_pos);
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_LAYER_LEVEL",
                    ((ArticlePagerDetailActivity) getContext()).getNextLayerLevel());
                // Fixed category id 122, which is also stored in the preference manager below.
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_CATEGORY_ID", 122);
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_TRACK_LOCATION",
                        getTrackerLocation());
                Managers.getPrefManager().setCategory(122);
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_FIRST_CLICK_STATUS",
                        getItemList().get(position).isHidden());
                // Hand the article list over to the pager
                NewsContentCache.getInstance().setPendingItems(articles);

                // open article layer
                ((ArticlePagerDetailActivity) getContext()).startActivityForResult(intent, 0);

                // Close the current layer if required
                if (((ArticlePagerDetailActivity) getContext()).isDeepestLayer())
                    ((ArticlePagerDetailActivity) getContext()).finish();
            }
        }

        // Call base trackItemClick
        super.trackItemClick(position);
    }

    /**
     * Sent as the track location extra for pages opened from this grid.
     */
    @Override
    protected String getTrackerLocation() {
        return "recommended";
    }
}
