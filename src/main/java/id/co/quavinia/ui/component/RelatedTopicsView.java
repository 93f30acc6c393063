/*
 * Builds a vertical list of tappable "#tag" rows from a tag array. A tap plays a bounce animation,
 * then logs the topic and asks the hosting ArticlePagerDetailActivity to open it. Each non-blank
 * tag gets its own row container, and a spacer strip closes the list. The view is hidden when the
 * array is empty. addSpacer converts dp sizes with the screen density and is used both between
 * rows and for the closing strip.
 */
package id.co.quavinia.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.co.quavinia.ui.activity.ArticlePagerDetailActivity;
import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import technology.mainspring.babenews.R;

@SuppressLint("ViewConstructor")
public class RelatedTopicsView extends LinearLayout {

    private final Context mContext;

    @SuppressLint("SetTextI18n")
    public RelatedTopicsView(Context context, String[] tags) {
        super(context);

        mContext = context;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // One params instance shared by every topic row container
        LayoutParams topicsParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout layoutTopics =
                new LinearLayout(mContext);
        layoutTopics.setOrientation(LinearLayout.VERTICAL);
        layoutTopics.setLayoutParams(topicsParams);

        // Each row container is added one tag late: a tag first adds the previous container, then
        // starts a new one holding itself. For tags [a, " ", b], the initial empty container is
        // added at a, the container with a and its 4dp spacer is added at b, and b's container is
        // added after the loop. Blank tags are skipped, but the spacer test uses the raw index, so
        // a trailing blank tag still gives the previous row a spacer.
        for (int i=0; i<tags.length; i++) {
            LinearLayout tagItem;
            final String currTag = tags[i];

            if (!currTag.trim().equals("")) {
                tagItem = (LinearLayout)
                        LayoutInflater.from(mContext).inflate(R.layout.list_related_item, null);
                tagItem.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                ((TextView) tagItem.getChildAt(0)).setText("#" + currTag);
                tagItem.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        v.startAnimation(PopupHelper.createBounceAnimation(
                                new Runnable() {
                            @Override
                            public void run() {
                                TrackerHub.trackMoEngage(mContext,
                                        "Open Related Topics", new String[]{"Topic Name"},
                                        new String[]{currTag});
                                ((ArticlePagerDetailActivity) mContext).openRelatedTopic(currTag);
                            }
                        }));
                    }
                });
                addView(layoutTopics);

                layoutTopics = new LinearLayout(mContext);
                layoutTopics.setOrientation(LinearLayout.VERTICAL);
                layoutTopics.setLayoutParams(topicsParams);

                layoutTopics.addView(tagItem);

                if (i < tags.length - 1)
                    addSpacer(layoutTopics, 4f, 0);
            }
        }

        // Adds the last row, which the loop never adds itself. An all-blank array leaves it empty,
        // so it is not added.
        if (layoutTopics.getChildCount() > 0)
            addView(layoutTopics);

        addSpacer(this, 1.5f, 10);

        if (this.getChildCount() == 1
                && ((LinearLayout) this.getChildAt(0)).getChildCount() == 1)
            setVisibility(GONE);

        // An empty array hides the view, while an array of only blank tags still shows the closing
        // spacer strip.
        if (tags.length == 0)
            setVisibility(GONE);
    }

    /**
     * Adds a full-width transparent strip heightDP tall with marginDP above and below, converted
     * to pixels by density. At density 2, height 1.5 and margin 10 give a 3px strip with 20px
     * margins, and the values are truncated to int. A positive margin also adds a 1px-wide,
     * margin-tall frame before and after the strip.
     */
    private void addSpacer(LinearLayout container, float heightDP, int marginDP) {
        float scale = mContext.getResources().getDisplayMetrics().density;

        FrameLayout frameLayout = new FrameLayout(mContext);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (heightDP * scale));
        frameParams.setMargins(0, (int) (marginDP * scale), 0, (int) (marginDP * scale));
        frameLayout.setLayoutParams(frameParams);
        frameLayout.setBackgroundResource(R.color.JTTransparent);

        if (marginDP > 0) {
            FrameLayout leftMargin = new FrameLayout(mContext);
            FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
                    1, (int) (marginDP * scale));
            leftMargin.setLayoutParams(leftParams);
            container.addView(leftMargin);
        }

        container.addView(frameLayout);

        if (marginDP > 0) {
            FrameLayout rightMargin = new FrameLayout(mContext);
            FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
                    1, (int) (marginDP * scale));
            rightMargin.setLayoutParams(rightParams);
            container.addView(rightMargin);
        }
    }

}
