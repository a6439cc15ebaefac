/*
 * Integer constants 0 to 3 naming the moments an interstitial callback may run; the private
 * constructor keeps the class from being instantiated.
 */
package com.mivorio.dev628627.app683908;

/**
 * When an interstitial runs its caller's callback; InterstitialHelperBase compares these with getAdState().
 */
final class CallbackTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_COMPLETED = 2;
    static final int ON_COMPLETED_OR_FAILED = 3;

    private CallbackTiming() {
    }
}
