package com.mivorio.dev628627.app683908;

/** PLACEHOLDER (issue 3 writes AudioItem): only what PlaylistAdapter and its test use. */
public class AudioItem {
    public String uri;
    public String title;
    public String description;
    public TrackType trackType;

    public enum TrackType {
        ASSET, WEB, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public boolean isDownloadable() {
        return trackType == TrackType.WEB;
    }
}
