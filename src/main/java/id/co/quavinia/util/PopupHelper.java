/*
 * Static Android UI helpers: tinted selector images, overscroll glow recoloring, custom-layout
 * toasts, a share chooser, a press-bounce scale animation, a looping frame loading animation, and
 * a family of inflated dialogs. Several dialog builders follow one pattern: check isActivityAlive,
 * drop the title bar, inflate a layout, stretch the window to full width, make its background
 * transparent, dim what is behind it, fill in the views, and tag each button with the dialog so
 * caller listeners can dismiss it through view.getTag(). The exit dialog also schedules delayed
 * visibility checks that mark shown items as pinned and log them in one batched TrackerHub event.
 * The comment report and delete dialogs are built on the five-argument showConfirmDialog, which
 * passes through to the seven-argument form.
 */
package id.co.quavinia.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.apptimize.ApptimizeVar;

import id.co.talmetec.event.payload.Property;
import id.co.quavinia.core.Comment;
import id.co.quavinia.core.model.content.JBillboardContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.ui.component.AppInviteView;
import id.co.quavinia.ui.component.ExitArticleItemGridView;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;
import id.co.quavinia.ui.component.TrackedScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import technology.mainspring.babenews.R;

/**
 * Popup Helper
 */

public class PopupHelper {
    /**
     * Builds a two-state selector for imageView from one drawable resource. The default state is
     * multiplied by colorId and the selected state by white. colorId goes straight into
     * PorterDuffColorFilter, so callers pass a packed ARGB color int, not a color resource id.
     */
    public static void setTintedSelectorImage(Context context, ImageView imageView, int resId, int colorId) {
        //Constants
        final int KColorYes = colorId;
        // Multiplying by white leaves every channel unchanged, so the selected state shows the
        // drawable in its own colors.
        final int KColorNo = Color.WHITE;

        // Two separate Drawable objects are loaded so each can carry its own color filter.
        Drawable dPressed, dNormal;

        // On Lollipop and later the drawable is loaded with the context theme so theme attributes
        // inside it resolve; older versions go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dNormal = ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
            dPressed = ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
        } else {
            dNormal = ContextCompat.getDrawable(context, resId);
            dPressed = ContextCompat.getDrawable(context, resId);
        }

        // MULTIPLY scales each source channel by the filter color, so a white pixel becomes
        // exactly colorId and transparent pixels stay transparent.
        dNormal.setColorFilter(new PorterDuffColorFilter(KColorYes, PorterDuff.Mode.MULTIPLY));
        dPressed.setColorFilter(new PorterDuffColorFilter(KColorNo, PorterDuff.Mode.MULTIPLY));

        //Create selector
        StateListDrawable listDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set added next
        // matches every state. The selected entry must therefore be added first; in the other
        // order dNormal would always win.
        listDrawable.addState(new int[]{android.R.attr.state_selected}, dPressed);
        listDrawable.addState(new int[]{}, dNormal);

