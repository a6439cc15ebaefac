package com.mivorio.dev628627.app683908;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** PLACEHOLDER: only what Playlist uses; the real service is written for issue 4. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
