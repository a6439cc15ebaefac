package com.mivorio.dev628627.app683908;

final class TrackInfoDisplayListener implements TrackInfoListener {

	final Audio207682 audio;
	final AudioItem item;

	TrackInfoDisplayListener(Audio207682 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. The fields must be filled before
	 * updateTrackInfoViews, and showingTrackInfo set before the dialog appears.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		
		audio.removeDialog(3);
		audio.resetTrackInfo();
		
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year, never null.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	} 
}
