/*
 * Turns touches on a TextView's clickable spans into link clicks. A press highlights the span
 * under the finger, and the release runs its onClick. Any other touch returns false, so the view's
 * own handling goes on.
 */
package com.quavenia.mcs.agentdemo.ui.views;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Opens the links in a TextView, and leaves every other touch to the view itself, so a list row's
 * click and long-click still work on the text around the links.
 */
public class JXLinkMovementMethod extends LinkMovementMethod {

    private static JXLinkMovementMethod instance;

    /**
     * Makes one shared instance on the first call and returns it after that.
     */
    public static JXLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new JXLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        Layout layout = widget.getLayout();
        if (layout != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) {
            // Maps the touch into layout coordinates by removing the padding and adding the
            // scroll.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                return true;
            }
            // A press or release away from every link clears any highlight left by an earlier
            // press.
            Selection.removeSelection(buffer);
        }
        // Moves, cancels and touches that come before a layout exists fall through here unhandled.
        return false;
    }
}
