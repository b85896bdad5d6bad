/*
 * Clickable text span for ClickMovementMethod: drawn in its colour, underlined and with a light
 * background while pressed, and reporting clicks to its OnSpanClickListener.
 */
package com.fenberio.installer.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.fenberio.installer.interfaces.OnSpanClickListener;

public class ClickSpan extends ClickableSpan {
    private final int mColor;
    private final OnSpanClickListener mListener;
    private boolean mPressed;

    public ClickSpan(int color, OnSpanClickListener listener) {
        mColor = color;
        mListener = listener;
    }

    public void setPressed(boolean pressed) {
        mPressed = pressed;
    }

    @Override
    public void onClick(View widget) {
        if (mListener != null) {
            mListener.onClick();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        ds.setUnderlineText(true);
        ds.bgColor = mPressed ? (mColor & 0x30ffffff) : 0;
    }
}
