/*
 * Shows a row of icons for the supported share apps that are installed. Tapping one plays a bounce
 * animation, then sends the news title and link as plain text to that app through a chooser, and
 * logs an analytics event. The number of slots comes from a resource integer. Slots with no app
 * stay blank, and the row is rebuilt when the configuration changes. setNewsTitle and setNewsLink
 * should be called before any tap, since the text is built at click time.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import id.co.quavinia.util.PopupHelper;
import id.co.quavinia.util.TrackerHub;

import java.util.ArrayList;
import java.util.List;

import technology.mainspring.babenews.R;

/**
 * Direct share view for selected applications
 */
public class DirectShareView extends LinearLayout {

    public enum ShareTarget {
        PATH(0), TWITTER(1), FACEBOOK(2), WHATSAPP(3), BBM(4), LINE(5);

        private final int index;

        ShareTarget(int index) {
            this.index = index;
        }

        public String getPackageName() {
            String packageName = null;

            // Every constant has a case here, so the null default is never returned for the listed
            // targets.
            switch (index) {
                case 0:
                    packageName = "com.path";
                    break;
                case 1:
                    packageName = "com.twitter.android";
                    break;
                case 2:
                    packageName = "com.facebook.katana";
                    break;
                case 3:
                    packageName = "com.whatsapp";
                    break;
                case 4:
                    packageName = "com.bbm";
                    break;
                case 5:
                    packageName = "jp.naver.line.android";
                    break;
            }

            return packageName;
        }
    }

    private List<ShareTarget> shareTargets;
    private String newsTitle;
    private String newsLink;

    /**
     * Icons appear in this order, skipping apps that are not installed.
     */
    private static final ShareTarget SHARE_TARGETS[] = {
            // supported share target
            ShareTarget.PATH,
            ShareTarget.TWITTER,
            ShareTarget.FACEBOOK,
            ShareTarget.WHATSAPP,
            ShareTarget.BBM,
            ShareTarget.LINE
    };

    public DirectShareView(Context context) {
        super(context);
        setupViews();
    }

    public DirectShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    /**
     * Setup views
     */
    private void setupViews() {
        // Clearing first lets a configuration change rebuild without duplicating icons.
        removeAllViews();
        shareTargets = getShareEntities();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int padding = (int) getResources().getDimension(R.dimen.size5);
        setPadding(padding, padding, padding, padding);

        // Example: 5 slots with 3 installed apps gives 3 icons and 2 blank slots. If more apps are
        // installed than there are slots, the extra apps are not shown.
        for (int i = 0 ; i < getRowSpace() ; i++) {
            WidthSquareImageView iv = new WidthSquareImageView(getContext());
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            int margin = (int) getResources().getDimension(R.dimen.size5);
            params.setMargins(margin, 0, margin, 0);
            params.weight = 1;
            iv.setLayoutParams(params);

            if (i < shareTargets.size()) {
                // If loading an icon fails, the slot stays blank with no click listener, but it
                // still takes its share of the width.
                try {
                    iv.setImageDrawable(getAppIcon(shareTargets.get(i)));
                    iv.setOnClickListener(new ShareClickListener(shareTargets.get(i)));
                } catch (OutOfMemoryError | PackageManager.NameNotFoundException e) {
                    // do not show in this case
                }
            }

            addView(iv);
        }
    }

    /**
     * Click handler class
     */
    protected class ShareClickListener implements OnClickListener {
        private final ShareTarget target;

        /**
         * Creates a click listener for share target
         *
         * @param target The target
         */
        public ShareClickListener(ShareTarget target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            // anim
            v.startAnimation(PopupHelper.createBounceAnimation(new Runnable() {
                @Override
                public void run() {
                    // do share
                    String shareText = newsTitle + ":\r\n" + newsLink;
                    shareToApp(target, shareText);
                    TrackerHub.logGaEventWithLabel(getContext(),
                            TrackerHub.GaAction.KGaArticleDetailAct, "Share Article",
                            "Direct Share - " + target.getPackageName());
                }
            }, true));
        }
    }

    protected List<ShareTarget> getShareEntities() {
        List<ShareTarget> targets = new ArrayList<>();

        for (ShareTarget t : SHARE_TARGETS) {
            try {
                // getPackageInfo throws NameNotFoundException for an app that is not installed, so
                // that target is skipped.
                getContext().getPackageManager().getPackageInfo(t.getPackageName(),
                    PackageManager.GET_META_DATA);
                targets.add(t);
            } catch (OutOfMemoryError | PackageManager.NameNotFoundException e) {
                // application not installed
            }
        }

        return targets;
    }

    /**
     * Show share window of specific title and link to selected app
     *
     * @param appEntity The target app
     * @param shareText The text to share
     */
    public void shareToApp(ShareTarget appEntity, String shareText) {
        try {
            PackageManager pm = getContext().getPackageManager();
            Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
            whatsAppIntent.setType("text/plain");
            // Checks the install again, because the app may have been removed since setup. In that
            // case, nothing happens.
            pm.getPackageInfo(appEntity.getPackageName(), PackageManager.GET_META_DATA);
            // setPackage limits the chooser to activities of the chosen app.
            whatsAppIntent.setPackage(appEntity.getPackageName());
            whatsAppIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            getContext().startActivity(Intent.createChooser(whatsAppIntent, newsTitle));
        } catch (OutOfMemoryError | PackageManager.NameNotFoundException e) {
            // do nothing here
        }
    }

    protected Drawable getAppIcon(ShareTarget target)
    throws PackageManager.NameNotFoundException {
        PackageManager pm = getContext().getPackageManager();
        // Throws NameNotFoundException when the package is not installed; setupViews catches it.
        return pm.getApplicationIcon(target.getPackageName());
    }

    protected int getRowSpace() {
        // Read from resources, which may define it per configuration; onConfigurationChanged
        // re-reads it through setupViews.
        return getResources().getInteger(R.integer.direct_share_space);
    }

    public boolean isEmpty() {
        // True before setup or when none of the supported apps is installed.
        return shareTargets == null || shareTargets.size() == 0;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // re-layout when configuration changed
        setupViews();
    }

    public void setNewsTitle(String title) {
        newsTitle = title;
    }

    public void setNewsLink(String link) {
        newsLink = link;
    }
}
