package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207650$19 implements Runnable {
    final Audio207650 audio;

    Audio207650$19(Audio207650 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since duration 1 is LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
