/*
 * Builds rounded StateListDrawable button backgrounds from one base color, each with a pressed
 * look and a default look.
 */
package com.fenberio.installer.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.fenberio.installer.InstallApplication;
import com.fenberio.installer.R;
import com.fenberio.installer.utils.DisplayUtils;

public class BtnDrawable {
    /**
     * Outline-only shape: a 1dp stroke and no fill, with the corner radius set to the full
     * dimension height so the ends come out fully rounded.
     */
    public static Drawable buildQQBtnDrawable(int color) {
        int h = InstallApplication.mApp.getResources().getDimensionPixelOffset(R.dimen.dimens_qq_height);
        GradientDrawable pressed = new GradientDrawable();
        // Masking keeps the RGB and cuts alpha to 0x80 or 0, e.g. 0xFF3366CC becomes 0x803366CC,
        // while a base alpha below 0x80 gives 0.
        pressed.setStroke(DisplayUtils.ins.dip2px(1), color & 0x80ffffff);
        pressed.setCornerRadius(h);

        GradientDrawable normal = new GradientDrawable();
        normal.setStroke(DisplayUtils.ins.dip2px(1), color);
        normal.setCornerRadius(h);

        StateListDrawable shell = new StateListDrawable();
        // Pressed is added before the empty state set because a StateListDrawable uses the first
        // matching entry and the empty set matches every state.
        shell.addState(new int[]{android.R.attr.state_pressed}, pressed);
        shell.addState(new int[]{}, normal);
        return shell;
    }

    public static Drawable buildInstallBtnDrawable(int color) {
        int h = InstallApplication.mApp.getResources().getDimensionPixelOffset(R.dimen.dimens_install_height);
        GradientDrawable pressed = new GradientDrawable();
        // Same alpha masking as the outline version, applied to the fill.
        pressed.setColor(color & 0x80ffffff);
        pressed.setCornerRadius(h);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color);
        normal.setCornerRadius(h);

        StateListDrawable shell = new StateListDrawable();
        shell.addState(new int[]{android.R.attr.state_pressed}, pressed);
        shell.addState(new int[]{}, normal);
        return shell;
    }

    public static Drawable buildChipBtnDrawable(int color) {
        // Fixed 14dp radius; an opaque base gives alpha 0x30 when pressed and 0x14 otherwise.
        int radius = DisplayUtils.ins.dip2px(14);
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(color & 0x30ffffff);
        pressed.setCornerRadius(radius);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(color & 0x14ffffff);
        normal.setCornerRadius(radius);

        StateListDrawable shell = new StateListDrawable();
        shell.addState(new int[]{android.R.attr.state_pressed}, pressed);
        shell.addState(new int[]{}, normal);
        return shell;
    }
}
