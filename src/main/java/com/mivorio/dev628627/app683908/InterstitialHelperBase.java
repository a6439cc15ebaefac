/*
 * Base for interstitial helpers that decides when a caller's callback runs around showing an
 * interstitial, and also tracks the audio service's current item through a statically held
 * broadcast receiver. show() stores the callback, and subclasses report the outcome through
 * handleCompleted() or handleFailed(). getAdState() returns a CallbackTiming value that picks
 * which of these points runs the callback. Every path notifies AdManager that the interstitial has
 * been handled.
 */
package com.mivorio.dev628627.app683908;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Set by the receiver from a Paused broadcast, but only while sAwaitingItem is true.
     */
    static AudioItem sCurrentItem;
    static boolean sAwaitingItem;
    static boolean sReceiverActive;
    static Context sContext;
    /**
     * Shared by all instances, so at most one receiver is registered at a time.
     */
    private static AudioServiceReceiver audioReceiver;
    /**
     * Callback stored by show() and cleared once it has run, so it runs at most once per show()
     * call.
     */
    private Runnable pendingCallback;

    boolean active = true;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        // Only the first Paused broadcast after the flag is set records the item.
                        // Clearing the flag keeps later pauses from overwriting it.
                        if (sAwaitingItem) {
                            sCurrentItem = intent.getParcelableExtra("com.mivorio.dev628627.app683908.extra.CURRENT_ITEM");
                            sAwaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    static void registerReceiver(Context context) {
        // A repeated call does nothing while a receiver is still held.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so the next registerReceiver() call creates
            // and registers a fresh receiver.
            audioReceiver = null;
        }
    }

    private void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    protected abstract boolean canShow(Activity parent);

    protected abstract int getAdState();

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity parent);

    protected abstract void load();

    protected void onDismissed() {
    }


    /**
     * A later show() replaces any callback that has not run yet.
     */
    public final boolean show(Activity parent, Runnable callback) {
        pendingCallback = callback;
        // With BEFORE_SHOW, the callback runs before tryShow(), and the second
        // runPendingCallback() finds nothing left to run.
        if (getAdState() == CallbackTiming.BEFORE_SHOW) {
            runPendingCallback();
            AdManager.onInterstitialHandled();
        }
        boolean result = tryShow(parent);
        // A failed tryShow() runs the callback whatever the timing, so the caller is never left
        // waiting. With AFTER_SHOW, a successful show also runs it here.
        if (!result || getAdState() == CallbackTiming.AFTER_SHOW) {
            runPendingCallback();
            AdManager.onInterstitialHandled();
        }
        return result;
    }

    protected final void handleCompleted() {
        // AdManager is notified even when this timing keeps the callback from running.
        if (getAdState() == CallbackTiming.ON_COMPLETED || getAdState() == CallbackTiming.ON_COMPLETED_OR_FAILED) {
            runPendingCallback();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void handleFailed() {
        // Under ON_COMPLETED, a failure leaves the callback pending, where it stays until the next
        // show() replaces it.
        if (getAdState() == CallbackTiming.ON_COMPLETED_OR_FAILED) {
            runPendingCallback();
        }
        AdManager.onInterstitialHandled();
    }

}
