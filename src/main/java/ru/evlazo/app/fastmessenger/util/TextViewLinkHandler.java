/*
 * Lets a subclass decide what a tapped link does. When the finger lifts, it finds the character
 * under the touch and passes the URL of the first link span there to onLinkClick.
 */
package ru.evlazo.app.fastmessenger.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a tap on a link in a TextView to onLinkClick, instead of opening the link itself.
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the lift is handled here; down and move events keep the base behaviour.
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(widget, buffer, event);
        // Moves the touch into layout coordinates by taking off the padding and adding the scroll,
        // so taps on a padded or scrolled view hit the right character.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length != 0) {
            onLinkClick(links[0].getURL());
        }
        // The lift is consumed even when no link lies under it, so the base class never opens a
        // link itself.
        return true;
    }

    public abstract void onLinkClick(String url);
}
