/*
 * Checks that a JButton removed from its parent and added back still passes exactly one click to
 * its listener.
 */
package id.co.quavinia.ui.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JButtonTest {

    @Test
    public void reattachedButtonStillTakesClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // The two-argument constructor is given an empty attribute set built by Robolectric.
        JButton button = new JButton(activity, Robolectric.buildAttributeSet().build());
        AtomicInteger clicks = new AtomicInteger();
        button.setOnClickListener(v -> clicks.incrementAndGet());

        parent.addView(button);
        parent.removeView(button);
        parent.addView(button);
        button.performClick();
        // Exactly one click must arrive after the reattach.
        assertEquals(1, clicks.get());
    }
}
