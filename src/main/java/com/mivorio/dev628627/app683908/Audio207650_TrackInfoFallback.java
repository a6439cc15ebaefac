/*
 * Runnable that opens the Audio207650 track-info dialog from nothing but the AudioItem given at
 * construction. It drops progress dialog 3, resets the pending lookup, fills the trackInfo fields
 * and then shows dialog 2.
 */
package com.mivorio.dev628627.app683908;

/**
 * Fallback used when track info couldn't be read: only the title and description are shown, and
 * the other fields are left empty.
 */
final class Audio207650_TrackInfoFallback implements Runnable {
    final Audio207650 audio;
    final AudioItem item;

    Audio207650_TrackInfoFallback(Audio207650 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here the dialog is prepared before the fields are assigned.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set before showDialog(2), so it is already true by the time that dialog is
        // shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
