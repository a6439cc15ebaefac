/*
 * Passes the results of an HtmlTrackInfoLoader for one AudioItem to an Audio207664 screen. Loaded
 * StreamInfo goes straight to showTrackInfo together with the item, while an error shows nothing
 * to the user and at most records the failing uri.
 */
package com.mivorio.dev628627.app683908;

final class TrackInfoLoaderCallback implements HtmlTrackInfoLoader.MetadataListener {
    final Audio207664 audio;

    final AudioItem item;

    TrackInfoLoaderCallback(Audio207664 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(StreamInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // These two codes keep the uri as lastBadTrackHtml. Every other code is ignored.
        switch (errorCode) {
            case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
            case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
                this.audio.lastBadTrackHtml = uri;
                return;
            default:
                return;
        }
    }
}
