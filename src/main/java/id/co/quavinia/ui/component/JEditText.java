/*
 * An EditText that applies a typeface named by a custom XML attribute, loaded through FontManager,
 * and scales its text size by a stored font-size preference. It also broadcasts an intent when
 * Back is released before the input method handles it. Both attribute steps run only in the
 * constructors that receive an AttributeSet.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

public class JEditText extends EditText{

    /**
     * Used to send the keyboard-hide broadcast.
     */
    private final Context context;

    public JEditText(Context context) {
        super(context);
        this.context = context;
    }

    public JEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
        this.context = context;
    }

    public JEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
        this.context = context;
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        String namespace = "http://schemas.android.com/apk/id.co.maingames.babe";

        String typeface = null;

        // A value starting with "@string" is a resource reference and is resolved to its text,
        // with font_normal as the fallback id. The text flags are set only when a typeface
        // attribute is present.
        if ((typeface = attrs.getAttributeValue(namespace, "typeface")) != null) {
            if (typeface.startsWith("@string")) {
                typeface = this.getResources().getString(attrs.getAttributeResourceValue(namespace, "typeface", R.string.font_normal));
            }

            setPaintFlags(getPaintFlags()| Paint.SUBPIXEL_TEXT_FLAG|Paint.LINEAR_TEXT_FLAG);
            applyTypeface(context, typeface);
        }

        // Level 2, also the default when there is no preference manager, leaves the size
        // unchanged. 0 and 1 shrink it by 20% and 10%; 3 and 4 grow it by 10% and 20%. A 20 px
        // text at level 4 becomes 24 px.
        byte textSize = 2;
        if (Managers.getPrefManager() != null) textSize = Managers.getPrefManager().getFontSize();
        float oldtextsize = this.getTextSize();
        switch(textSize){
            case 0 :
                oldtextsize = oldtextsize - oldtextsize * 0.2f;
                break;
            case 1 :
                oldtextsize = oldtextsize - oldtextsize * 0.1f;
                break;
            case 3 :
                oldtextsize = oldtextsize + oldtextsize * 0.1f;
                break;
            case 4 :
                oldtextsize = oldtextsize + oldtextsize * 0.2f;
                break;
        }

        // getTextSize returns pixels, so the size is set back in pixels to avoid a second density
        // scaling.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldtextsize);
    }

    private void applyTypeface(Context context, String name) {
        FontManager manager = FontManager.getInstance(context);
        Typeface typeface = manager.loadTypeface(name);

        // An unknown font name leaves the current typeface in place.
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only a Back release sends the broadcast; a Back press and every other key go straight to
        // the dispatch below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                context.sendBroadcast(new Intent("id.co.quavinia.ui.component.JEditText.onKeyBoardHide"));
                super.dispatchKeyEvent(event);
            }
        }
        // The result of dispatchKeyEvent is returned as this method's result.
        return super.dispatchKeyEvent(event);
    }
}
