/*
 * Touch handling for TextViews with ClickSpan ranges, including spans that wrap across several
 * lines. On ACTION_DOWN inside a span, that span is stored in mPressedSpan and marked pressed.
 * Later events are processed only while it is set: MOVE over it keeps it pressed, and any other
 * action over it fires onClick. Leaving the span or cancelling calls release, which clears the
 * pressed state and redraws. getInstance returns one lazily created instance, so every widget
 * using it shares the same pressed-span state.
 */
package com.fenberio.installer.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenberio.installer.span.ClickSpan;

public class ClickMovementMethod extends LinkMovementMethod {
    private ClickSpan mPressedSpan;
    private static ClickMovementMethod sInstance;

    public ClickMovementMethod() {
    }

    public static ClickMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new ClickMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Offsets are padding minus scroll, so subtracting them in the overload turns view touch
        // coordinates into layout coordinates.
        return onTouchEvent(widget, widget.getLayout(), widget.getTotalPaddingLeft() - widget.getScrollX(), widget.getTotalPaddingTop() - widget.getScrollY(), buffer, event);
    }

    public boolean onTouchEvent(View widget, Layout layout, float offsetX, float offsetY, Spanned buffer, MotionEvent event) {
        int action = event.getAction();

        // Events other than DOWN are ignored unless a span was pressed by an earlier DOWN.
        if (mPressedSpan != null || action == MotionEvent.ACTION_DOWN) {
            int x = (int) (event.getX() - offsetX);
            int y = (int) (event.getY() - offsetY);

            int line = layout.getLineForVertical(y);
            if (line >= layout.getLineCount()) {
                return false;
            }

            int off = layout.getOffsetForHorizontal(line, x);
            float maxY = layout.getLineBottom(line);
            float minY = layout.getLineTop(line);

            ClickSpan[] link = null;
            // Spans are looked up only when y lies within the line's vertical bounds, so touches
            // in the gaps between lines match nothing.
            if (minY <= y && y <= maxY) {
                link = buffer.getSpans(off, off, ClickSpan.class);
            }

            if (MotionEvent.ACTION_CANCEL == action) {
                release(widget);
                return false;
            } else {
                // A new gesture first drops any span left pressed from the previous one.
                if (action == MotionEvent.ACTION_DOWN) {
                    release(widget);
                    mPressedSpan = null;
                }

                if (link != null && link.length > 0) {
                    boolean theLink = false;

                    ClickSpan span = link[0];

                    int start = buffer.getSpanStart(span);
                    int end = buffer.getSpanEnd(span);

                    float startX = layout.getPrimaryHorizontal(start);
                    float endX = layout.getPrimaryHorizontal(end);

                    int startLine = layout.getLineForOffset(start);
                    int endLine = layout.getLineForOffset(end);

                    float lineStartX = layout.getLineLeft(line);
                    float lineEndX = layout.getLineRight(line);

                    // 适配跨行的点击事件
                    if ((startLine == endLine && startX <= x && x <= endX)
                            || (startLine < endLine && ((startLine == line && startX <= x && x <= lineEndX)
                            || (endLine == line && lineStartX <= x && x <= endX)
                            || ((startLine < line && line < endLine) && (lineStartX <= x && x <= lineEndX))))) {
                        theLink = true;
                    }

                    if (action == MotionEvent.ACTION_DOWN) {
                        if (theLink) {
                            mPressedSpan = span;
                            mPressedSpan.setPressed(true);
                            widget.invalidate();
                            return true;
                        }
                        return false;
                    }

                    // Only the span pressed on DOWN reacts. Moving onto a different span falls
                    // through to release, as does leaving the span.
                    if (theLink && span.equals(mPressedSpan)) {
                        if (MotionEvent.ACTION_MOVE == action) {
                            mPressedSpan.setPressed(true);
                        } else {
                            // Any action other than MOVE here, typically UP, counts as the click,
                            // and the pressed state is released afterwards.
                            widget.setClickable(false);
                            mPressedSpan.onClick(widget);
                            release(widget);
                        }

                        return true;
                    }
                }
                release(widget);
            }
        }
        return false;
    }

    /**
     * Redraws only when a span was pressed, so repeated calls are harmless.
     */
    private void release(View widget) {
        if (mPressedSpan != null) {
            mPressedSpan.setPressed(false);
            widget.invalidate();
            mPressedSpan = null;
        }
    }
}
