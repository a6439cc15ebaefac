/*
 * Receives the result of a stream info lookup for one item on behalf of an Audio207688 screen.
 * Success shows the info, and HTTP-status or invalid-HTML errors record the uri.
 */
package com.mivorio.dev628627.app683908;

final class Audio207688_StreamInfoListener implements HtmlTrackInfoLoader.MetadataListener {
	final Audio207688 audio;
	final AudioItem item;

	Audio207688_StreamInfoListener(Audio207688 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String uri, int errorCode) {
		// Only these two codes record the uri. All other codes are ignored.
		switch (errorCode) {
			case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
			case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
			// Only one uri is kept. A later failure overwrites the earlier one.
			audio.lastBadHtml = uri;
			break;
		}
	}

	@Override
	public final void onMediaInfo(StreamInfo metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
