/*
 * Reads the tags of a track packed inside the app's assets. The descriptor points into a larger
 * file, so its offset and length pick out the track's bytes. The TrackInfo, or null after a
 * RuntimeException, reaches the listener on the main thread.
 */
package com.mivorio.dev628627.app683908;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset track, then closes its descriptor. The listener gets null
 * when the tags can't be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length matter because an asset descriptor refers to a region of
            // a bigger file; reading from the descriptor alone would start at that file's
            // beginning.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor it reads from is closed.
                retriever.release();
                afd.close();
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
