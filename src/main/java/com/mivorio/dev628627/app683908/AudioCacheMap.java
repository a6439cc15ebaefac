/*
 * Keeps one cache entry per track uri and exposes the entries through CacheServiceHandle. Setters
 * create an entry on first use, getters return an empty item for unknown uris, and status changes
 * are pushed to a single listener. The same fields are written in the same order to a data stream
 * (writeTo/readFrom) and to a Parcel (writeToParcel/CREATOR), so the two encodings must be changed
 * together.
 */
package com.mivorio.dev628627.app683908;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map: one CacheItem per track uri. It travels as a Parcelable between AudioCacheService
 * and its loader and saver, and is stored in a file as a DataOutputStream record.
 */
public class AudioCacheMap implements CacheServiceHandle, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Pages read the map on AsyncTask threads while broadcasts update it on the main thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create used by every setter and by both decoders. A uri repeated in the input reuses
     * the same entry, so its last record wins.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Unknown uris get CacheItem.empty() and are not added, so lookups never grow the map.
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return CachePreferences.getCacheFolder();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setItemProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        item(uri).state = status;
        // The listener is read once into a local, so the check and the call use the same reference
        // even if setListener runs in between.
        Listener l = listener;
        if (l != null) {
            l.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setComplete(String uri, boolean complete) {
        item(uri).isComplete = complete;
    }

    @Override
    public boolean contains(String uri) {
        // The null check comes first because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        return uri != null && items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // contains has already excluded null and missing uris, so items.get returns an entry here.
        return contains(uri) && items.get(uri).isComplete;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The uri's last path segment, prefixed by its hash so that equal names from different places do not collide. */
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "");
    }

    @Override
    public String generatePath(String uri) {
        return new File(getCacheFolder(), getFileName(uri)).getPath();
    }

    void writeTo(DataOutputStream out) throws IOException {
        // Record layout: an int count, then for each entry the uri, path, state name, completion
        // flag and progress.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.isComplete);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The loop counts down from the stored size, so a zero or negative count gives an empty
        // map. Fewer records than announced ends in an EOFException.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            // valueOf throws IllegalArgumentException for a state name that CacheState does not
            // have.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.isComplete = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the entries are written. The listener is not part of the parcel, so a map rebuilt
        // by CREATOR has none.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeString(item.state.name());
            // The boolean travels as the int 1 or 0 and is read back as true for any nonzero
            // value.
            dest.writeInt(item.isComplete ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.isComplete = in.readInt() != 0;
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
