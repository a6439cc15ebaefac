/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a new playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences under "STATUS", so static helpers such as readStatus and isExpanding
 * can query progress from other components. Results go out as broadcasts: loaded, not loaded,
 * expanded, saved, or error with the status attached. The static currentPlaylist is shared between
 * requests, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND stored. CANCEL is handled
 * in onStartCommand on the main thread by setting a flag and marking the running file or expander
 * cancelled, and onHandleIntent checks this after each long step.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207690_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a successful LOAD
	 * or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread. The job in progress is kept here so a cancel can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set only by CANCEL and never cleared here, so once it is set every later check in this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh. A maxAgeMillis of zero or less
	 * turns off the age check. For example, a file saved 2 hours ago gives an age of 7200000,
	 * which is within the default of 86400000, so the status is FRESH. A saved time in the future
	 * gives a negative age and the status STALE.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		// The field is assigned before loading so a CANCEL arriving mid-load can mark this file
		// cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if ( playlistFile == null )
		{
			return playlist;
		}
		try
		{
			// Taken before the load so the time spent reading does not count toward the playlist's
			// age.
			final long now = System.currentTimeMillis();
			playlistFile.load( this, filename );
			// If the file ends cancelled, no status is set here and it stays LOADING; a failure sets
			// ERROR_LOADING. The caller checks for cancellation next.
			if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() )
			{
				final long age = now - playlistFile.savedTimeMillis;
				if ( maxAgeMillis <= 0 || ( age >= 0 && age <= maxAgeMillis ) )
				{
					playlist = playlistFile.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
				}
				else
				{
					/* Leave current playlist intact but broadcast that it's stale */
					setStatus( PlaylistStatus.STALE );
				}
			}
			else if ( playlistFile.hasFailed() )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		catch ( FileNotFoundException e )
		{
			/* No file will be found in this case if no saved playlist exists */
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running. A stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		final SharedPreferences sp = context.getSharedPreferences( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager", MODE_PRIVATE );
		if ( sp != null && sp.contains( "STATUS" ) )
		{
			/* The expected status has been found so get the status */
			return PlaylistStatus.valueOf( sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		/* There is no saved status */
		return PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;
	}
	
	public Audio207690_PlaylistManager()
	{
		super( "Audio207690_PlaylistManager" );
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status moves from SAVING to SAVED and PLAYLIST_SAVED is sent, or to
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist( Playlist p, String filename )
	{
		if ( p == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		
		// Stored in the field so onStartCommand can mark the save cancelled.
		playlistFile = new Playlist.PlaylistFile( p );
		if ( playlistFile == null )
		{
			return;
		}
		try
		{
			playlistFile.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			final Intent intent = new Intent();
			intent.setAction( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename );
			sendBroadcast( intent );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns. broadcastError reads the field set here, so callers must set the status
	 * before broadcasting.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		final SharedPreferences sp = getSharedPreferences( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager", MODE_PRIVATE );
		if ( sp != null )
		{
			final SharedPreferences.Editor pref = sp.edit();
			if ( pref != null )
			{
				pref.putString( "STATUS", status.name() );
				pref.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, so the status must already be set to the
	 * failure being reported.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
		{
			intent.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			intent.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( intent );
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A load in progress is marked cancelled unless the service is saving; a save is left to
		// finish. A running or pending expansion is always cancelled.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( playlistFile != null )
			{
				if ( playlistFile.isPending() || playlistFile.isRunning() )
				{
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if ( expander != null )
		{
			if ( expander.isRunning() || expander.isPending() )
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		Playlist playlist = null;
		
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.LOAD".equals( action ) )
			{
				// Set before the filename check so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME" );
				// defaults to one day
				final long maxAgeMillis	= intent.getLongExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					// The result is discarded as cancelled if CANCEL arrived or the file was
					// cancelled during the load.
					playlist = loadPlaylist( filename, maxAgeMillis );
					/* We might have been cancelled in loadPlaylist */
					if ( cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						// A null playlist sends NOT_LOADED with the status, which may be STALE,
						// NOT_FOUND or ERROR_LOADING.
						if ( playlist != null )
						{
							if ( playlist != null )
							{
								final Intent intent1 = new Intent();
								intent1.setAction( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								intent1.addCategory( Intent.CATEGORY_DEFAULT );
								// The shared current playlist changes only when the load succeeded
								// and was not cancelled.
								setCurrentPlaylist( playlist );
								intent1.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename );
								sendBroadcast( intent1 );
							}
						}
						else
						{
							final Intent intent1 = new Intent();
							intent1.setAction( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							intent1.addCategory( Intent.CATEGORY_DEFAULT );
							// Carries whatever status loadPlaylist left, which tells the receiver
							// why nothing was loaded.
							intent1.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name() );
							intent1.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( intent1 );
						}
					}
				}
			}
			else if ( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				/* Expand the current playlist, if there is one */
				final Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if ( currentPlaylist != null )
				{
					playlistId = currentPlaylist.id;
					// The caller must supply all four array resource IDs; the default of 0 names
					// no resource.
					final int filesResId = intent.getIntExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME" );
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving may be requested; savePlaylist
					// then reports ERROR_SAVING.
					if ( !"".equals( filename ) )
					{
						saveAfterExpanding = intent.getBooleanExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					}
					
					/* We might have been cancelled */
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					}
					else if ( currentPlaylist != null )
					{
						final Resources resources = getResources();
						if ( resources != null )
						{
							// Stored in the field so CANCEL can stop the expansion. The new
							// playlist keeps the current one's id, title, creator, annotation,
							// info and image.
							expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
							if ( expander != null )
							{
								final String[] files = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descriptionsResId );
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = currentPlaylist.creator;
								expander.annotation = currentPlaylist.annotation;
								expander.info = currentPlaylist.info;
								expander.image = currentPlaylist.image;
								playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					/* We might have been cancelled in expand */
					if ( cancelled || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( playlist != null )
						{
							final Intent intent1 = new Intent();
							intent1.setAction( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							intent1.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( playlist );
							intent1.putExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							sendBroadcast( intent1 );
						}
						// The save runs after the EXPANDED broadcast, so listeners hear about the
						// expansion before any saved or error broadcast.
						if ( saveAfterExpanding )
						{
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if ( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.SAVE".equals( action ) )
			{
				// Saves whatever playlist is current when this intent is handled, possibly an
				// expansion that finished earlier in the queue.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.CANCEL".equals( action ) )
			{
				/* Cancelling is handled in onStartCommand */
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is still busy with an earlier intent. The intent is still passed to super, reaches
	 * onHandleIntent, and does nothing there. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.CANCEL".equals( action ) )
			{
				/* Checked by onHandleIntent */
				cancelled = true;
				//Cancel playlist load and/or save
				if ( playlistFile != null )
				{
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				//Cancel playlist expansion
				if ( expander != null )
				{
					expander.cancel();
				}
				//Stop the service
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
