/*
 * Runnable run on the Audio207704 activity when track info cannot be obtained: it removes dialog
 * 3, then shows the unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

    final class Audio207704_TrackInfoErrorToast implements Runnable {
        final Audio207704 audio;

        Audio207704_TrackInfoErrorToast(final Audio207704 audio) {
            this.audio = audio;
        }

        /**
         * Reports failure without touching the track-info fields.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
