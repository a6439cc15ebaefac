/*
 * Fills the track info from TrackInfo metadata: artist, album and year. When the metadata is null,
 * these become empty strings. Title and description always come from the item. It then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev628627.app683908;

final class ShowTrackInfoMetadataCallback implements TrackInfoListener
{
	final Audio207692 audio;
	final AudioItem item;

	ShowTrackInfoMetadataCallback( Audio207692 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo metadata )
	{
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if ( metadata != null )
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
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Unlike the error runnable, this prepares the dialog after the fields and views are set.
		audio.prepareTrackInfoDialog();
		audio.showDialog( 2 );
		Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
	}
}
