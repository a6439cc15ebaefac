/*
 * Holds a stream's listener counts and song title, with one shared empty instance meaning no
 * status was read.
 */
package com.mivorio.dev628627.app683908;

/**
 * A live stream's status from its 7.html page. A non-zero streamStatus means the stream is online.
 */
final class StreamInfo {
    /**
     * All counts are 0, so its streamStatus reads as offline, and its song title is "".
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** Never null; empty when the stream names no song. */
    String getSongTitle() {
        return songTitle;
    }

    /** The same instance every time, so callers may test for it with ==. */
    static StreamInfo empty() {
        return EMPTY;
    }
}
