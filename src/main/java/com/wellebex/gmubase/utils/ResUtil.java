package com.wellebex.gmubase.utils;

import android.content.Context;
import android.view.View;

/**
 * Resource lookups by name in the app's package, for code that cannot use R directly.
 */
public class ResUtil {

    public static int getID(Context context, String name) {
        // Returns 0 when the package has no id of that name.
        return getIdentifier(context, name, "id");
    }

    /** The string resource of that name, "" when there is none. */
    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static int getIdentifier(Context context, String name, String type) {
        // Looks only in the app's own package and returns 0 when nothing matches.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** A fresh view id that does not clash with aapt ids. */
    public static int generateId() {
        // View.generateViewId needs API level 17 or later.
        return View.generateViewId();
    }
}
