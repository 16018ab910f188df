/*
 * Holds app-wide settings through one shared instance. The VIP flag and the display name live in
 * default shared preferences, and the ads-manager factory is kept in a static field.
 */
package com.zenrimex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 项目配置
 */

public final class Config {
    /**
     * The private constructor makes this the only instance; callers reach every member through
     * INSTANCE.
     */
    public static final Config INSTANCE = new Config();
    /**
     * Static and not saved to storage: it is null until setAdsManagerFactory runs in this process,
     * and getAdsManagerFactory returns null until then.
     */
    private static IAdsManager.Factory adsManagerFactory;

    private Config() {
    }

    public final void setVIP(Context context, boolean isVip) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes to disk in the background; a read straight after sees the new value from
        // the in-memory preferences.
        editor.putBoolean("is_vip", isVip);
        editor.apply();
    }

    public final boolean isVIP(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            return sharedPreferences.getBoolean("is_vip", false);
        } else {
            Log.e("ds", "isVIP: context null");
            return true;
        }
    }

    public final String getAppName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String appName = sharedPreferences.getString("app_name", "PC Remote");
        // The default covers a missing key; the null check also covers a key saved as null through
        // setAppName.
        return appName == null ? "PC Remote" : appName;
    }

    public final void setAppName(Context context, String appName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("app_name", appName);
        editor.apply();
    }

    public final IAdsManager.Factory getAdsManagerFactory() {
        return adsManagerFactory;
    }

    public final void setAdsManagerFactory(IAdsManager.Factory factory) {
        adsManagerFactory = factory;
    }
}
