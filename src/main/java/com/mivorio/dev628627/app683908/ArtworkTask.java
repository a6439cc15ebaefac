/*
 * Reads a track's embedded tags off the main thread with a MediaMetadataRetriever and passes the
 * resulting TrackInfo, or null, to a listener in onPostExecute, which runs on the main thread.
 * Each call creates its own retriever and releases it in the finally block, whether reading
 * succeeded or not.
 */
package com.mivorio.dev628627.app683908;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags of a track at a uri: a web address or a local file path. The listener
 * gets null when the tags can't be read.
 */
final class ArtworkTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    ArtworkTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any uri starting with "http", which includes "https", goes through the overload that
            // takes a header map, here an empty one; every other uri is passed on as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
