package id.co.quavinia.ui.component;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import technology.mainspring.babenews.R;

/**
 * Blocking progress dialog that follows the app's colour scheme.
 */
public class LoadingDialog extends Dialog {

    private final String TAG = "LoadingDialog";
    private final Context context;
    private JTextView titleView, messageView;

    /**
     * custom constructor for LoadingDialog
     * 
     */
    public LoadingDialog(Context context, String title) {
        super(context);
        this.context = context;
        // Must run before setText: titleView is only assigned inside setupViews.
        setupViews();
        titleView.setText(title);
    }

    /**
     * Building up the UI Elements inside this custom dialog
     * 
     */
    private void setupViews() {
        // Preparations
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        setContentView(R.layout.popup_loading);

        // Layout Params
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A transparent window background lets the layout's own background colour act as the
        // dialog body.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutParams windowParams = getWindow().getAttributes();
        // Dims what is behind the dialog to 50%.
        windowParams.dimAmount = 0.50f;
        windowParams.flags |= LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(windowParams);
        // Touching outside does not dismiss it; the back key still cancels it by Dialog default.
        this.setCanceledOnTouchOutside(false);

        // TextView
        titleView = (JTextView) findViewById(R.id.txtTitle);
        messageView = (JTextView) findViewById(R.id.txtPleaseWait);

        // Dialog body
        LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.llLoadingLayout);

        // if dark scheme then change background dialog & text to dark
        if (Managers.getPrefManager().getViewMode() == 2) {
            // Scheme value 2 selects the dark palette; any other value uses the light one.
            loadingLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.JTDarkDialog));
            titleView.setTextColor(ContextCompat.getColor(context, R.color.JTWhite));
            messageView.setTextColor(ContextCompat.getColor(context, R.color.JTWhite));
        } else {
            // otherwise change background dialog & text to light
            loadingLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.JTWhite));
            titleView.setTextColor(ContextCompat.getColor(context, R.color.JTDarkGrey));
            messageView.setTextColor(ContextCompat.getColor(context, R.color.JTDarkGrey));
        }

        // Try Loading the Image Resource
        loadLoadingImage();
    }

    /**
     * Getting the image resource for the loading indicator used for the body of
     * the dialog
     * 
     */
    private void loadLoadingImage() {
        ImageView loadingImage = (ImageView) findViewById(R.id.imgLoading);

        // The layout may lack the image view, so the animation is started only when it exists.
        if (loadingImage != null) {
            PopupHelper.startLoadingAnimation(context, loadingImage);
        }
    }

}
