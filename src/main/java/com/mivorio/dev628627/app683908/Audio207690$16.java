package com.mivorio.dev628627.app683908;

final class Audio207690$16
  implements HtmlTrackInfoLoader.MetadataListener
{
  final Audio207690 audio;
  final AudioItem item;

  Audio207690$16(Audio207690 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMediaInfo(TrackInfo2 info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -1 and -3 keep the message in lastBadHtml. -2 and any other code are ignored.
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = message;
  }
}
