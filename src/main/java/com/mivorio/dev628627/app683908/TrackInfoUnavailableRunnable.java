/*
 * Dismisses the dialog with id 3 and shows a long toast saying track info could not be obtained;
 * only a plain Activity is needed.
 */
package com.mivorio.dev628627.app683908;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Activity audio;

    TrackInfoUnavailableRunnable(Activity audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
