/*
 * Receives media metadata for one Audio207708 item and writes it into the activity's shared
 * track-info fields, which showDialog(DIALOG_TRACK_INFO) then reads. The MediaMetadata analytics
 * label tells this path apart from the fallback one.
 */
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
     * cleared. The progress dialog is removed before the track-info dialog is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
        audio.removeDialog(Audio207708.DIALOG_PROGRESS_TRACK_INFO);
        // Resetting first and then assigning every field means nothing from a previously shown
        // track survives into this dialog.
        audio.resetTrackInfo();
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
        // showDialog builds the dialog and fills its views from the fields above.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio207708.DIALOG_TRACK_INFO);
        // The event is logged only after the dialog has been requested, so each MediaMetadata
        // event stands for one dialog shown.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
