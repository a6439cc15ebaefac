package com.mivorio.dev628627.app683908;

    final class Audio207704$17 implements TrackInfoListener {
        final /* synthetic */ Audio207704 this$0;
        final /* synthetic */ AudioItem val$item;

        Audio207704$17(final Audio207704 this$0, final AudioItem val$item) {
            this.this$0 = this$0;
            this.val$item = val$item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackMetadata) {
            // Every track-info field is assigned before showDialog(2), including the cleared
            // shoutcast field.
            this.this$0.removeDialog(3);
            this.this$0.dismissError();
            this.this$0.trackInfoTitle = this.val$item.title;
            if (trackMetadata != null) {
                this.this$0.trackInfoArtist = trackMetadata.artist;
                this.this$0.trackInfoAlbum = trackMetadata.album;
                this.this$0.trackInfoYear = trackMetadata.year;
            }
            else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.tempShowingTrackInfo();
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
            // The label records that the info came from media metadata.
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
