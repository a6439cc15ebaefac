/*
 * Callback through which track tag lookups hand back their results.
 */
package com.mivorio.dev628627.app683908;

/**
 * Receives a track's embedded tags on the main thread; the info is null when the tags can't be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
