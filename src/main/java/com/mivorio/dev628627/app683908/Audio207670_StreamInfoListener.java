/*
 * Listens for the result of an HTML stream-info lookup for one captured item on behalf of
 * Audio207670. A successful result goes to showTrackInfo together with that item. Two of the error
 * codes store the failing uri in lastBadHtml.
 */
package com.mivorio.dev628627.app683908;

final class Audio207670_StreamInfoListener implements HtmlTrackInfoLoader.MetadataListener {
    final Audio207670 outer;

    final AudioItem item;

    Audio207670_StreamInfoListener(Audio207670 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only these two codes record the uri on the outer object; all others are ignored.
        switch (errorCode) {
            case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
            case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
                outer.lastBadHtml = uri;
                return;
            default:
                return;
        }
    }
}
