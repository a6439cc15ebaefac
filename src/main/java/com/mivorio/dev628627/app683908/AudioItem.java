package com.mivorio.dev628627.app683908;

import android.os.Parcel;
import android.os.Parcelable;

/** PLACEHOLDER (issue 3 writes AudioItem): only what InterstitialHelperBase uses. */
public class AudioItem implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem();
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
