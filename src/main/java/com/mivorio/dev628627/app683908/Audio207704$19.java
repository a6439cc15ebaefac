package com.mivorio.dev628627.app683908;

import android.widget.Toast;

    final class Audio207704$19 implements Runnable {
        final /* synthetic */ Audio207704 this$0;

        Audio207704$19(final Audio207704 this$0) {
            this.this$0 = this$0;
        }

        /**
         * Reports failure without touching the track-info fields. A duration of 1 is
         * Toast.LENGTH_LONG.
         */
        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
