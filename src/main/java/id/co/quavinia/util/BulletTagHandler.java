/*
 * Turns each closing list-item tag inside an unordered list into a bulleted line of the Editable
 * that Html builds. It does this by appending a line break and laying a BulletSpan over the item's
 * text.
 */
package id.co.quavinia.util;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

public class BulletTagHandler implements Html.TagHandler {

    /**
     * Set on any ul tag, opening or closing, and never cleared here, so every later li tag also
     * gets a bullet.
     */
    private String listType = null;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        if (tag.equals("ul")) {

            listType = "ul";

        }
        if (tag.equals("li") && !opening && listType != null && listType.equals("ul")) {

            output.append("\n");

            String[] split = output.toString().split("\n");

            int lastIndex = split.length - 1;
            // Split drops the trailing empty piece, so the last piece is the item text. For
            // example, "a\nitem" becomes "a\nitem\n" of length 7, and "item" has length 4, so
            // start is 7-4-1=2 and the span covers "item\n".
            int start = output.length() - split[lastIndex].length() - 1;

            output.setSpan(new BulletSpan(15), start, output.length(), 0);
        }
    }
}
