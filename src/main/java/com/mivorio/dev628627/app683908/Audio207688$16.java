package com.mivorio.dev628627.app683908;

final class Audio207688$16 implements Loader.ItemCallback {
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
			this$0.lastInvalidHtml = message;
			break;
		}
	}

	@Override
	public final void onLoaded(MediaInfo metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}
}
