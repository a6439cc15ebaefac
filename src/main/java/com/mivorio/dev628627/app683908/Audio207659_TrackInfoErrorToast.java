/*
 * Packages the failed-lookup report for one Audio207659 activity as a Runnable, so it can be
 * posted to a handler and run later on that handler's thread.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207659_TrackInfoErrorToast implements Runnable {
    final Audio207659 audio;

    Audio207659_TrackInfoErrorToast(Audio207659 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
