/*
 * Runnable for Audio207708 that shows the track-info dialog for an item whose metadata could not
 * be read. It fills the same shared fields and shows the same dialog as
 * Audio207708_TrackInfoListener, but without metadata.
 */
package com.mivorio.dev628627.app683908;

final class Audio207708_TrackInfoFallback implements Runnable
{
    final Audio207708 audio;
    final AudioItem item;
    
    Audio207708_TrackInfoFallback(Audio207708 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * This is the path logged as "Error (AssetFileDescriptor)". It shows the track-info dialog
     * with only the item's title and description, and every other field is empty.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(Audio207708.DIALOG_PROGRESS_TRACK_INFO);
        // resetTrackInfo runs before the assignments, so the empty strings set below are the
        // values the dialog reads.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // showDialog builds the dialog and fills its views from the fields above.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio207708.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
