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
	public final void onMediaInfo( StreamInfo metadata )
	{
		audio.showTrackInfo( item, metadata );
	}

	/**
	 * Only error codes ERROR_HTTP_STATUS and ERROR_INVALID_HTML record the uri in lastBadHtml;
	 * every other code is ignored.
	 */
	@Override
	public final void onError( String uri, int errorCode )
	{
		switch ( errorCode )
		{
		case HtmlTrackInfoLoader.ERROR_HTTP_STATUS:
		case HtmlTrackInfoLoader.ERROR_INVALID_HTML:
			audio.lastBadHtml = uri;
			break;
		default:
			break;
		}
	}
}
