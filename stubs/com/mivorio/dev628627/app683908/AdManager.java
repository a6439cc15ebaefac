/*
 * Static no-op methods; the private constructor prevents instances.
 */
package com.mivorio.dev628627.app683908;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and every call returns.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void setupContentAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }

    public static void onInterstitialHandled() {
    }
}
