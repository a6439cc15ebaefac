package com.mivorio.dev628627.app683908;

/**
 * Hands loaded metadata for one item to the screen. On errors, only statuses -3 and -1 keep the
 * reported text.
 */
final class ItemLoadCallback implements HtmlTrackInfoLoader.MetadataListener {
    final AudioItem item;
    final Audio207701 audio;

    ItemLoadCallback(Audio207701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(TrackInfo2 mi) {
        audio.showTrackInfo(item, mi);
    }

    @Override
    public final void onError(String html, int status) {
        switch(status) {
        case -3:
        case -1:
                // Remember the text reported with these status codes
                audio.lastBadHtml = html;
            break;
        }
    }
}
