/*
 * Static helpers that read the app's label: getDefaultId takes the label's resource id from the
 * application info, and getName turns any string id into its text.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;

/**
 * The app's name, as its manifest labels it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the app's label. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name that the string resource id holds. */
    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
