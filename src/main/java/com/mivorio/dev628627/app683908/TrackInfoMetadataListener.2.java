package com.mivorio.dev628627.app683908;

final class TrackInfoMetadataListener implements MetadataFetcher.MetadataListener {
	final Audio207706 audio;
	final AudioItem item;

	TrackInfoMetadataListener(Audio207706 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String id, int status) {
		// Statuses -3 and -1 record the id in lastBadTrackInfoHtml; every other status is ignored.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadTrackInfoHtml = id;
			break;
		default:
			break;
		}
	}
}
