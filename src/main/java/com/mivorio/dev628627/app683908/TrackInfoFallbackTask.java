/*
 * Runnable that replaces dialog 3 with dialog 2, filling the track info from the item's title and
 * description alone, with artist, album, year and shoutcast left blank, and records an analytics
 * event naming the error path.
 */
package com.mivorio.dev628627.app683908;

final class TrackInfoFallbackTask implements Runnable {

	final Audio207682 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio207682 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
							
		audio.removeDialog(3);
		audio.resetTrackInfo();
		
		audio.refreshTrackInfoDialog();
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
