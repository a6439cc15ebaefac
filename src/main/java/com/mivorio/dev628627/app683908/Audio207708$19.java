package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207708$19 implements Runnable
{
    final Audio207708 this$0;
    
    Audio207708$19(Audio207708 audio)
    {
        this$0 = audio;
    }
    
    /**
     * Removes dialog 3, then shows a toast whose duration 1 is Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
