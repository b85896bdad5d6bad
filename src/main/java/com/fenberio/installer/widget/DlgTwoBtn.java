/*
 * The cancel / sure button bar at the bottom of the dialogs (layout dlg_two_btn).
 */
package com.fenberio.installer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberio.installer.R;

/**
 * A vertical LinearLayout that inflates dlg_two_btn into itself and passes text, listeners and
 * colour straight to its two TextViews.
 */
public class DlgTwoBtn extends LinearLayout {
    private TextView mCancel;
    private TextView mSure;

    public DlgTwoBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot true the layout's views become this view's children, so the lookups
        // below find them; a missing id leaves a field null and its setters throw.
        LayoutInflater.from(context).inflate(R.layout.dlg_two_btn, this, true);
        mCancel = findViewById(R.id.dlg_two_btn_cancel);
        mSure = findViewById(R.id.dlg_two_btn_sure);
    }

    public void setCancelText(String text) {
        mCancel.setText(text);
    }

    public void setCancelClick(View.OnClickListener listener) {
        mCancel.setOnClickListener(listener);
    }

    public void setSureText(String text) {
        mSure.setText(text);
    }

    public void setSureClick(View.OnClickListener listener) {
        mSure.setOnClickListener(listener);
    }

    /**
     * Expects a packed ARGB colour value, not a colour resource id.
     */
    public void setSureColor(int color) {
        mSure.setTextColor(color);
    }
}
