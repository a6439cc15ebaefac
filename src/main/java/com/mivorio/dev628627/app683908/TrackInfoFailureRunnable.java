/*
 * Fallback when detailed track info cannot be read: it closes dialog 3, resets the activity's
 * track-info fields, and fills only title and description from the item. It then shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev628627.app683908;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio207701 audio;
    final AudioItem item;

    TrackInfoFailureRunnable(Audio207701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Failed, show ordinary track info dialog.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Blanked explicitly so no values from an earlier track remain on screen.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
