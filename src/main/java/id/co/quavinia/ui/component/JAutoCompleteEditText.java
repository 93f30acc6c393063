/*
 * Autocomplete field that applies a font named in XML and, once at construction, shrinks or grows
 * its text by the saved font-size level. It shows suggestions as soon as it gains focus, even with
 * empty text. When the back key is released before the IME handles it, it broadcasts an intent.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import technology.mainspring.babenews.R;

public class JAutoCompleteEditText extends AutoCompleteTextView {
    /**
     * Kept for the activity-alive check on focus and for sending the keyboard-hide broadcast.
     */
    private final Context context;

    public JAutoCompleteEditText(Context context) {
        super(context);

        this.context = context;
    }

    public JAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);

        this.context = context;
    }

    public JAutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);

        this.context = context;
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        String typefaceName = attrs.getAttributeValue("http://schemas.android.com/apk/id.co.maingames.babe", "typeface");
        if (typefaceName != null) {
            // A value starting with "@string" is resolved as a string resource, falling back to
            // R.string.font_normal.
            if (typefaceName.startsWith("@string")) {
                typefaceName = getResources().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/id.co.maingames.babe", "typeface", R.string.font_normal));
            }
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
            loadTypeface(context, typefaceName);
        }

        // Level 2 is assumed when there is no preference manager.
        byte fontSize = Managers.getPrefManager() != null ? Managers.getPrefManager().getFontSize() : 2;
        float textSize = getTextSize();
        // Scales the current size: 0 is -30%, 1 is -20%, 2 is -10%, 4 is +10%, and anything else
        // is unchanged. Example: 20 px at level 2 becomes 18 px.
        switch (fontSize) {
            case 0:
                textSize -= textSize * 0.3f;
                break;
            case 1:
                textSize -= textSize * 0.2f;
                break;
            case 2:
                textSize -= textSize * 0.1f;
                break;
            case 4:
                textSize += textSize * 0.1f;
                break;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void loadTypeface(Context context, String name) {
        Typeface typeface = FontManager.getInstance(context).loadTypeface(name);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // On focus, the current text is filtered and the dropdown shown; since enoughToFilter is
        // always true, suggestions appear without typing. Exceptions are printed so the focus
        // change still completes.
        if (PopupHelper.isActivityAlive(context) && focused) {
            try {
                performFiltering(getText(), 0);
                showDropDown();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Sent only on the back key's release, so one press broadcasts once.
                context.sendBroadcast(new Intent("id.co.quavinia.ui.component.JAutoCompleteEditText.onKeyBoardHide"));

                super.dispatchKeyEvent(event);
            }
        }
        // The return value comes from the view's normal key dispatch.
        return super.dispatchKeyEvent(event);
    }
}
