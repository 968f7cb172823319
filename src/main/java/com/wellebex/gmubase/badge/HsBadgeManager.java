package com.wellebex.gmubase.badge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The badge store: a count per tag, kept in SharedPreferences ("hs_badge"). RedPointerManager
 * shows the count of the tag a header button's red dot carries.
 */
public class HsBadgeManager {
    /**
     * Null until initBadgeManager. Until then reads give 0 and writes are dropped.
     */
    private static SharedPreferences sStore;

    public static void initBadgeManager(Context context) {
        // The application context is used, so the caller's activity is not held.
        sStore = context.getApplicationContext().getSharedPreferences("hs_badge", Context.MODE_PRIVATE);
    }

    /** The count kept for the tag; 0 when none or before initBadgeManager. */
    public static int getBadgeCount(String tag) {
        return sStore == null || tag == null ? 0 : sStore.getInt(tag, 0);
    }

    /** Keeps the count for the tag; 0 or less removes it. */
    public static void setBadgeCount(String tag, int count) {
        if (sStore == null || tag == null) {
            return;
        }
        // Counts of 0 or less are never stored, because a missing key already reads as 0.
        if (count > 0) {
            sStore.edit().putInt(tag, count).apply();
        } else {
            sStore.edit().remove(tag).apply();
        }
    }
}
