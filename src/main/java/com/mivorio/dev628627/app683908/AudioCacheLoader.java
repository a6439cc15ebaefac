/*
 * Background service that turns one load request into one broadcast. onHandleIntent reads the file
 * named by the FILENAME extra and decodes it with AudioCacheMap.readFrom. It sends the map back
 * with the same file name, so receivers can match the reply to their request.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a file in app storage and broadcasts it (LOADED) or ERROR.
 * A file not saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FILENAME");
        AudioCacheMap map;
        try {
            DataInputStream in = new DataInputStream(openFileInput(fileName));
            try {
                map = AudioCacheMap.readFrom(in);
            } finally {
                // The stream is closed in finally, so a failed read still releases the file before
                // the catch runs.
                in.close();
            }
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException e) {
            map = null;
        }
        final Intent result = new Intent(map != null ? "com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.LOADED" : "com.mivorio.dev628627.app683908.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev628627.app683908.extra.FILENAME", fileName);
        result.putExtra("com.mivorio.dev628627.app683908.extra.AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
