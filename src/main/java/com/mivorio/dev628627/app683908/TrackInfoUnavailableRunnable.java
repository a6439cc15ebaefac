package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio207664 audio;

    TrackInfoUnavailableRunnable(Audio207664 audio207664) {
        this.audio = audio207664;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
