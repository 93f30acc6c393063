/*
 * Grid of articles from the same publisher that, on a tap, logs the click to several trackers and
 * opens the tapped article in a new ArticlePagerDetailActivity layer. The tapped position indexes
 * the full item list, which may mix news with other content. Only news items are handed to the
 * pager through NewsContentCache, so the position is remapped into that news-only list before
 * launch. The view must be hosted by an ArticlePagerDetailActivity, since the context is cast to
 * it for the layer level, the launch and the closing of the current layer.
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

public class PublisherArticleGridView extends ArticleItemGridView {

    public PublisherArticleGridView(Context context) {
        super(context);
    }

    @Override
    protected void trackItemClick(int position) {
    	// An empty list or an out-of-range position skips tracking and launch but still reaches
    	// the base call at the end. A non-news item returns early, which also skips the base call.
    	List<JContentItem> items = getItemList();
    	
    	// Check for safety
    	if (items.size() > 0 && position < items.size()) {
    	    if (!(items.get(position) instanceof JNewsContent))
    	        return;

            // GA track related article click
            TrackerHub.logGaEventWithLabel(getContext(), TrackerHub.GaAction.KGaArticleDetailAct,
                    "Related Article From Publisher",
                    ((JNewsContent) items.get(position)).getNewsAttribute().getPublisher());
            TrackerHub.logFbEvent(getContext(), "Article Publisher - " + position);
            TrackerHub.logFlurryEventPairs("Article Publisher", new Pair<String, String>("Position No", ""+position));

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

                // Remaps the grid position to the news-only list: for items [ad, newsA, newsB] and
                // position 2, articles is [newsA, newsB] and curr_pos is 1.
                final int curr_pos = articles.indexOf(getItemList().get(position));
                Intent intent = new Intent(getContext(), ArticlePagerDetailActivity.class);
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_SELECTED_POSITION",
                        curr_pos);
                intent.putExtra("id.co.quavinia.ui.activity.ArticlePagerDetailActivity.INTENT_EXTRA_LAYER_LEVEL",
                        ((ArticlePagerDetailActivity) getContext()).getNextLayerLevel());
                // The same fixed category id 122 is sent to the pager and also stored in the
                // preference manager.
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
     * Passed to the pager as the track location extra, marking articles opened from this grid.
     */
    @Override
    protected String getTrackerLocation() {
        return "frompublisher";
    }
}
