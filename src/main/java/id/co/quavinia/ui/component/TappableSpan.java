/*
 * Clickable span whose action comes from onSingleTap and onLongPress, called by
 * SpanClickMovementMethod; onClick does nothing.
 */
package id.co.quavinia.ui.component;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class TappableSpan extends ClickableSpan {
    @Override
    public void onClick(View widget) {
    }

    public abstract boolean onSingleTap();
    public abstract boolean onLongPress();

}
