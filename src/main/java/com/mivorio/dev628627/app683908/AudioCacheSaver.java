/*
 * Background service that persists an AudioCacheMap passed as a Parcelable extra. onHandleIntent
 * opens the named private file and writes the map with AudioCacheMap.writeTo. It then broadcasts
 * SAVED or ERROR, carrying the file name but not the map.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the given cache map to a file in app storage and broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev628627.app683908.extra.AUDIO_CACHE");
        // The action starts as SAVED and is replaced only when an IOException occurs while
        // opening, writing or closing the file.
        String action = "com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.SAVED";
        try {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            action = "com.mivorio.dev628627.app683908.AudioCacheSaver.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev628627.app683908.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
