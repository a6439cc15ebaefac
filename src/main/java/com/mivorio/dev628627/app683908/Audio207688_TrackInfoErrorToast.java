/*
 * A Runnable that ends a failed track-info lookup on an Audio207688 screen. It drops busy dialog 3
 * and shows a long error toast instead.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207688_TrackInfoErrorToast implements Runnable {
	final Audio207688 audio;

	Audio207688_TrackInfoErrorToast(Audio207688 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The pending dialog is removed and a toast is shown instead of the info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
