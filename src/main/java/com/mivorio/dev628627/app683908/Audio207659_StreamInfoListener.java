/*
 * Connects one HtmlTrackInfoLoader request to the Audio207659 activity that started it. The
 * AudioItem is fixed at construction, so a result is always paired with the item that was asked
 * about. The listener keeps no state of its own beyond these two references.
 */
package com.mivorio.dev628627.app683908;

/**
 * Sends parsed stream metadata to the activity; on error only the uri of a stream with code
 * ERROR_INVALID_HTML or ERROR_HTTP_STATUS is kept in lastBadHtml.
 */
final class Audio207659_StreamInfoListener implements HtmlTrackInfoLoader.MetadataListener {
    final Audio207659 audio;
    final AudioItem item;

    Audio207659_StreamInfoListener(Audio207659 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Keep the returned text for the failing error codes
        switch (errorCode) {
            case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
            case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
                // The uri argument is what gets stored. A later qualifying error overwrites it, so
                // only the most recent one is kept.
                audio.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }
}
