package com.mivorio.dev628627.app683908;

    /**
     * Holds the item, so the metadata result is applied to the item it was requested for.
     */
    final class Audio207704$16 implements HtmlTrackInfoLoader.MetadataListener {
        final /* synthetic */ Audio207704 this$0;
        final /* synthetic */ AudioItem val$item;

        Audio207704$16(final Audio207704 this$0, final AudioItem val$item) {
            this.this$0 = this$0;
            this.val$item = val$item;
        }

        @Override
        public final void onMediaInfo(final TrackInfo2 mediaInfo) {
            this.this$0.showTrackInfo(this.val$item, mediaInfo);
        }

        @Override
        public final void onError(final String s, final int n) {
            // Only codes -3 and -1 keep the message; every other code is ignored and leaves
            // lastBadHtml unchanged.
            switch (n) {
                case -3:
                case -1: {
                    this.this$0.lastBadHtml = s;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
