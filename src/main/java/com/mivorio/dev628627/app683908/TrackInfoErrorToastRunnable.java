/*
 * Dismisses dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable {
    final Audio207701 audio;

    TrackInfoErrorToastRunnable(Audio207701 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
