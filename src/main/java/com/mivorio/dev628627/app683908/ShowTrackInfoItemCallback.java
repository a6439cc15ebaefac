package com.mivorio.dev628627.app683908;

final class ShowTrackInfoItemCallback implements HtmlTrackInfoLoader.MetadataListener
{
	final Audio207692 audio;
	final AudioItem item;

	ShowTrackInfoItemCallback( Audio207692 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMediaInfo( TrackInfo2 metadata )
	{
		audio.showTrackInfo( item, metadata );
	}

	/**
	 * Only statuses -3 and -1 record the url in lastBadHtml; every other status is ignored.
	 */
	@Override
	public final void onError( String url, int status )
	{
		switch ( status )
		{
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
