package com.mivorio.dev628627.app683908;

/**
 * Only error codes -1 and -3 record their message in lastBadHtml, and other codes are ignored. On
 * success, track info is shown for the item captured at construction.
 */
final class Audio207708$16 implements HtmlTrackInfoLoader.MetadataListener
{
    final Audio207708 this$0;
    final AudioItem val$item;
    
    Audio207708$16(Audio207708 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
    
    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
            case -1: 
            case -3: 
                this$0.lastBadHtml = message;
                break;

        }
    }
    
    @Override
    public final void onMediaInfo(TrackInfo2 info)
    {
        this$0.showTrackInfo(val$item, info);
    }
}
