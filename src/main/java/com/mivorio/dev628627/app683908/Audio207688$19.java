package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207688$19 implements Runnable {
	final /* synthetic */ Audio207688 this$0;

	Audio207688$19(Audio207688 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// The pending dialog is removed and a toast is shown instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
