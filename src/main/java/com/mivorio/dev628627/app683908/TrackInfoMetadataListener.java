package com.mivorio.dev628627.app683908;

/**
 * Only response codes -3 and -1 store the HTML. Other error codes are ignored.
 */
final class TrackInfoMetadataListener implements MetadataFetcher.MetadataListener {

	final Audio207682 audio;
	final AudioItem item;

	TrackInfoMetadataListener(Audio207682 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MetadataResult result) { 
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onMetadataError(String badTrackInfoHtml, int responseCode) {
		switch (responseCode) {
		case -3:
		case -1:
			audio.lastBadTrackInfoHtml = badTrackInfoHtml;
			break;
		}
	}
}
