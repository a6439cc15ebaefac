/*
 * Runnable that shows the Audio207704 track-info dialog for one item when no metadata could be
 * read. It resets the shared track-info fields and fills only title and description from the
 * captured item. It then refreshes the views, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev628627.app683908;

    final class Audio207704_TrackInfoFallback implements Runnable {
        final Audio207704 audio;
        final AudioItem item;

        Audio207704_TrackInfoFallback(final Audio207704 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Shows track info without metadata: artist, album, year and shoutcast are cleared, and
         * only the item's title and description are shown.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // The reset runs before any assignment, so the empty strings set below are what the
            // views and dialog end up with.
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // updateTrackInfoViews is called only after every field has been assigned, so it reads
            // this item's values and none from an earlier track.
            this.audio.updateTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
            // The label tells this path apart from the metadata path.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
