/*
 * A Runnable for an Audio207690 screen that, after a failed lookup, drops busy dialog 3, ends the
 * lookup through resetTrackInfo and opens dialog 2 with only the item's own text.
 */
package com.mivorio.dev628627.app683908;

final class Audio207690_TrackInfoFallback
  implements Runnable
{
  final Audio207690 audio;
  final AudioItem item;

  Audio207690_TrackInfoFallback(Audio207690 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album, year and stream status are blanked so values from an earlier track are not
    // shown.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.showingTrackInfo = true;
    // showDialog(2) fills the dialog's views (onPrepareDialog).
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