        imageView.setImageDrawable(listDrawable);
    }

    /**
     * Changes the glow color
     *
     * @param context
     * @param view
     */
    public static void setOverscrollGlowColor(Context context, View view) {
        // On API 21 and later the view's own EdgeEffect objects are recolored by reflection. On
        // older versions the framework glow drawable is looked up by name and tinted, and the view
        // argument is not touched on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setEdgeGlowColor(view, ContextCompat.getColor(context, R.color.JTSoftOrange));
        } else {
            try {
                // getIdentifier returns 0 when no such resource exists; loading id 0 then throws
                // Resources.NotFoundException, which the catch below logs.
                int glowDrawableId = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
                Drawable androidGlow = ContextCompat.getDrawable(context, glowDrawableId);
                assert androidGlow != null;
                androidGlow.setColorFilter(ContextCompat.getColor(context, R.color.JTSoftOrange), PorterDuff.Mode.SRC_ATOP);
            } catch (Resources.NotFoundException | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Support for android 5 and above.
     *
     * @param listView
     * @param color
     */
    @TargetApi(21)
    private static void setEdgeGlowColor(View listView, int color) {
        // For each private field name, the search starts at the view's runtime class. A name
        // declared nowhere in the hierarchy is skipped once getSuperclass() returns null past
        // Object.
        String[] fieldNames = {"mEdgeGlowTop", "mEdgeGlowBottom", "mEdgeGlowLeft", "mEdgeGlowRight"};
        for (String fieldName : fieldNames) {
            Class<?> clazz = listView.getClass();

            // getDeclaredField does not see inherited fields, so the loop climbs one superclass at
            // a time until it finds a class that declares the field.
            while (clazz != null) {
                try {
                    Field glowField = clazz.getDeclaredField(fieldName);
                    glowField.setAccessible(true);
                    // If the field is absent, not an EdgeEffect, or holds null, the exception goes
                    // to the catch, which moves the search up one class, so each search stays
                    // bounded.
                    EdgeEffect ee = (EdgeEffect) glowField.get(listView);
                    ee.setColor(color);
                    // Stops at the nearest class that declares the field, so each name is
                    // recolored at most once.
                    break;
                } catch (Exception e) {
                    // Field not usable on this class, try the superclass
                    clazz = clazz.getSuperclass();
                }
            }
        }
    }

    /**
     * This method display Toast with the given message string.
     *
     * @param context  context of the toast to display.
     * @param message  String message will be displayed in Toast.
     * @param duration duration to show Toast.
     */
    @SuppressLint({"InflateParams", "ShowToast"})
    public static void showToast(Context context, String message, int duration) {
        // Inflates the shared toast layout with no parent (hence the InflateParams suppression),
        // shows the no-content icon and the message, and shows a custom-view Toast. If inflation
        // or drawable loading runs out of memory, a standard text Toast with the same message and
        // duration is shown instead.
        try {
            LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.toast, null);

            //Set message
            JTextView txtMessage = (JTextView) view.findViewById(R.id.txtMessage);

            //Set icon
            ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_no_content));

            //Create toast
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            toast.setView(view);
            // The text is set on the inflated view, which the Toast already references, so setting
            // it after setView still takes effect before show().
            txtMessage.setText(message);
            toast.show();
        } catch (OutOfMemoryError e) {
            // The fallback shows a plain toast when the custom layout runs out of memory.
            Toast.makeText(context, message, duration).show();
            e.printStackTrace();
        }
    }

    /**
     * Short-duration convenience overload.
     */
    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * This method display Toast with the given message string.
     *
     * @param context  context of the toast to display.
     * @param message  String message will be displayed in Toast.
     * @param duration duration to show Toast.
     */
    @SuppressLint({"InflateParams", "ShowToast"})
    private static void showInfoToast(Context context, String message, int duration) {
        // Same layout and OutOfMemoryError fallback as showToast, but with the info icon. It is
        // private and reached only through the two-argument public overload.
        try {
            LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.toast, null);

            //Set message
            JTextView txtMessage = (JTextView) view.findViewById(R.id.txtMessage);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);

            //Create toast
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            toast.setView(view);
            txtMessage.setText(message);
            imgIcon.setImageResource(R.drawable.ic_toast_info);
            toast.show();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, message, duration).show();
            e.printStackTrace();
        }
    }

    /**
     * Short-duration entry point for the info toast.
     */
    public static void showInfoToast(Context context, String message) {
        showInfoToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Triggers native Android share button
     *
     * @param context
     * @param title
     * @param link
     */
    public static void shareText(Context context, String title, String link) {
        // Each resolved share target gets its own explicit intent. The first is removed and
        // becomes the chooser's main target, and the rest go in as EXTRA_INITIAL_INTENTS so the
        // chooser lists every app with its own label and icon. If no activity handles text/plain,
        // the list is empty and remove(0) throws IndexOutOfBoundsException.
        List<LabeledIntent> shareIntentList = buildShareIntents(context, title, link);

        Intent openInChooser = Intent.createChooser(shareIntentList.remove(0), "Select app to share");

        // With four resolved targets, for example, one becomes the chooser target and the
        // remaining three become the extra intents array.
        Parcelable[] extraIntents = shareIntentList.toArray(new Parcelable[shareIntentList.size()]);

        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

        context.startActivity(openInChooser);
    }

    private static List<LabeledIntent> buildShareIntents(Context context, String title, String link) {
        final List<LabeledIntent> intentList = new ArrayList<>();
        // This intent is used only to query matching activities; the intents actually sent are
        // built per target in the loop.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities declaring the DEFAULT category, which
        // are the ones an implicit startActivity could launch.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resInfo != null) {
            for (ResolveInfo resolveInfo : resInfo) {

                String packageName = resolveInfo.activityInfo.packageName;

                if (packageName != null) {
                    Intent newIntent = new Intent(Intent.ACTION_SEND);
                    newIntent.setType("text/plain");
                    newIntent.setPackage(packageName);
                    // Pinning both package and class makes each intent explicit, so an app
                    // exposing two share activities yields two separate chooser entries.
                    newIntent.setClassName(packageName, resolveInfo.activityInfo.name);
                    // The shared text is the title, a colon, CRLF, then the link; title "Rain" and
                    // link "L" give "Rain:\r\nL".
                    newIntent.putExtra(Intent.EXTRA_TEXT, title + ":\r\n" + link);

                    // The target package is used as the source package, so the icon resource id
                    // resolves against the app that owns it.
                    intentList.add(new LabeledIntent(newIntent, packageName, resolveInfo.loadLabel(pm), resolveInfo.activityInfo.icon));
                }
            }
        }

        return intentList;
    }

    /**
     * This method create towards-center shit animation
     *
     * @return Animation instances
     */
    public static Animation createBounceAnimation(Runnable endFunction) {
        // Uses the defaults: shrink to 95% over 60 ms, not forced. On API 21 and later this
        // returns a set with no child animations (see the condition below), so only endFunction
        // takes effect.
        return createBounceAnimation(0.95f, 60, false, endFunction);
    }

    /**
     * Same as the one-argument form, except forceAnim true adds the scale animations on every API
     * level.
     */
    public static Animation createBounceAnimation(Runnable endFunction, boolean forceAnim) {
        return createBounceAnimation(0.95f, 60, forceAnim, endFunction);
    }

    /**
     * This method create towards-center shit animation
     *
     * @param duration : duration of the animation
     * @return Animation instances
     */
    private static Animation createBounceAnimation(float bounceFactor, long duration, boolean forceAnim, final Runnable endFunction) {
        // The long widens to float for Math.round, and the int result widens back to long; 60
        // stays 60.
        long dAnimationDurationms = Math.round(duration);
        // Shrinks from full size to bounceFactor on both axes, pivoting on the view's own center
        // (0.5, 0.5 relative to self).
        Animation aShitStart = new ScaleAnimation(1f, bounceFactor, 1f, bounceFactor, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        aShitStart.setFillEnabled(true);
        aShitStart.setDuration(dAnimationDurationms);
        aShitStart.setStartOffset(0);

        // Grows back from bounceFactor to full size around the same center pivot.
        Animation aShitEnd = new ScaleAnimation(bounceFactor, 1f, bounceFactor, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        aShitStart.setFillEnabled(true);
        // The grow phase starts when the shrink ends and lasts twice the base duration; with 60 ms
        // it runs from 60 ms to 180 ms.
        aShitEnd.setDuration(dAnimationDurationms + aShitStart.getDuration());
        aShitEnd.setStartOffset(aShitStart.getDuration());

        AnimationSet animationSet = new AnimationSet(true);

        // The scale animations are added only below API 21, for a non-default duration, or when
        // forced. Because the private overload is only called with 60 here, the public overloads
        // are decided by API level and forceAnim alone. Otherwise the set is returned without
        // children and the view is not scaled.
        if (Build.VERSION.SDK_INT < 21 || duration != 60 || forceAnim) {
            animationSet.addAnimation(aShitStart);
            animationSet.addAnimation(aShitEnd);
            animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            // With fillAfter off, the view returns to its layout size once the set ends instead of
            // keeping the last scale.
            animationSet.setFillAfter(false);
        }

        // endFunction runs when the set finishes, after the bounce when scaling is present, which
        // lets callers delay a click action until then.
        if (endFunction != null)
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    endFunction.run();
                }
            });

        return animationSet;
    }

    /**
     * Starts the custom frame-by-frame loading animation on the given view.
     * @param view
     */
    public static void startLoadingAnimation(Context context, ImageView view) {
        // Builds an AnimationDrawable from drawables named loading1 to loading18, looked up by
        // name in the app package, at 100 ms each, so one loop lasts 1.8 s. It loops forever and
        // is set as the view's background, not its image. Any exception, such as a missing frame,
        // is logged and aborts before the background is set, so nothing is shown.
        try {
            final int FRAME_COUNT = 18;
            final int FRAME_DURATION = 100;

            AnimationDrawable frameAnimation = new AnimationDrawable();
            Resources resources = context.getApplicationContext().getResources();

            for (int i = 1; i <= FRAME_COUNT; i++) {
                // The resource name is "loading" followed by the frame number, e.g. loading7 for
                // the seventh frame.
                int id = resources.getIdentifier(String.format(Locale.getDefault(), "loading%d", i), "drawable", context.getPackageName());
                frameAnimation.addFrame(ContextCompat.getDrawable(context.getApplicationContext(), id), FRAME_DURATION);
            }

            frameAnimation.setOneShot(false);
            view.setBackground(frameAnimation);
            frameAnimation.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the other confirm overloads, the Dialog is created before the liveness check and
     * returned unshown when the activity is gone, so the result is never null. Title and button
     * labels come from fixed string resources. The positive listener goes to the OK button and the
     * negative listener to the Cancel button.
     */
    public static Dialog showConfirmDialog(final Context context, String message, final View.OnClickListener negative, final View.OnClickListener positive) {
        final Dialog dialog = new Dialog(context);
        if(!isActivityAlive(context)) return dialog;

        // Inflate the confirm dialog from layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_dialog);
        // Window size and background are set after setContentView so the window spans the screen
        // width and the layout's own shape shows through the transparent background.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Dims the content behind the dialog to half brightness; dimAmount has effect only
        // together with FLAG_DIM_BEHIND.
        lp.dimAmount = 0.5f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(lp);

        //Set title
        JTextView txtDialogTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(context.getString(R.string.setting_title_category));

        //Set message
        JTextView txtDialogMessage = (JTextView) dialog.findViewById(R.id.text);
        txtDialogMessage.setText(message);

        // Set section add button.
        JButton btnSection = (JButton) dialog.findViewById(R.id.popUpButtonOK);
        btnSection.setText(context.getString(R.string.babe_category_from_local));
        btnSection.setOnClickListener(positive);
        // Listeners get the dialog back with (Dialog) view.getTag() so they can dismiss it
        // themselves.
        btnSection.setTag(dialog);

        JButton btnLogout = (JButton) dialog.findViewById(R.id.popUpButtonCancel);
        btnLogout.setText(context.getString(R.string.babe_category_from_server));
        btnLogout.setOnClickListener(negative);
        btnLogout.setTag(dialog);

        dialog.setCanceledOnTouchOutside(false);
        // Non-cancelable, so neither outside taps nor the back key close this dialog; only the
        // button listeners can, through the tag.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Show custom popup windows that display confirm dialog.
     *
     * @param context Activity context.
     */
    public static Dialog showExitDialog(final Context context, String title, String message, final View.OnClickListener positive, final View.OnClickListener negative, List<JContentItem> contentList) {
        // Returns null when the activity is finishing or destroyed, so callers must null-check.
        // Otherwise the dialog shows yes/no buttons above a grid of content items whose full
        // visibility is logged.
        Dialog dialog = null;
        if(isActivityAlive(context)) {
            dialog = new Dialog(context);

            // Inflate the confirm dialog from layout.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_exit_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setAttributes(lp);

            //Set title
            JTextView txtDialogTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
            txtDialogTitle.setText(title);

            //Set message
            JTextView txtDialogMessage = (JTextView) dialog.findViewById(R.id.text);
            txtDialogMessage.setText(message);
            // A null or empty message hides the message view entirely instead of leaving a blank
            // line.
            if (message == null || message.equals("")) txtDialogMessage.setVisibility(View.GONE);
            else txtDialogMessage.setVisibility(View.VISIBLE);

            // Set section add button.
            JButton btnResume = (JButton) dialog.findViewById(R.id.popUpButtonOK);
            btnResume.setOnClickListener(positive);
            btnResume.setTag(dialog);
            // Button labels are fixed yes/no resources; applyTextScale is called after setText on
            // each button.
            btnResume.setText(R.string.babe_yes);
            btnResume.applyTextScale();

            // Set section cancel add button.
            final JButton btnClose = (JButton) dialog.findViewById(R.id.popUpButtonCancel);
            btnClose.setOnClickListener(negative);
            btnClose.setTag(dialog);
            btnClose.setText(R.string.babe_no);
            btnClose.applyTextScale();

            //Display grid content
            final int KCNType = (int) ApptimizeVar.createInteger("exitDialogListType", 0).value();
            final int KCNColumns = KCNType == 1 ? 1 : AppUtils.isLandscape(context) ? 3 : 2;
            final ExitArticleItemGridView grid = (ExitArticleItemGridView) dialog.findViewById(R.id.gridContent);
            grid.setOrientation(LinearLayout.VERTICAL);
            grid.setContentItems(contentList);
            grid.setColumnCount(KCNColumns);
            grid.setLayoutType(KCNType);
            // The item list, column count and layout type are all set before buildGrid.
            grid.buildGrid();

            //Track view
            final TrackedScrollView scrollView = (TrackedScrollView)dialog.findViewById(R.id.gridScrollView);
            // Every scroll change schedules another delayed check; the pinned flag on each item
            // stops repeated logging.
            scrollView.setOnScrollListener(new TrackedScrollView.OnScrollListener() {
                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt) {
                    trackVisibleExitItems(context, scrollView, grid);

                }
            });

            // The initial check logs items that are fully visible before the user scrolls.
            trackVisibleExitItems(context, scrollView, grid);


            // Hide content container if the content list if empty or null.
            final LinearLayout contentContainer = (LinearLayout) dialog.findViewById(R.id.contentContainer);
            // A null or empty list hides the whole content area, leaving only the title, message
            // and buttons.
            if (contentList == null || contentList.size() == 0)
                contentContainer.setVisibility(View.GONE);
            else
                contentContainer.setVisibility(View.VISIBLE);

            // Only outside taps are blocked; setCancelable is left at its default, so the back key
            // can still cancel this dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return dialog;
    }

    /**
     * After a 100 ms delay, finds grid items that are fully visible inside the scroll view and not
     * yet pinned, serializes them, marks them pinned, and sends them all in one show event. Each
     * item object is therefore logged at most once. new Handler() binds to the calling thread's
     * Looper, so this must be called from a thread that has one, such as the UI thread.
     */
    private static void trackVisibleExitItems(final Context context, final ScrollView scrollView, final ExitArticleItemGridView grid){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Rect r = new Rect();
                scrollView.getGlobalVisibleRect(r);
                final List<JContentItem> contentList = grid.getItemList();
                final ArrayList<String> jsonList = new ArrayList<>();
                for (int i = 0; i < contentList.size(); i++) {
                    // Items that have no view in the grid are skipped.
                    View v = grid.getItemViewAt(i);
                    if (v == null) continue;

                    Rect r2 = new Rect();
                    v.getGlobalVisibleRect(r2);

                    // Only vertical edges are compared: an item counts when its visible
                    // rectangle's top and bottom both lie inside the scroll view's visible
                    // rectangle.
                    boolean view_fully_visible = r2.top >= r.top && r2.bottom <= r.bottom;

                    if (view_fully_visible) {
                        // Defaults reported for content types that are neither news nor billboard:
                        // id "-1" and category and publisher 0.
                        String id = "-1";
                        int cId = 0;
                        int pId = 0;

                        // Items of type 4 are not tracked
                        if (contentList.get(i).getContentType() == 4) continue;

                        // Types 0 to 3 are read as JNewsContent to get id, category id and
                        // publisher id; a non-news item with one of these types would throw
                        // ClassCastException here.
                        if (contentList.get(i).getContentType() == 0 ||
                                contentList.get(i).getContentType() == 3 ||
                                contentList.get(i).getContentType() == 2 ||
                                contentList.get(i).getContentType() == 1) {
                            JNewsContent tItem = (JNewsContent) contentList.get(i);
                            id = String.valueOf(tItem.getNewsAttribute().getId());
                            cId = tItem.getNewsAttribute().getCategoryId();
                            pId = tItem.getNewsAttribute().getPublisherId();
                        }

                        // Type 5 is read as billboard content and reports only its id, keeping cid
                        // and pid at 0.
                        if (contentList.get(i).getContentType() == 5) {
                            id = "" + ((JBillboardContent) contentList.get(i)).getBillboardAttribute().getId();
                        }

                        // Each item is described by six properties; "pos" is the item's index in
                        // the grid's item list, not its on-screen row.
                        Property kPropertyID = new Property("id", id);
                        Property kPropertyType = new Property("type", String.valueOf(contentList.get(i).getContentType()));
                        Property kPropertyCID = new Property("cid", String.valueOf(cId));
                        Property kPropertyPID = new Property("pid", String.valueOf(pId));
                        Property kPropertyLabel = new Property("label", contentList.get(i).getAnalytics().getLabels());
                        Property kPropertyPos = new Property("pos", String.valueOf(i));
                        Property[] kProperties = {
                                kPropertyID,
                                kPropertyType,
                                kPropertyCID,
                                kPropertyPID,
                                kPropertyLabel,
                                kPropertyPos,
                        };

                        // The pinned flag lives on the item object itself, so later checks skip it
                        // for as long as the grid holds the same objects.
                        if (!contentList.get(i).isPinned()) {
                            jsonList.add(Property.toObjectJson(kProperties));
                            contentList.get(i).setPinned(true);
                        }
                    }
                }
                // One event per check carries all newly visible items as a JSON array; nothing is
                // sent when no new item became visible.
                if (jsonList.size() != 0) {
                    String[] temp = new String[jsonList.size()];
                    Map<String, String> properties = new HashMap<>();
                    properties.put("item", Property.toArrayJson(jsonList.toArray(temp)));
                    properties.put("type", "");
                    properties.put("loc", "quitpopup");
                    properties.put("pos", "");
                    properties.put("data", "[]");
                    // Logged as the KShow event with value 0.0, location "quitpopup", empty type
                    // and pos, and an empty data array.
                    TrackerHub.logEvent2(context, TrackerHub.AnalyticsEvent.KShow, 0.0, properties);
                    jsonList.clear();
                }
            }
        }, 100);
    }

    /**
     * Show confirm dialog default option
     *
     * @param context
     * @param message
     * @param positive
     * @param negative
     * @return
     */
    public static Dialog showConfirmDialog(final Context context, String title, String message, final View.OnClickListener positive, final View.OnClickListener negative) {
        // Uses the yes/no string resources as button labels; returns null when the activity is not
        // alive.
        return showConfirmDialog(context, title, message, context.getString(R.string.babe_yes), positive, context.getString(R.string.babe_no), negative);
    }

    /**
     * Show custom popup windows that display confirm dialog.
     *
     * @param context            Activity context.
     * @param title              String popup windows title
     * @param message            String message body
     * @param positiveButtonText String positive button text label.
     * @param positive           View.OnClickListener
     * @param negativeButtonText String negative button text label
     * @param negative           View.OnClickListener
     * @return Dialog
     */
    public static Dialog showConfirmDialog(final Context context, String title, String message, String positiveButtonText, final View.OnClickListener positive, String negativeButtonText, final View.OnClickListener negative) {
        // Returns null when the activity is not alive. Otherwise it shows the common confirm
        // layout with caller-supplied title, labels and listeners. An empty or null message is
        // hidden.
        Dialog dialog = null;
        if(isActivityAlive(context)){
            // Inflate the confirm dialog from layout.
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setAttributes(lp);

            //Set title
            JTextView txtDialogTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
            txtDialogTitle.setText(title);

            //Set message
            JTextView txtDialogMessage = (JTextView) dialog.findViewById(R.id.text);
            txtDialogMessage.setText(message);
            if (message == null || message.equals("")) txtDialogMessage.setVisibility(View.GONE);
            else txtDialogMessage.setVisibility(View.VISIBLE);

            // Set section add button.
            JButton btnResume = (JButton) dialog.findViewById(R.id.popUpButtonOK);
            btnResume.setOnClickListener(positive);
            btnResume.setTag(dialog);
            btnResume.setText(positiveButtonText);
            btnResume.applyTextScale();

            // Set section cancel add button.
            JButton btnClose = (JButton) dialog.findViewById(R.id.popUpButtonCancel);
            btnClose.setOnClickListener(negative);
            btnClose.setTag(dialog);
            btnClose.setText(negativeButtonText);
            btnClose.applyTextScale();

            // Only outside taps are blocked; the back key can still cancel.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        return dialog;
    }

    /**
     * Returns false for null. For an Activity it returns true only if the activity is not
     * finishing and, on API 17 and later, not destroyed. For any other Context the cast throws and
     * the catch returns true; an Application context, for example, counts as alive.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityAlive(Context context){
        boolean isAlive = false;

        if(context != null){
            try{
                isAlive = !((Activity)context).isFinishing();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    isAlive = isAlive && !((Activity)context).isDestroyed();
            }catch (Exception ex){
                // A failed cast lands here, so non-Activity contexts are treated as usable.
                isAlive = true;
            }
        }

        return isAlive;
    }

    /**
     * Gives the same result as isActivityAlive for every input: null is false, a non-Activity is
     * true, and an Activity is checked. It reaches that result by an instanceof test instead of a
     * caught cast.
     */
    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            return isActivityAlive(context);
        } else {
            return context != null;
        }
    }

    /**
     * Login type 0 keeps both the Google and the Facebook buttons visible.
     */
    public static Dialog showLoginDialog(final Context context
            , String title
            , String message
            , final View.OnClickListener
            fbLogin
            , final View.OnClickListener
            googleLogini
            , final View.OnClickListener
            negative
            , final String
            negativeButtonText
            , final View.OnClickListener
            positive
            , final String
            positiveButtonText) {
        return showLoginDialog(context, 0, title, message, fbLogin, googleLogini, negative, negativeButtonText, positive, positiveButtonText);
    }

    /**
     * Returns null when the activity is not alive. Any exception while building is logged, and the
     * dialog built so far is returned, possibly unshown. Login type 1 hides the Google button,
     * type 2 hides the Facebook button, and any other value shows both. The social buttons are
     * tagged with the dialog like the others.
     */
    public static Dialog showLoginDialog(final Context context, int loginType
            , String title
            , String message
            , final View.OnClickListener fbLogin
            , final View.OnClickListener googleLogini
            , final View.OnClickListener negative
            , final String negativeButtonText
            , final View.OnClickListener positive
            , final String positiveButtonText) {
        Dialog dialog = null;
        if(isActivityAlive(context)) {
            try{
                // Inflate the confirm dialog from layout.
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_login);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.dimAmount = 0.5f;
                lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                dialog.getWindow().setAttributes(lp);

                //Set title
                JTextView txtDialogTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
                txtDialogTitle.setText(title);

                //Set message
                JTextView txtDialogMessage = (JTextView) dialog.findViewById(R.id.txtDescription);
                txtDialogMessage.setText(message);

                LinearLayout btnGoogle = (LinearLayout)dialog.findViewById(R.id.btnGoogleLogin);
                btnGoogle.setOnClickListener(googleLogini);
                btnGoogle.setTag(dialog);

                LinearLayout btnFb = (LinearLayout)dialog.findViewById(R.id.btnFBLogin);
                btnFb.setOnClickListener(fbLogin);
                btnFb.setTag(dialog);

                JButton btnRight = (JButton)dialog.findViewById(R.id.popUpButtonRight);
                btnRight.setOnClickListener(positive);
                btnRight.setTag(dialog);
                btnRight.setText(positiveButtonText);
                // A null listener makes the button INVISIBLE rather than GONE, so it keeps its
                // space and the other button does not shift.
                btnRight.setVisibility(positive == null? View.INVISIBLE:View.VISIBLE);
                btnRight.applyTextScale();

                JButton btnCancel = (JButton)dialog.findViewById(R.id.popUpButtonLeft);
                btnCancel.setOnClickListener(negative);
                btnCancel.setTag(dialog);
                btnCancel.setText(negativeButtonText);
                btnCancel.setVisibility(negative == null? View.INVISIBLE:View.VISIBLE);
                btnCancel.applyTextScale();

                if (loginType == 1)
                    btnGoogle.setVisibility(View.GONE);
                else if(loginType == 2)
                    btnFb.setVisibility(View.GONE);

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return dialog;
    }

    /**
     * Show info dialog with an optional image
     */
    public static void showInfoDialog(final Context context, String title, String desc, String imageUrl, DialogInterface.OnDismissListener listener) {

        // No liveness check and no return value; the caller hears about dismissal through
        // listener. The header title view is hidden while the title text goes into txtTitle. A
        // blank image URL hides the image; otherwise the image is made square. A description that
        // is null or the literal text "null" leaves the description view unset, and any other text
        // is rendered through AppUtils.toSpanned.
        final Dialog dialog = new Dialog(context);

        // Inflate the dialog from layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_info);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final ImageView imgDescription = (ImageView) dialog.findViewById(R.id.imgDescription);
        final View txtDialogTitle = dialog.findViewById(R.id.txtDialogTitle);

        txtDialogTitle.setVisibility(View.INVISIBLE);

        if (imageUrl == null || imageUrl.trim().equals(""))
            imgDescription.setVisibility(View.GONE);
        else {
            // The square side is two thirds of the screen width, multiplied before the integer
            // division: 1080 px gives 720.
            imgDescription.getLayoutParams().width = (AppUtils.getScreenWidth(context) * 2) / 3;
            imgDescription.getLayoutParams().height = imgDescription.getLayoutParams().width;
            ImageLoader.loadImage(context, imageUrl, imgDescription, ImageLoader.ImageType.KBlankOnError);
        }

        final JTextView txtTitle = (JTextView) dialog.findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        final JTextView txtDesc = (JTextView) dialog.findViewById(R.id.txtDesc);
        // Trimming first means padded text such as " null " is also skipped.
        if (desc != null && !desc.trim().equals("null"))
            txtDesc.setText(AppUtils.toSpanned(desc));

        final ImageView imgCloseDialog = (ImageView) dialog.findViewById(R.id.imgCloseDialog);
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(listener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showSelectListDialog(final Context context, String title, List<String> listItem, int selectedIdx, DialogInterface.OnDismissListener dismissListener, AdapterView.OnItemClickListener itemClickListener) {
        // No liveness check. The icon and close views are hidden, and the dialog can be closed
        // only by the item click listener or by dismissing it in code. The list highlights
        // selectedIdx through HighlightAdapter.
        final Dialog dialog = new Dialog(context);

        // Inflate the dialog from layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_list);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View imgDialogIcon = dialog.findViewById(R.id.imgDialogIcon);
        imgDialogIcon.setVisibility(View.GONE);

        View imgCloseDialog = dialog.findViewById(R.id.imgCloseDialog);
        imgCloseDialog.setVisibility(View.GONE);

        JTextView txtDialogTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(title);

        ListView lvListCategoryResult = (ListView) dialog.findViewById(R.id.lvListSelect);
        HighlightAdapter adapter = new HighlightAdapter(context, R.layout.list_dropdown_item, listItem);
        adapter.setSelectedIndex(selectedIdx);
        lvListCategoryResult.setAdapter(adapter);
        // The ListView is tagged with the dialog so the caller's item click listener can dismiss
        // it via parent.getTag().
        lvListCategoryResult.setTag(dialog);
        lvListCategoryResult.setOnItemClickListener(itemClickListener);

        // Same id as imgCloseDialog above, so the listener is attached to the close view that was
        // just set GONE.
        ImageView imgCloseDialog2 = (ImageView) dialog.findViewById(R.id.imgCloseDialog);
        imgCloseDialog2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(dismissListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * No liveness check. Adds one inflated RadioButton per item to the group and checks the one at
     * selectedIdx; an index outside the list, such as -1, leaves none checked. Tapping any button
     * dismisses the dialog, which fires dismissListener, and then reports that button's position
     * to indexListener.
     */
    public static void showRadioListDialog(final Context context, String title, List<String> listItem, int selectedIdx, DialogInterface.OnDismissListener dismissListener, final IndexSelectListener indexListener) {
        final Dialog dialog = new Dialog(context);

        // Inflate the dialog from layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_radiogroup);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        JTextView txtDialogTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(title);

        RadioGroup rgList = (RadioGroup)dialog.findViewById(R.id.rgListEdition);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int i = 0; i < listItem.size(); i++){
            // Inflated with no parent, so the root's layout_ attributes are dropped and addView
            // gives the RadioGroup's default layout params.
            RadioButton rbEdition = (RadioButton)inflater.inflate(R.layout.list_radio_button, null);
            rbEdition.setText(listItem.get(i));
            rgList.addView(rbEdition);

            if(i == selectedIdx)
                rbEdition.setChecked(true);

            // A final per-iteration copy of the loop index for the click listener to capture.
            final int index = i;
            rbEdition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    indexListener.onIndexSelected(index);
                }
            });
        }

        dialog.setOnDismissListener(dismissListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Title is the prefix string, the commenter's username and the suffix string, with an empty
     * message, which is hidden. Confirming dismisses the dialog, then takes the result of
     * Comment.isLiked for this comment id as its isReported value. If false, it reports the
     * comment through a helper with no listener, shows an info toast and calls
     * listener.onCommentFailed when a listener is given; if true, it shows an already-reported
     * toast. Returns null when the activity is not alive.
     */
    public static Dialog showReportCommentDialog(final Context context, final id.co.quavinia.core.Comment comment, final Comment.CommentLoadListener listener) {
        String txtBefore = context.getApplicationContext().getString(R.string.babe_dialog_report_comment_prefix);
        String txtAfter = context.getApplicationContext().getString(R.string.babe_dialog_report_comment_suffix);
        return showConfirmDialog(context, txtBefore + comment.getUsername() + txtAfter, "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = (Dialog) view.getTag();
                        dialog.dismiss();

                        boolean isReported = Comment.isLiked(comment.getCommentId());

                        if (!isReported) {
                            CommentActionHelper commentHelper = new CommentActionHelper(context, null);
                            commentHelper.reportComment(comment, false);

                            showInfoToast(context, context.getApplicationContext().getString(R.string.txt_comment_reported));
                            if (listener != null)
                                listener.onCommentFailed(comment);
                        } else {
                            PopupHelper.showToast(context, context.getApplicationContext().getString(R.string.txt_comment_already_reported));
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = (Dialog) view.getTag();
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Confirming dismisses the dialog and deletes the comment through a helper whose callbacks
     * show the error message as a toast or pass the returned comment to listener.onCommentLoaded.
     * listener is called without a null check, so it must be non-null whenever a delete succeeds.
     * Cancel only dismisses.
     */
    public static Dialog showDeleteCommentDialog(final Activity activity, final id.co.quavinia.core.Comment comment, final Comment.CommentLoadListener listener) {
        String txtDelete = activity.getApplicationContext().getString(R.string.babe_comment_dialog_delete);
        return showConfirmDialog(activity, txtDelete, "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = (Dialog) view.getTag();
                        dialog.dismiss();

                        CommentActionHelper commentHelper = new CommentActionHelper(activity, new CommentActionHelper.CommentActionListener() {
                            @Override
                            public void onCommentError(String message) {
                                PopupHelper.showToast(activity, message);
                            }

                            @Override
                            public void onCommentSuccess(id.co.quavinia.core.Comment commentObj) {
                                listener.onCommentLoaded(commentObj);
                            }
                        });

                        commentHelper.deleteComment(comment, true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = (Dialog) view.getTag();
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * No liveness check. The right button cancels and the left one dismisses and then opens the
     * system share chooser for the news title and link. Content is an AppInviteView; when it
     * reports isEmpty, the dialog is never shown and null is returned.
     */
    public static Dialog showActionDialog(final Context context, String title, final String newsTitle, final String newsLink) {
        // Inflate the dialog from layout.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_empty);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(lp);

        //Set title
        JTextView txtDialogTitle = (JTextView) dialog.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(title);

        // Set button
        final JButton btnLeft = (JButton) dialog.findViewById(R.id.popUpButtonLeft);
        final JButton btnRight = (JButton) dialog.findViewById(R.id.popUpButtonRight);

        btnRight.setText(context.getResources().getString(R.string.action_cancel));
        btnRight.applyTextScale();

        // Set button listener
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnLeft.setText(context.getResources().getString(R.string.action_other));
        btnLeft.applyTextScale();

        // Set button listener
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Dismissed first so the chooser opens over the activity instead of over the
                // dialog.
                PopupHelper.shareText(context, newsTitle, newsLink);
            }
        });

        // Set dialog content
        FrameLayout flContent = (FrameLayout) dialog.findViewById(R.id.flDialogContent);

        AppInviteView viewContent = new AppInviteView(context);

        if (!viewContent.isEmpty()) {
            // Set view size
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            viewContent.setLayoutParams(params);

            // Init view content
            viewContent.setNewsTitle(newsTitle);
            viewContent.setNewsLink(newsLink);

            // Clears whatever the layout placed in the frame so only the invite view remains.
            flContent.removeAllViews();
            flContent.addView(viewContent);

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            return dialog;
        } else {
            return null;
        }
    }

    /**
     * Receives the zero-based position of the radio button tapped in showRadioListDialog.
     */
    public interface IndexSelectListener {
        void onIndexSelected(int index);
    }

    /**
     * ArrayAdapter that inflates a fresh row on every getView call without reusing convertView
     * (hence the ViewHolder suppression) and paints the selected row light grey. It reads items
     * and count from its own reference to the list passed in.
     */
    public static class HighlightAdapter extends ArrayAdapter<String> {

        private final List<String> listItem;
        /**
         * Starts at 0, so the first row is highlighted until setSelectedIndex is called.
         */
        private int selectedIdx;

        public HighlightAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);

            this.listItem = objects;
        }

        /**
         * notifyDataSetChanged makes the list rebuild its rows with the new highlight.
         */
        public void setSelectedIndex(int idx) {
            this.selectedIdx = idx;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows always use list_dropdown_item; the resource id given to the constructor is
            // passed only to the superclass.
            View view = inflater.inflate(R.layout.list_dropdown_item, null);
            JTextView txtTitle = (JTextView) view.findViewById(R.id.title);
            txtTitle.setText(listItem.get(position));
            // Unselected rows are left unpainted; since rows are never reused, a highlight cannot
            // carry over to another position.
            if (position == selectedIdx)
                txtTitle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.JTLightestGrey));
            return view;
        }
    }
}
