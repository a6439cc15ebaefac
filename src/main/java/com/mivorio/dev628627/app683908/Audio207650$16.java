package com.mivorio.dev628627.app683908;

/**
 * Sends parsed stream metadata to the activity; on error only codes -1 and -3 are kept in
 * lastBadHtml.
 */
final class Audio207650$16 implements HtmlTrackInfoLoader.MetadataListener {
    final Audio207650 audio;
    final AudioItem item;

    Audio207650$16(Audio207650 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(TrackInfo2 streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Keep the returned text for the failing error codes
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = result;
                break;
            default:
                break;
        }
    }
}
