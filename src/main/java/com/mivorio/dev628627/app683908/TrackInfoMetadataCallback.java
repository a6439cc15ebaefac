package com.mivorio.dev628627.app683908;

final class TrackInfoMetadataCallback implements TrackInfoListener {
    final Audio207664 audio;

    final AudioItem item;

    TrackInfoMetadataCallback(Audio207664 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        // The progress dialog is removed before the track info dialog is shown with the loaded fields.
        this.audio.removeDialog(Audio207664.Audio207664_GettingTrackInfoDialog_ID);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata leaves the artist, album and year empty rather than null.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // All fields must be set before the labels and the dialog are built.
        this.audio.showingTrackInfo = true;
        // showDialog builds the dialog and fills its labels from the fields above.
        this.audio.showDialog(Audio207664.Audio207664_TrackInfoDialog_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
