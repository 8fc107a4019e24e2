/*
 * Wraps the app's default shared preferences with string and int getters that fall back to
 * defaults for missing keys, and setters and a remover that apply each change on its own.
 */
package com.mivevel.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences, written at once in memory and saved in the background.
 */
public class Preferences {

    private SharedPreferences mPreferences;

    private Preferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Preferences getInstance(Context context) {
        // Builds a new wrapper on each call; every wrapper reads and writes the same default
        // preferences, so they share their values.
        return new Preferences(context);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public int getInt(String key) {
        // A missing key reads as 0, the same as a stored 0.
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void setInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    /**
     * After removal the getters return their defaults again.
     */
    public void remove(String key) {
        mPreferences.edit().remove(key).apply();
    }
}
