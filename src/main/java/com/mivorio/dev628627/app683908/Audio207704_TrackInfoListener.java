/*
 * Receives media metadata for one Audio207704 item and turns it into the activity's track-info
 * dialog. It removes dialog 3 and resets the shared fields. Title and description come from the
 * captured item, while artist, album and year come from the metadata. It then refreshes the views,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev628627.app683908;

    final class Audio207704_TrackInfoListener implements TrackInfoListener {
        final Audio207704 audio;
        final AudioItem item;

        Audio207704_TrackInfoListener(final Audio207704 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackMetadata) {
            // Every track-info field is assigned before showDialog(2), including the cleared
            // shoutcast field.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;
            // A null metadata result is accepted, and its branch gives empty strings rather than
            // nulls for artist, album and year, so the views never receive null for these three.
            if (trackMetadata != null) {
                this.audio.trackInfoArtist = trackMetadata.artist;
                this.audio.trackInfoAlbum = trackMetadata.album;
                this.audio.trackInfoYear = trackMetadata.year;
            }
            else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.updateTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
            // The label records that the info came from media metadata.
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
