package com.mivorio.dev628627.app683908;

    final class Audio207704$18 implements Runnable {
        final /* synthetic */ Audio207704 this$0;
        final /* synthetic */ AudioItem val$item;

        Audio207704$18(final Audio207704 this$0, final AudioItem val$item) {
            this.this$0 = this$0;
            this.val$item = val$item;
        }

        /**
         * Shows track info without metadata: artist, album, year and shoutcast are cleared, and
         * only the item's title and description are shown.
         */
        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            this.this$0.dismissError();
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.tempShowingTrackInfo();
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
            // The label tells this path apart from the metadata path.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
