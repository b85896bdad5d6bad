/*
 * Null-safe posting helpers for the handlers that dialogs, toasts and drawables keep.
 */
package com.fenberio.installer.utils;

import android.os.Handler;

public class HandlerUtils {

    public static void post(Handler handler, Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        if (handler != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    /** Drops every callback and message still queued on the handler. */
    public static void release(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
