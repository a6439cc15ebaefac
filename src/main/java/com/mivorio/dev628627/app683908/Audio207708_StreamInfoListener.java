/*
 * Listener that hands an HtmlTrackInfoLoader result for one item back to its Audio207708 activity.
 */
package com.mivorio.dev628627.app683908;

/**
 * Only error codes ERROR_INVALID_HTML and ERROR_HTTP_STATUS record the stream uri in lastBadHtml,
 * and other codes are ignored. On
 * success, track info is shown for the item captured at construction.
 */
final class Audio207708_StreamInfoListener implements HtmlTrackInfoLoader.MetadataListener
{
    final Audio207708 audio;
    final AudioItem item;
    
    Audio207708_StreamInfoListener(Audio207708 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onError(String uri, int errorCode)
    {
        switch (errorCode)
        {
            case HtmlTrackInfoLoader.ERROR_INVALID_HTML: 
            case HtmlTrackInfoLoader.ERROR_HTTP_STATUS: 
                // lastBadHtml holds only the latest failing uri, and each new failure of these two
                // kinds overwrites it.
                audio.lastBadHtml = uri;
                break;

        }
    }
    
    @Override
    public final void onMediaInfo(StreamInfo info)
    {
        // info goes to showTrackInfo unchanged, paired with the item given to the constructor.
        audio.showTrackInfo(item, info);
    }
}
