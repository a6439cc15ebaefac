package com.mivorio.dev628627.app683908;

final class Audio207688$17 implements TrackInfoListener {
	final /* synthetic */ Audio207688 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio207688$17(Audio207688 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// The progress dialog and the finished lookup are cleared first.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// Null metadata still shows the info dialog, with empty artist, album and year.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Dialog 2 fills its views from the fields in onPrepareDialog.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
