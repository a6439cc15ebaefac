/*
 * Receives the result of an HtmlTrackInfoLoader request for one audio item and passes it back to
 * the owning Audio207704 activity. A successful StreamInfo goes to showTrackInfo together with the
 * item captured at construction. An HTTP-status or invalid-HTML failure stores the failing uri in
 * the activity's lastBadHtml field.
 */
package com.mivorio.dev628627.app683908;

    /**
     * Holds the item, so the metadata result is applied to the item it was requested for.
     */
    final class Audio207704_StreamInfoListener implements HtmlTrackInfoLoader.MetadataListener {
        final Audio207704 audio;
        final AudioItem item;

        Audio207704_StreamInfoListener(final Audio207704 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMediaInfo(final StreamInfo mediaInfo) {
            // The item passed is the one fixed at construction, not whatever the activity is
            // showing by the time the result arrives.
            this.audio.showTrackInfo(this.item, mediaInfo);
        }

        @Override
        public final void onError(final String uri, final int errorCode) {
            // Only these two codes keep the uri; every other code is ignored and leaves
            // lastBadHtml unchanged.
            switch (errorCode) {
                case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
                case HtmlTrackInfoLoader.ERROR_INVALID_HTML: {
                    this.audio.lastBadHtml = uri;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
