/*
 * A Runnable that runs when an Audio207688 track-info lookup fails. It still opens the info
 * dialog, filled only from what the list item already knows.
 */
package com.mivorio.dev628627.app683908;

final class Audio207688_TrackInfoFallback implements Runnable {
	final Audio207688 audio;
	final AudioItem item;

	Audio207688_TrackInfoFallback(Audio207688 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the error fallback: only the item's own title and description are shown, and the
		// other fields are blanked.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The flag is set before showDialog(2), so the dialog's preparation sees it set and fills
		// in the fields assigned above.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The analytics label tells this path apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
