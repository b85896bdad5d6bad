/*
 * Wraps the app's default SharedPreferences behind the shared instance ins and holds two one-shot
 * flags and a stored group id. init must run before any other method, since every accessor uses
 * mPreferences, which stays null until then.
 */
package com.fenberio.installer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePreferenceUtils {
    public final static String QQ_GROUP = "qq_group";
    private final static String REQUEST_MIUI_CHECK = "MIUI_CHECK";
    private final static String REQUEST_VERSION_CHECK = "VERSION_CHECK";
    public static SharePreferenceUtils ins = new SharePreferenceUtils();
    private SharedPreferences mPreferences;

    public void init(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the stored flag and then sets it to true, so the first call ever gives false and
     * every later call gives true; apply writes asynchronously.
     */
    public boolean isMiUiCheck() {
        boolean state = mPreferences.getBoolean(REQUEST_MIUI_CHECK, false);
        mPreferences.edit().putBoolean(REQUEST_MIUI_CHECK, true).apply();
        return state;
    }

    public boolean isVersionCheck() {
        boolean state = mPreferences.getBoolean(REQUEST_VERSION_CHECK, false);
        mPreferences.edit().putBoolean(REQUEST_VERSION_CHECK, true).apply();
        return state;
    }

    public void putQQGroup(String id) {
        mPreferences.edit().putString(QQ_GROUP, id).apply();
    }

    /**
     * Returns def when no id has been stored.
     */
    public String getQQGroup(String def) {
        return mPreferences.getString(QQ_GROUP, def);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
