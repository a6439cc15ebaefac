/*
 * A plain mutable record with public fields; a new one, as from empty(), has state NONE, an empty
 * path, zero progress and isComplete false.
 */
package com.mivorio.dev628627.app683908;

/** One cached (or cacheable) track: its download state, file path and progress. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean isComplete;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /** A fresh item for a uri the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
