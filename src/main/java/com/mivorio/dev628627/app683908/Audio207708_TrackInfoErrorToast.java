/*
 * Runnable run on the Audio207708 activity when track info cannot be read at all. Unlike the
 * fallback path, it leaves the track-info fields and the track-info dialog untouched and only
 * reports the failure.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207708_TrackInfoErrorToast implements Runnable
{
    final Audio207708 audio;
    
    Audio207708_TrackInfoErrorToast(Audio207708 audio)
    {
        this.audio = audio;
    }
    
    /**
     * Removes the progress dialog, then shows a long toast.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(Audio207708.DIALOG_PROGRESS_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
