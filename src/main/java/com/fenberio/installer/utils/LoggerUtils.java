/*
 * Debug logging: joins its arguments with spaces and writes them at info level.
 */
package com.fenberio.installer.utils;

import android.util.Log;

public class LoggerUtils {
    private static final String TAG = "installer";

    public static void i(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object o : args) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(o);
        }
        Log.i(TAG, sb.toString());
    }
}
