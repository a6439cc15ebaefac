/*
 * Runnable that ends a failed track info request on the outer activity by showing a long
 * unable_to_get_track_info toast. It touches a dialog and a toast, so it must run on the UI
 * thread.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207670_TrackInfoErrorToast implements Runnable {
    final Audio207670 outer;

    Audio207670_TrackInfoErrorToast(Audio207670 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the progress dialog before showing the toast.
        outer.removeDialog(Audio207670.DIALOG_PROGRESS_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
