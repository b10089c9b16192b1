/*
 * Reads booleans, dimensions and theme attributes through a context. Each attribute lookup uses a
 * one-slot TypedArray that is recycled in a finally block. The colour helpers build on these
 * lookups and on the theme's secondary text colour. resolveTheme returns a wrapped context;
 * passing that context to the other methods reads attributes from the overlay theme rather than
 * the base one.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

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

    /**
     * The colour that a theme attribute holds in the context's theme, or 0 when it holds none.
     */
    public static int getColorAttr(Context context, int attr) {
        // The one-element attribute array makes index 0 the requested attribute. Recycling in
        // finally returns the array to the pool even when getColor throws on a value that is not a
        // colour.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource (a style, a drawable...) that a theme attribute refers to, or 0 when it is not
     * set.
     */
    public static int getResourceAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The context with a theme overlay applied on top of its own theme.
     */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Like any getColorAttr call, this gives 0, a fully transparent colour, when the theme sets no
     * primary text colour.
     */
    public static int getPrimaryTextColor(Context context) {
        return getColorAttr(context, android.R.attr.textColorPrimary);
    }

    /**
     * The given colour faded by the opacity of the theme's secondary text colour (white on a dark
     * overlay gives white at 70%), or the colour unchanged when the theme has no such colour.
     */
    public static int getSecondaryTextColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // hasValue tells an unset attribute apart from one that resolves to a colour with
            // alpha 0, which would otherwise fade the result to invisible.
            if (!values.hasValue(0)) {
                return color;
            }
            // Multiplies the two alphas and scales the product back to 0-255. Opaque white (alpha
            // 255) with a secondary colour of alpha 179 gives 255*179/255 = 179, about 70%.
            // Integer division rounds down.
            int alpha = Color.alpha(color) * Color.alpha(values.getColor(0, color)) / 255;
            // The new alpha goes into the top byte, and the red, green and blue of the given
            // colour are kept; the theme colour contributes only its opacity.
            return (alpha << 24) | (color & 0x00FFFFFF);
        } finally {
            values.recycle();
        }
    }
}
