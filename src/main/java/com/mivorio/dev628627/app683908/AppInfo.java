/*
 * Resolves the app's display label: the manifest's label string resource when the manifest sets
 * one, otherwise R.string.app_name, and turns an id into text.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, as the manifest sets it. */
    public static int getNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? resId : R.string.app_name;
    }

    public static String getName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
