package com.mivorio.dev628627.app683908;

final class Audio207688$16 implements HtmlTrackInfoLoader.MetadataListener {
	final /* synthetic */ Audio207688 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio207688$16(Audio207688 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onError(String message, int i) {
		// Only codes -3 and -1 record the message. All other codes are ignored.
		switch (i) {
			case -3:
			case -1:
			this$0.lastBad7Html = message;
			break;
		}
	}

	@Override
	public final void onMediaInfo(TrackInfo2 metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}
}
