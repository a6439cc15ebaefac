package com.mivorio.dev628627.app683908;

/**
 * Only response codes -3 and -1 store the HTML. Other error codes are ignored.
 * It serves Audio207682 and Audio207706: the constructor used sets one of audio and audio207706.
 */
final class TrackInfoMetadataListener implements HtmlTrackInfoLoader.MetadataListener {

	final Audio207682 audio;
	final Audio207706 audio207706;
	final AudioItem item;

	TrackInfoMetadataListener(Audio207682 audio,
			AudioItem item) {
		this.audio = audio;
		this.audio207706 = null;
		this.item = item;
	}

	TrackInfoMetadataListener(Audio207706 audio, AudioItem item) {
		this.audio = null;
		this.audio207706 = audio;
		this.item = item;
	}

	@Override
	public final void onMediaInfo(TrackInfo2 trackInfo) {
		if (audio != null) {
			audio.showTrackInfo(item, trackInfo);
		} else {
			audio207706.showTrackInfo(item, trackInfo);
		}
	}

	@Override
	public final void onError(String badTrackInfoHtml, int responseCode) {
		// Statuses -3 and -1 record the id in lastBadTrackInfoHtml; every other status is ignored.
		switch (responseCode) {
		case -3:
		case -1:
			if (audio != null) {
				audio.lastBadTrackInfoHtml = badTrackInfoHtml;
			} else {
				audio207706.lastBadTrackInfoHtml = badTrackInfoHtml;
			}
			break;
		default:
			break;
		}
	}
}
