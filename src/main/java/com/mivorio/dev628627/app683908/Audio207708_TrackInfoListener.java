package com.mivorio.dev628627.app683908;

final class Audio207708_TrackInfoListener implements TrackInfoListener
{
    final Audio207708 audio;
    final AudioItem item;
    
    Audio207708_TrackInfoListener(Audio207708 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Title and description always come from the captured item, not from the metadata. A null
     * metadata clears artist, album and year to empty strings, and trackInfoShoutcast is always
     * cleared. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
        audio.removeDialog(3);
        audio.cancelTrackInfo();
        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // showDialog(2) builds the dialog and fills its views from the fields above.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
