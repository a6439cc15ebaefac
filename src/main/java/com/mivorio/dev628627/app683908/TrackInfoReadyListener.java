/*
 * Fills the owning Audio207706's track-info fields once metadata arrives, then swaps dialog 3 for
 * dialog 2. Title and description always come from the AudioItem and the Shoutcast field is always
 * blank.
 */
package com.mivorio.dev628627.app683908;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio207706 audio;
	final AudioItem item;

	TrackInfoReadyListener(Audio207706 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		if (null != trackInfo) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Called after updateTrackInfoViews, so the views are filled from these fields first.
		audio.resetTrackInfo();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

	}
}
