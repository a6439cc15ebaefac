/*
 * Copies four text tags out of a MediaMetadataRetriever when it is constructed.
 */
package com.mivorio.dev628627.app683908;

import android.media.MediaMetadataRetriever;

/**
 * A track's embedded tags; a tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * The retriever must already have its data source set. Each missing key leaves its field null.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
