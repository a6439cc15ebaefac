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
     * Removes dialog 3, then shows a long toast.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
