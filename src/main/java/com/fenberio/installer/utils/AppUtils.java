/*
 * Small app-wide helpers used by the dialogs: whether an activity context is finishing, whether the
 * locale is simplified Chinese, launching an installed package, and copying text to the clipboard.
 */
package com.fenberio.installer.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.fenberio.installer.InstallApplication;

import java.util.Locale;

public class AppUtils {

    /** True for an Activity that is finishing or destroyed; other contexts are never finished. */
    public static boolean isActivityFinish(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }

    /** True when the context's locale is Chinese outside Taiwan, Hong Kong and Macau. */
    public static boolean isSimpleCHN(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry();
        return "zh".equals(locale.getLanguage()) && !"TW".equals(country) && !"HK".equals(country)
                && !"MO".equals(country) && !"Hant".equals(locale.getScript());
    }

    /** Starts the launcher activity of the package; returns false when it has none. */
    public static boolean openApp(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) InstallApplication.mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
