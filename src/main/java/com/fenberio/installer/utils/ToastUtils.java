/*
 * Shows toasts through the shared instance ins, using InstallApplication.langCtx for both text
 * lookup and display. The show* methods display at once on the calling thread. The popup* methods
 * post to a main-looper Handler after a delay, so they can be called from threads without a
 * looper.
 */
package com.fenberio.installer.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenberio.installer.InstallApplication;

public class ToastUtils {

    public static volatile ToastUtils ins = new ToastUtils();
    private Toast textToast = null;
    private Handler mHandler;

    private ToastUtils() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void showShortToast(int stringId) {
        showToast(InstallApplication.langCtx.getString(stringId), Toast.LENGTH_SHORT);
    }

    public void showShortToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showLongToast(int stringId) {
        showToast(InstallApplication.langCtx.getString(stringId), Toast.LENGTH_LONG);
    }

    public void showLongToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    /**
     * Null or empty text is ignored; the previous toast is cancelled first, so only the latest one
     * stays on screen.
     */
    public void showToast(String text, int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (textToast != null) {
            textToast.cancel();
            textToast = null;
        }
        textToast = Toast.makeText(InstallApplication.langCtx, text, duration);
        textToast.show();
    }

    /**
     * A delay of 0 posts without waiting.
     */
    public void popupToastShort(int target) {
        popupToast(InstallApplication.langCtx.getResources().getString(target), Toast.LENGTH_SHORT, 0);
    }

    public void popupToastShort(String target) {
        popupToast(target, Toast.LENGTH_SHORT, 0);
    }

    public void popupToastLong(int target) {
        popupToast(InstallApplication.langCtx.getResources().getString(target), Toast.LENGTH_LONG, 0);
    }

    public void popupToastLong(String target) {
        popupToast(target, Toast.LENGTH_LONG, 0);
    }

    public void popupToast(final int target, final int duration, long ms) {
        popupToast(InstallApplication.langCtx.getResources().getString(target), duration, ms);
    }

    public void popupToast(final String target, final int duration, long ms) {
        // Posts showToast to the main-looper handler after ms milliseconds through
        // HandlerUtils.postDelayed.
        HandlerUtils.postDelayed(mHandler, new Runnable() {
            @Override
            public void run() {
                showToast(target, duration);
            }
        }, ms);
    }

}
