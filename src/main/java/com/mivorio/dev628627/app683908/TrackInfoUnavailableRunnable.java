package com.mivorio.dev628627.app683908;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Activity audio;

    TrackInfoUnavailableRunnable(Activity audio207664) {
        this.audio = audio207664;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast. No track info fields change.
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
