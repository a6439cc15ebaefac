/*
 * Runnable that removes dialog 3 from the Audio207682 activity and shows a long toast saying track
 * info is unavailable.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

private final Audio207682 audio;
	
	TrackInfoErrorToast(Audio207682 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
