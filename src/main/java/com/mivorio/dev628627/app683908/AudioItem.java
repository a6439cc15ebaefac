package com.mivorio.dev628627.app683908;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PLACEHOLDER for the AudioItem of issue 3: only the members SetRingtoneService and its test use.
 */
public class AudioItem implements Parcelable {
    public enum TrackType { ASSET, WEB, STREAM, PLAYLIST }

    public String uri = "";
    public String title = "";
    public TrackType trackType = TrackType.ASSET;

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return this.trackType == TrackType.ASSET;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
