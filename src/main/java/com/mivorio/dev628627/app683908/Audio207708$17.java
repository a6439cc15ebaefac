package com.mivorio.dev628627.app683908;

final class Audio207708$17 implements TrackInfoListener
{
    final Audio207708 this$0;
    final AudioItem val$item;
    
    Audio207708$17(Audio207708 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
    
    /**
     * Title and description always come from the captured item, not from the metadata. A null
     * metadata clears artist, album and year to empty strings, and trackInfoShoutcast is always
     * cleared. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null)
        {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // showDialog(2) builds the dialog and fills its views from the fields above.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
