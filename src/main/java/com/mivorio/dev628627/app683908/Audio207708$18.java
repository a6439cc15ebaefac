package com.mivorio.dev628627.app683908;

final class Audio207708$18 implements Runnable
{
    final Audio207708 this$0;
    final AudioItem val$item;
    
    Audio207708$18(Audio207708 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
    
    /**
     * This is the path logged as "Error (AssetFileDescriptor)". It shows dialog 2 with only the
     * item's title and description, and every other field is empty.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cancelTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // showDialog(2) builds the dialog and fills its views from the fields above.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
