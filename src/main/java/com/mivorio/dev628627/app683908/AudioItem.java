package com.mivorio.dev628627.app683908;

import android.os.Parcel;
import android.os.Parcelable;

// PLACEHOLDER (issue 3 writes AudioItem): only the members AudioService and its tests use.
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, WEB, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri, title;
    public TrackType trackType;

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
