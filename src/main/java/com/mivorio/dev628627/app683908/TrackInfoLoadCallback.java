/*
 * Shows the result of a track info lookup for one item. It removes dialog 3, fills the activity's
 * track-info fields, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev628627.app683908;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final Audio207701 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio207701 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo infoResult) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if(infoResult != null)
        {
            audio.trackInfoArtist = infoResult.artist;
            audio.trackInfoAlbum = infoResult.album;
            audio.trackInfoYear = infoResult.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
