/*
 * Converts between dp, sp and pixels using display density captured once from the application
 * context. The singleton is built eagerly when the class loads, so InstallApplication.mApp must
 * already be set by then. Later metric changes are not picked up.
 */
package com.fenberio.installer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fenberio.installer.InstallApplication;

public class DisplayUtils {

    public static volatile DisplayUtils ins = new DisplayUtils();
    private DisplayMetrics displayMetrics = null;
    private float density = 1.0f;
    private float scaledDensity = 1.0f;
    private Resources mResources = null;

    private DisplayUtils() {
        mResources = InstallApplication.mApp.getResources();
        displayMetrics = new DisplayMetrics();
        ((WindowManager) InstallApplication.mApp.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
        scaledDensity = displayMetrics.scaledDensity;
    }

    public int dip2px(float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5, truncated to 28.
        return (int) (dpValue * density + 0.5f);
    }

    public float dip2pxFloat(float dpValue) {
        return (dpValue * density + 0.5f);
    }

    public int px2dip(Context context, float pxValue) {
        return (int) (pxValue / density + 0.5f);
    }

    public float sp2px(Context context, float spValue) {
        // Unlike the dp methods, the sp conversions do not round.
        return (spValue * scaledDensity);
    }

    public float px2sp(Context context, float pxValue) {
        return (pxValue / scaledDensity);
    }

    public float getDensity(Context context) {
        return density;
    }

    public int getColor(int id) {
        return mResources.getColor(id);
    }

    public Drawable getDrawable(int id) {
        return mResources.getDrawable(id);
    }

    public final DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }
}
