/*
 * Replaces the getting-track-info progress dialog on an Audio207664 screen with the track info
 * dialog, built only from the item's own title and description, with artist, album, year and
 * shoutcast left as empty strings. It then logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev628627.app683908;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio207664 audio;

    final AudioItem item;

    TrackInfoFallbackRunnable(Audio207664 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio207664.Audio207664_GettingTrackInfoDialog_ID);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // showDialog builds the dialog and fills its labels from the fields above.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio207664.Audio207664_TrackInfoDialog_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
