/*
 * Button that loads an XML-named font, sizes its text from the saved font-size level, and keeps
 * its click listener across window detach and reattach. Each applyTextScale call recomputes the
 * size from baseTextSize, so repeated calls do not compound.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import id.co.quavinia.util.Managers;

import technology.mainspring.babenews.R;

public class JButton extends Button {
    /**
     * Text size in pixels, read once after the XML attributes; every scale step starts from it.
     */
    private float baseTextSize;
    /**
     * The last listener given to setOnClickListener. It outlives the detach that clears the real
     * one.
     */
    private OnClickListener clickListener;

    public JButton(Context context) {
        super(context);
    }

    public JButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public JButton(Context context, AttributeSet attrs,
                   int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        String typefaceName = attrs.getAttributeValue("http://schemas.android.com/apk/id.co.maingames.babe", "typeface");
        if (typefaceName != null) {
            if (typefaceName.startsWith("@string")) {
                typefaceName = getResources().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/id.co.maingames.babe", "typeface", R.string.font_normal));
            }
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
            loadTypeface(context, typefaceName);
        }

        // Captured before scaling so later applyTextScale calls start from the unscaled size.
        baseTextSize = getTextSize();

        applyTextScale();
    }

    public void applyTextScale() {
        byte fontSize = Managers.getPrefManager() != null ? Managers.getPrefManager().getFontSize() : 2;
        float textSize = baseTextSize;
        // Level 0 is -20%, 1 is -10%, 3 is +10% and 4 is +20%; level 2 or any other value keeps
        // the base. Level 2 is also used when there is no preference manager. Example: a base of
        // 40 px at level 4 gives 48 px.
        switch (fontSize) {
            case 0:
                textSize -= textSize * 0.2f;
                break;
            case 1:
                textSize -= textSize * 0.1f;
                break;
            case 3:
                textSize += textSize * 0.1f;
                break;
            case 4:
                textSize += textSize * 0.2f;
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

    public void toUpperCaseText() {
        // Converts the current text once, using the default locale; text set later is not
        // upper-cased.
        String text = getText().toString().toUpperCase();
        setText(text);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // Passing null here also clears the stored listener, so nothing is restored on the next
        // attach.
        clickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Gives back the listener that the last detach cleared.
        if (clickListener != null) {
            super.setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The listener is cleared while the button is off the window; clickListener keeps it, and
        // onAttachedToWindow sets it again.
        if (hasOnClickListeners()) {
            super.setOnClickListener(null);
        }
    }
}
