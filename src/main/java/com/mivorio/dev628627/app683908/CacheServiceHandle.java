/*
 * Declares the per-uri cache operations that bound clients use, all keyed by the uri string:
 * getters read an entry's state, path and completion, setters update them, and the one Listener
 * given to setListener hears status changes.
 */
package com.mivorio.dev628627.app683908;

/**
 * The cache operations AudioCacheService offers its bound clients; AudioCacheMap does the work.
 * Setters create the entry of an unknown uri.
 */
public interface CacheServiceHandle {
    /** Told synchronously of every status change. */
    interface Listener {
        /**
         * Carries the uri and its new state, not the whole CacheItem.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    CacheItem getItem(String uri);
    String getCacheFolder();
    void setListener(Listener listener);
    void setItemProgress(String uri, int progress);
    void setItemProgressStatus(String uri, int progress, CacheItem.CacheState status);
    void setStatus(String uri, CacheItem.CacheState status);
    void setPath(String uri, String path);
    void setComplete(String uri, boolean complete);
    boolean contains(String uri);
    boolean isCached(String uri);
    CacheItem.CacheState getStatus(String uri);
    String getPath(String uri);
    String getFileName(String uri);
    String generatePath(String uri);
}
