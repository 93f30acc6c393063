/*
 * Checks that JTextView scales the text size from its layout attributes by the stored font size
 * setting.
 */
package id.co.quavinia.ui.component;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;

import id.co.quavinia.util.Managers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JTextViewTest {

    @Test
    public void textSizeFollowsFontSizeSettingFromBaseSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "20px").build();

        // Largest setting: +20 % of the layout's size.
        Managers.getPrefManager().setFontSize((byte) 4);
        JTextView view = new JTextView(RuntimeEnvironment.getApplication(), attrs);
        // 20 px at setting 4 gives 20 × 1.2 = 24.
        assertEquals(24f, view.getTextSize(), 0.01f);

        // A later change scales from the layout's size again, not from the scaled one.
        Managers.getPrefManager().setFontSize((byte) 0);
        view.applyTextScale();
        // Setting 0 gives 20 × 0.8 = 16; scaling the shown 24 instead would give 19.2.
        assertEquals(16f, view.getTextSize(), 0.01f);
    }
}
