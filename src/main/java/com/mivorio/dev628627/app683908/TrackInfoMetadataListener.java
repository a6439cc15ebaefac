package com.mivorio.dev628627.app683908;

/**
 * Only error codes ERROR_HTTP_STATUS and ERROR_INVALID_HTML store the stream uri. Other error
 * codes are ignored.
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
	public final void onMediaInfo(StreamInfo streamInfo) {
		if (audio != null) {
			audio.showTrackInfo(item, streamInfo);
		} else {
			audio207706.showTrackInfo(item, streamInfo);
		}
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// These two codes record the uri in lastBadTrackInfoHtml; every other code is ignored.
		switch (errorCode) {
		case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
		case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
			if (audio != null) {
				audio.lastBadTrackInfoHtml = uri;
			} else {
				audio207706.lastBadTrackInfoHtml = uri;
			}
			break;
		default:
			break;
		}
	}
}
