package com.mivorio.dev628627.app683908;

final class TrackInfoLoaderCallback implements HtmlTrackInfoLoader.MetadataListener {
    final Audio207664 audio;

    final AudioItem item;

    TrackInfoLoaderCallback(Audio207664 audio207664, AudioItem assocItem) {
        this.audio = audio207664;
        this.item = assocItem;
    }

    @Override
    public final void onMediaInfo(TrackInfo2 info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String reason, int statusCode) {
        // Codes -3 and -1 keep the reason text as lastBadTrackHtml. Every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.audio.lastBadTrackHtml = reason;
                return;
            default:
                return;
        }
    }
}
