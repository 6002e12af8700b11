/*
 * Finds app resources by name through Resources.getIdentifier in the app's own package, so a name
 * not defined there yields 0.
 */
package com.alritra.gamesdk.util;

import android.content.Context;

/** Looks up the app's resources by name (0 or "" when there is none). */
public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // The id is checked for 0 first, because getString on a missing resource would throw.
        return id == 0 ? "" : context.getString(id);
    }
}
