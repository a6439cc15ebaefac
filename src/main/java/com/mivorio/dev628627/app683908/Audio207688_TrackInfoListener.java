/*
 * Receives embedded-tag metadata for one item on behalf of an Audio207688 screen and turns it into
 * the track-info dialog. It drops the busy dialog, fills the shared info fields from the item and
 * the tags, and shows dialog 2.
 */
package com.mivorio.dev628627.app683908;

final class Audio207688_TrackInfoListener implements TrackInfoListener {
	final Audio207688 audio;
	final AudioItem item;

	Audio207688_TrackInfoListener(Audio207688 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// The progress dialog and the finished lookup are cleared first.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the info dialog, with empty artist, album and year.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tag metadata carries no stream status, so the shoutcast field is always blank on this
		// path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Dialog 2 fills its views from the fields in onPrepareDialog.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
