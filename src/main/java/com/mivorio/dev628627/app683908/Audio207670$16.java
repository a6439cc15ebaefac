package com.mivorio.dev628627.app683908;

final class Audio207670$16 implements HtmlTrackInfoLoader.MetadataListener {
    final Audio207670 outer;

    final AudioItem item;

    Audio207670$16(Audio207670 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String filename, int status) {
        // Only statuses -3 and -1 record the filename on the outer object; all others are ignored.
        switch (status) {
            case -3:
            case -1:
                outer.lastFileName = filename;
                return;
            default:
                return;
        }
    }
}
