/*
 * Detects the device maker from Build.MANUFACTURER, ignoring case. It turns a Play "details?id="
 * sublink into the Amazon or Samsung form by keeping the text after that prefix. Links open
 * through an ACTION_VIEW intent, falling back from the store app to the web page and then to a
 * toast.
 */
package com.mivorio.dev628627.app683908;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Store links by device: Amazon, Samsung or Google Play. */
public final class MarketLinkUtils {
    private static final String DETAILS = "details?id=";

    private MarketLinkUtils() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon app id for a Play "details?id=" sublink; empty when the sublink names no app. */
    public static String getAmazonAppId(String sublink) {
        // "details?id=com.example.app" gives "android?p=com.example.app"; any other sublink gives
        // "".
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /** The Samsung Apps address for a Play "details?id=" sublink; null when the sublink names no app. */
    public static String getSamsungAppsUrl(Context context, String sublink) {
        return sublink.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + sublink.substring(DETAILS.length()) : null;
    }

    /** Opens the store app at marketUrl, else the web page at webUrl. */
    public static void openUrl(Context context, String marketUrl, String webUrl) {
        // Short-circuit: the web URL is tried only when no activity handled the market URL, and
        // the toast shows only when both fail.
        if (!startView(context, marketUrl) && !startView(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            // A non-Activity context has no task to launch into, so the new-task flag is added.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
