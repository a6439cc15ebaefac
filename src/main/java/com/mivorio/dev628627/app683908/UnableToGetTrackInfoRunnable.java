/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio207692 audio;

	UnableToGetTrackInfoRunnable( Audio207692 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
