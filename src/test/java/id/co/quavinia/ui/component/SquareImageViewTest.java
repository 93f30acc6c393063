/*
 * Checks the two square image views. Measured in a 100 by 40 px space, one takes the height for
 * both sides and the other takes the width.
 */
package id.co.quavinia.ui.component;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquareImageViewTest {

    private static int exactly(int size) {
        // An EXACTLY spec offers the view precisely this size before it squares itself.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void squareFromHeightAndSquareFromWidth() {
        Context context = RuntimeEnvironment.getApplication();

        SquareImageView byHeight = new SquareImageView(context);
        byHeight.measure(exactly(100), exactly(40));
        // The 40 px height sets both sides, narrowing the width from 100.
        assertEquals(40, byHeight.getMeasuredWidth());
        assertEquals(40, byHeight.getMeasuredHeight());

        WidthSquareImageView byWidth = new WidthSquareImageView(context);
        byWidth.measure(exactly(100), exactly(40));
        assertEquals(100, byWidth.getMeasuredWidth());
        assertEquals(100, byWidth.getMeasuredHeight());
    }
}
