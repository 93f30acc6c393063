/*
 * Share row that always offers Facebook first and uses it for app invites. Tapping Facebook while
 * the invite dialog can show logs the action to three trackers, then opens an invite with the app
 * link and header image. Any other target, or Facebook when the dialog cannot show, gets a
 * plain-text send intent limited to that target's package and opened through a chooser. Facebook's
 * icon is a bundled drawable, and row spacing comes from an integer resource.
 */
package id.co.quavinia.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.TrackerHub;

import java.util.List;

import technology.mainspring.babenews.R;

public class AppInviteView extends DirectShareView {

    public AppInviteView(Context context) {
        super(context);
    }

    public AppInviteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void shareToApp(DirectShareView.ShareTarget entity, String textExtra) {
        try {
            // Both conditions must hold; otherwise Facebook falls through to the plain send intent
            // like any other target.
            if (AppInviteDialog.canShow() && entity == DirectShareView.ShareTarget.FACEBOOK) {
                TrackerHub.logFlurryEvent("Setting Invite Friend");
                TrackerHub.logGaEvent(getContext(), TrackerHub.GaAction.KGaSettingsAct,"Invite Friend");
                TrackerHub.trackMoEngage(getContext(), "Settings", new String[]{"Action Type", "Parameter"}, new String[]{"Undang Teman", ""});
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(AppUtils.getInviteUrl())
                        .setPreviewImageUrl(AppUtils.getHeaderImageUrl())
                        .build();

                // The cast requires the view's context to be an Activity.
                AppInviteDialog.show((Activity)getContext(), content);
            } else {
                PackageManager packageManager = getContext().getPackageManager();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // This acts as an install check: a missing package throws NameNotFoundException,
                // which the catch absorbs, so no chooser opens.
                packageManager.getPackageInfo(entity.getPackageName(),
                        PackageManager.GET_META_DATA);
                // Setting the package limits the chooser to the chosen app.
                shareIntent.setPackage(entity.getPackageName());
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textExtra);

                getContext().startActivity(Intent.createChooser(shareIntent, getResources()
                                                                        .getString(R.string.app_invite_subject)));
            }
        } catch (OutOfMemoryError | PackageManager.NameNotFoundException ignored) {

        }
    }

    @Override
    protected List<DirectShareView.ShareTarget> getShareEntities() {
        List<DirectShareView.ShareTarget> list = super.getShareEntities();
        // The contains check prevents a second Facebook entry, and index 0 puts it first; the list
        // returned by the parent must be modifiable.
        if(!list.contains(DirectShareView.ShareTarget.FACEBOOK))
            list.add(0, DirectShareView.ShareTarget.FACEBOOK);
        return list;
    }

    @Override
    protected Drawable getAppIcon(DirectShareView.ShareTarget entity)
            throws PackageManager.NameNotFoundException {
        if (entity == DirectShareView.ShareTarget.FACEBOOK) {
            // The bundled icon is shown without asking the package manager; every other target
            // goes to the parent lookup, which may throw.
            return ContextCompat.getDrawable(getContext(), R.drawable.ic_btn_facebook);
        }

        return super.getAppIcon(entity);
    }

    @Override
    protected int getRowSpace() {
        return getResources().getInteger(R.integer.app_invite_space);
    }
}
