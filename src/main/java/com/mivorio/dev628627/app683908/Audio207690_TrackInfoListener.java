/*
 * Receives embedded-tag metadata for one item on behalf of an Audio207690 screen and shows it in
 * the track-info dialog. The MediaMetadata analytics label marks this path apart from the error
 * fallback.
 */
package com.mivorio.dev628627.app683908;

final class Audio207690_TrackInfoListener
  implements TrackInfoListener
{
  final Audio207690 audio;
  final AudioItem item;

  Audio207690_TrackInfoListener(Audio207690 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Removes dialog 3, fills the track info fields and shows dialog 2. Null metadata sets artist,
   * album and year to empty strings, so values from an earlier track are not shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo metadata)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // The title always comes from the list item, never from the metadata.
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Tag metadata carries no stream status, so the shoutcast field is always blank here.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    // showDialog(2) fills the dialog's views (onPrepareDialog).
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
