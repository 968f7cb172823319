package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Small values kept in SharedPreferences on HybridCore's context: the framework's own file
 * "gmu_preferences" unless a file name is given.
 */
public class SharedPreferencesManager {
    private static final String DEFAULT_NAME = "gmu_preferences";

    private static SharedPreferences prefs(String name) {
        // HybridCore must already have a context; a null context makes every call here throw.
        return HybridCore.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void setPreferenceValue(String key, String value) {
        // apply writes in the background; reads in this process see the new value at once.
        prefs(DEFAULT_NAME).edit().putString(key, value).apply();
    }

    public static void setPreferenceValue(String key, boolean value) {
        prefs(DEFAULT_NAME).edit().putBoolean(key, value).apply();
    }

    /**
     * name picks the file; every other setter and both getters use "gmu_preferences" only.
     */
    public static void setPreferenceValue(String name, String key, boolean value) {
        prefs(name).edit().putBoolean(key, value).apply();
    }

    /** The stored string, "" when the key was never set. */
    public static String getStringPreferenceSaveValue(String key) {
        return prefs(DEFAULT_NAME).getString(key, "");
    }

    public static boolean getBooleanPreferenceSaveValue(String key) {
        // False when the key was never set.
        return prefs(DEFAULT_NAME).getBoolean(key, false);
    }
}
