/*
 * Callback for one item's tag lookup on behalf of Audio207670. It closes the progress dialog and
 * fills the outer activity's track fields from the captured item and the returned metadata. It
 * then opens the track info dialog and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev628627.app683908;

final class Audio207670_TrackInfoListener implements TrackInfoListener {
    final Audio207670 outer;

    final AudioItem item;

    Audio207670_TrackInfoListener(Audio207670 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        // Fields are reset and filled before prepareTrackInfoDialog and showDialog, so the dialog
        // shows this track's data. Null metadata gives empty strings instead of values left over
        // from a previous track.
        outer.removeDialog(Audio207670.DIALOG_PROGRESS_TRACK_INFO);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackGenre = metadata.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment field is blank on this path whether or not metadata arrived.
        outer.trackComment = "";
        // The location always comes from the item's uri, never from the metadata.
        outer.trackLocation = item.uri;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio207670.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
