package com.mivorio.dev628627.app683908;

final class Audio207688$18 implements Runnable {
	final /* synthetic */ Audio207688 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio207688$18(Audio207688 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run() {
		// This is the error fallback: only the item's own title and description are shown, and the
		// other fields are blanked.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The analytics label tells this path apart from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
