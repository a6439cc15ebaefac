/*
 * Shows the track-info dialog on the error path. It uses only the item's title and description and
 * leaves artist, album, year and shoutcast blank. It then logs an analytics event marking this
 * path. Dialog 3 is removed first, and all fields are assigned before updateTrackInfoViews and
 * showDialog(2).
 */
package com.mivorio.dev628627.app683908;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Audio207692 audio;
	final AudioItem item;

	ShowTrackInfoErrorRunnable( Audio207692 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
		Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
