package com.mivorio.dev628627.app683908;

/**
 * Hands loaded metadata for one item to the screen. On errors, only codes ERROR_HTTP_STATUS and
 * ERROR_INVALID_HTML keep the stream uri.
 */
final class ItemLoadCallback implements HtmlTrackInfoLoader.MetadataListener {
    final AudioItem item;
    final Audio207701 audio;

    ItemLoadCallback(Audio207701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        switch(errorCode) {
        case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
        case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
                // Remember the stream uri reported with these error codes
                audio.lastBadHtml = uri;
            break;
        }
    }
}
