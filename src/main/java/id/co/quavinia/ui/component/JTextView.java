/*
 * Text view styled from two sources: a typeface named in the layout, loaded through FontManager,
 * and a text size scaled by the font-size preference. Both constructors that take attributes go
 * through applyAttributes, which records the base size and typeface. applyTextScale, setTextStyle
 * and resetTextStyle later work from that base.
 */
package id.co.quavinia.ui.component;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.BulletTagHandler;
import id.co.quavinia.util.Managers;

import java.util.regex.Pattern;

import technology.mainspring.babenews.R;

/**
 * TextView with the app's typeface attribute, whose text size follows the font-size preference
 * from a base size taken once, when it is created.
 */
public class JTextView extends TextView {
    private float baseTextSize;
    private Typeface baseTypeface;

    /**
     * Without attributes there is no layout typeface, so the default size and typeface become the
     * base.
     */
    public JTextView(Context context) {
        super(context);
        baseTextSize = getTextSize();
        baseTypeface = getTypeface();
        applyTextScale();
    }

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public JTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        String typefaceName = attrs.getAttributeValue("http://schemas.android.com/apk/id.co.maingames.babe", "typeface");
        if (typefaceName != null) {
            // A value of the form @string/... is resolved to the string it names, with font_normal
            // as the fallback; any other value is used as the font name directly.
            if (typefaceName.startsWith("@string")) {
                typefaceName = getResources().getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/id.co.maingames.babe", "typeface", R.string.font_normal));
            }
            // Subpixel and linear text rendering are switched on only for views that name a custom
            // typeface.
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
            setFont(context, typefaceName);
        }

        // The base is captured once, so repeated applyTextScale calls scale from it and do not
        // compound.
        baseTextSize = getTextSize();
        baseTypeface = getTypeface();

        applyTextScale();
    }

    /**
     * Sets the text size from the base size and the font-size preference (0..4, 2 unscaled).
     */
    public void applyTextScale() {
        // A missing preference manager counts as 2, the unscaled size.
        byte fontSize = Managers.getPrefManager() != null ? Managers.getPrefManager().getFontSize() : 2;
        float textSize = baseTextSize;
        // Example with a 40px base: 0 gives 32px, 1 gives 36px, 3 gives 44px and 4 gives 48px; 2,
        // or any value outside 0..4, leaves 40px.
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
        // Uses pixel units because getTextSize returned the base in pixels; a scaled unit would
        // apply the density a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Loads the named font from assets/fonts and sets it.
     */
    public void setFont(Context context, String name) {
        Typeface typeface = FontManager.getInstance(context).loadTypeface(name);
        // A font that fails to load leaves the current typeface in place.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    /**
     * Sets a Typeface style code (0 normal, 1 bold, 2 italic, 3 bold italic) on the typeface
     * from the layout.
     */
    public void setTextStyle(byte style) {
        // Always starts from the base typeface, so a font set later by setFont or applyHeaderStyle
        // is replaced.
        setTypeface(baseTypeface, style);
    }

    public void resetTextStyle() {
        setTypeface(baseTypeface);
    }

    /**
     * Section header look: bold font at the preferred size.
     */
    public void applyHeaderStyle() {
        setFont(getContext(), FontManager.getBoldFontName(getContext()));
        // Rescales from the unchanged base, so a changed preference takes effect here as well.
        applyTextScale();
    }

    /**
     * Shows HTML that may hold lists.
     */
    public void setTextList(String html) {
        setText(AppUtils.parseHtml(html, null, new BulletTagHandler()));
    }

    /**
     * Shows a tweet with its links, mentions and hashtags linked.
     */
    public void setTwitterText(String text) {
        setText(text);
        // Web URLs are linked first because this form of addLinks clears the view's existing URL
        // spans, while the pattern forms below only add spans. The reverse order would lose the
        // mention and hashtag links.
        Linkify.addLinks(this, Linkify.WEB_URLS);
        // The link is the profile base plus group 1, the name without the @. A #tag likewise
        // becomes the hashtag base plus the tag.
        Linkify.addLinks(this, Pattern.compile("@(\\w+)"), "https://twitter.com/", null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(java.util.regex.Matcher match, String url) {
                return match.group(1);
            }
        });
        Linkify.addLinks(this, Pattern.compile("#(\\w+)"), "https://twitter.com/hashtag/", null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(java.util.regex.Matcher match, String url) {
                return match.group(1);
            }
        });
    }

    protected String replaceRegex(String text, String regex, String replacement) {
        // Null passes through unchanged; replaceAll treats $n in the replacement as a group
        // reference.
        return text == null ? null : text.replaceAll(regex, replacement);
    }
}
