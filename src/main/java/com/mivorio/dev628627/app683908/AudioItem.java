/*
 * Describes one playable track: its uri, display text and TrackType, plus checks that decide
 * whether it can be downloaded and whether two items are the same track. It is Parcelable so it
 * can travel in intents, as in AudioService's state broadcasts.
 */
package com.mivorio.dev628627.app683908;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist, as read from a page's four track arrays or from an expanded entry. */
public class AudioItem implements Parcelable {
    /** The names, in lower case, are the values of the R.array.*_track_types arrays. */
    public enum TrackType {
        ASSET, WEB, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        static TrackType fromName(String name) {
            // Trims and upper-cases with Locale.US, so " stream " maps to STREAM whatever the
            // device language. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * album, artist and year are not set by the constructor and stay null until assigned.
     */
    public String uri, title, description, album, artist, year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A "no track" item: its uri is null, so it is the same track as nothing. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.WEB && isWebUrl();
    }

    public boolean isSameTrack(AudioItem other) {
        // Both uri and type must match: the same uri as WEB and as STREAM counts as two different
        // tracks, and an item with a null uri never matches anything.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the same order as writeToParcel; the type is passed as null here and set
            // after the other strings have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
