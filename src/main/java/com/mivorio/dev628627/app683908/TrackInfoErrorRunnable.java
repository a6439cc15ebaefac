package com.mivorio.dev628627.app683908;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio207706 audio;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio207706 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		// Unlike TrackInfoReadyListener, resetTrackInfo runs here before the fields are
		// filled. Artist, album and year are always blank.
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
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
