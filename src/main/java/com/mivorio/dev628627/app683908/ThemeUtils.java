/*
 * Resolves theme attributes through a single-entry TypedArray read at index 0. Recycling always
 * happens in finally, even when reading throws.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a theme, e.g. from the toolbar's theme (R.attr.toolbar_theme). */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        // The array holds just this attribute, so index 0 is its value and 0 is returned when it
        // is absent.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            // Returns the array to the framework's pool once the value is read; the array must not
            // be used afterwards.
            a.recycle();
        }
    }

    /**
     * Wraps the context so that the other helpers, given the result, read the attributes of
     * themeResId. An example is the id returned by getAttrResourceId for the toolbar theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        // Falls back to 0, which is a fully transparent colour, when the theme sets no primary
        // text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallbackColor when the theme has none. */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
