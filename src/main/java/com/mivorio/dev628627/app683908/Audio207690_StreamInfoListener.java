/*
 * Receives the result of a stream info lookup for one item on behalf of an Audio207690 screen. A
 * success passes the item and info on to showTrackInfo. Errors only decide whether the uri is
 * remembered as bad.
 */
package com.mivorio.dev628627.app683908;

final class Audio207690_StreamInfoListener
  implements HtmlTrackInfoLoader.MetadataListener
{
  final Audio207690 audio;
  final AudioItem item;

  Audio207690_StreamInfoListener(Audio207690 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMediaInfo(StreamInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only the last two codes keep the uri in lastBadHtml; any other code is ignored.
    switch (errorCode)
    {
    case HtmlTrackInfoLoader.ERROR_CONNECTION:
    default:
      return;
    case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
    case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
    }
    this.audio.lastBadHtml = uri;
  }
}
