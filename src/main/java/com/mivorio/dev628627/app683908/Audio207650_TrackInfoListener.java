/*
 * Copies the result of a tag lookup into the Audio207650 activity's trackInfo fields and opens
 * dialog 2. Title and description always come from the AudioItem given at construction; only
 * artist, album and year come from the TrackInfo.
 */
package com.mivorio.dev628627.app683908;

final class Audio207650_TrackInfoListener implements TrackInfoListener {
    final Audio207650 audio;
    final AudioItem item;

    Audio207650_TrackInfoListener(Audio207650 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is dismissed and old values cleared before the fields are filled; a null
        // TrackInfo leaves artist, album and year empty rather than null.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (ti != null) {
            // Values are copied as they are, so a TrackInfo whose field is null leaves that
            // activity field null.
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and before dialog 2 is shown.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        // The MediaMetadata label tells this path apart from the fallback's error label in
        // analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
