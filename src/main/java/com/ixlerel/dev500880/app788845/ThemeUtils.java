package com.ixlerel.dev500880.app788845;

import android.content.Context;

/**
 * Theme and layout values read from the app's resources.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Whether grids recalculate their column count from the view width.
     */
    public static boolean isAutoFitColumns(Context context) {
        return context.getResources().getBoolean(R.bool.auto_fit_columns);
    }

    /**
     * The reference width of a grid, in pixels, that its XML span count was chosen for.
     */
    public static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
