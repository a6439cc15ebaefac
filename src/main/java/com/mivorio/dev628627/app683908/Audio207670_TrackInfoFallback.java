/*
 * Runnable that shows the track info dialog when an item's metadata cannot be read. It fills the
 * outer activity's fields from the item alone: the title, the uri as the location, and blanks for
 * everything else. It then logs an analytics event that names the AssetFileDescriptor error.
 */
package com.mivorio.dev628627.app683908;

final class Audio207670_TrackInfoFallback implements Runnable {
    final Audio207670 outer;

    final AudioItem item;

    Audio207670_TrackInfoFallback(Audio207670 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when metadata cannot be read: only the title and location are known, and the
        // other fields are blanked so no earlier track's values remain.
        outer.removeDialog(Audio207670.DIALOG_PROGRESS_TRACK_INFO);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.uri;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio207670.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
