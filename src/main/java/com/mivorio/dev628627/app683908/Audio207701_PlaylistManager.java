/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. A static field holds the last loaded, expanded or
 * client-set playlist, and every action shares it: expand and save work on whatever an earlier
 * load or setPlaylist left there. Each phase writes its status into shared preferences, so other
 * components can query it through the static helpers without binding to the service. Cancel
 * intents are caught in onStartCommand on the main thread, so they can flag the running job
 * instead of waiting behind it in the queue.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207701_PlaylistManager extends IntentService
{
	/**
	 * The playlist most recently loaded, expanded or set by a client.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader or saver for the current job; volatile because onStartCommand and onDestroy touch it
	 * from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Expander for the current expand job, reached from the main thread for cancellation.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read its name for their
	 * status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio207701_PlaylistManager()
	{
		// Names the worker thread that IntentService creates for onHandleIntent.
		super("Audio207701_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// If saving was underway, allow it to complete before stopping the service
		if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
		{
			this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		// Is the expansion on-going? If so, request its cancellation
		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService can deliver a null intent, for example after a restart; nothing is done
		// then.
		if(intent == null) return;

		String action = intent.getAction();

		if(Audio207701_PlaylistManager.ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The age limit defaults to one day when the extra is absent; 0 or less turns the
			// check off in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);

			// A null or empty name fails at once with ERROR_LOADING; a null name means the error
			// broadcast carries no filename extra.
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after the load returns and wins over any result, so a
			// playlist loaded just before a cancel is dropped and currentPlaylist keeps its old
			// value.
			if(this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
			{
				// Loading was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(loadedPlaylist != null)
			{
				if(loadedPlaylist != null)
				{
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast goes out, so a receiver
					// calling getPlaylist sees the new one.
					Audio207701_PlaylistManager.currentPlaylist = loadedPlaylist;
					loaded.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loaded);
				}
			}
			else
			{
				// Playlist was not loaded; the status tells why
				Intent notLoaded = new Intent();
				notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// For example, with a one-day limit and a file saved two days ago, loadPlaylist
				// set STALE and that name is sent.
				notLoaded.putExtra(EXTRA_STATUS, status.name());
				notLoaded.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(notLoaded);
			}
		}
		else if(Audio207701_PlaylistManager.ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
	
			// Expansion needs a master playlist already placed in the shared field by a load or
			// setPlaylist.
			Playlist masterPlaylist = Audio207701_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if(masterPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else
			{
				playlistId = masterPlaylist.id;
	
				// All four array ids are needed; a missing extra reads as 0, which is not a valid
				// resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0), trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, so with the flag set it reaches
				// savePlaylist and ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(destinationFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if(this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylist.id);
					return;
				}
				else if(masterPlaylist != null)
				{
					Resources appResources = getResources(); 
			        if(appResources != null)
			        {
						// Kept in a field so onStartCommand or onDestroy can cancel it while
						// expand runs.
						this.playlistExpander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
						if(this.playlistExpander != null)
						{
							String[] files = appResources.getStringArray(filesResId), titles = appResources.getStringArray(titlesResId), descrips = appResources.getStringArray(descriptionsResId), trackTypes = appResources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.playlistExpander;
							// The expanded playlist gets the master's annotation, info, creator
							// and image.
							expander.annotation = masterPlaylist.annotation;
							expander.info = masterPlaylist.info;
							expander.creator = masterPlaylist.creator;
							expander.image = masterPlaylist.image;
							expandedPlaylist = expander.expand(files, titles, descrips, trackTypes).build();
						}
					}
				}
	
				// Interruption does not necessarily result in a throw, so still need to check for cancellation
				if(this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(expandedPlaylist == null)
				{
					// Reached when resources were unavailable or build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					// Expanding completed successfully
					setStatus(PlaylistStatus.EXPANDED);
					if(expandedPlaylist != null)
					{
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						Audio207701_PlaylistManager.currentPlaylist = expandedPlaylist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(expanded);
					}
					// Saving runs only after the expanded broadcast and sets its own SAVING, SAVED
					// or ERROR_SAVING status.
					if(saveAfterExpanding) savePlaylist(expandedPlaylist, destinationFilename);
				}
			}
		}
		else if(Audio207701_PlaylistManager.ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// A null shared playlist or a missing or empty filename leads to ERROR_SAVING and an
			// error broadcast.
			savePlaylist(Audio207701_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(Audio207701_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so it can reach a job the
		// worker thread is still running.
		if(intent != null && Audio207701_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			// Ask any running load or expansion to stop
			this.cancelled = true;
			if(this.playlistStore != null) this.playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if(this.playlistExpander != null) this.playlistExpander.cancel();
			// The cancel intent is still handed to super and queued; onHandleIntent does nothing
			// with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Lets other components read the shared playlist without starting the service.
	 */
	static Playlist getPlaylist()
	{
		return Audio207701_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets a client supply the master playlist for a later expand or save.
	 */
	static
	void setPlaylist(Playlist newPlaylist)
	{
		Audio207701_PlaylistManager.currentPlaylist = newPlaylist;
	}

	
	/**
	 * Loads a serialised playlist from the given file.
	 * @param filename the file to load
	 * @param maxAgeMillisecs the maximum age in milliseconds; 0 or less disables the age check
	 * @return the loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		// A new store for each load, assigned to the field first so a cancel arriving during the
		// load can reach it.
		this.playlistStore = new Playlist.PlaylistFile();
		if(this.playlistStore != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the request rather
				// than from when reading ended.
				long currentTime = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if(!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
				{
					long age = currentTime - playlistStore.savedTimeMillis;
					// Example: a limit of 86,400,000 ms with a file saved 90,000,000 ms earlier
					// gives STALE; a negative age means the save time is ahead of the clock.
					if((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs))
					{
						// Too old, or saved in the future
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if(this.playlistStore.hasFailed())
				{
					// A cancelled store sets no status here; the status stays LOADING until
					// onHandleIntent sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;

		// Mirrors the status into private preferences so the static helpers can read it from any
		// context; commit writes synchronously.
		SharedPreferences sp = getSharedPreferences(Audio207701_PlaylistManager.SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = null;
		if(sp != null) spe = sp.edit();
		if(spe != null)
		{
			spe.putString(Audio207701_PlaylistManager.PREFS_STATUS_KEY, newStatus.name());
			spe.commit();
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(Audio207701_PlaylistManager.SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		// A stored name that matches no enum constant makes valueOf throw
		// IllegalArgumentException.
		if(sp != null && sp.contains(Audio207701_PlaylistManager.PREFS_STATUS_KEY)) status = PlaylistStatus.valueOf(sp.getString(Audio207701_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static
	boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// True while the status is LOADING or EXPANDING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static
	boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// True while the status is SAVING or EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static
	boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
	
			// Replaces any load store, so onDestroy and a cancel now see the saving store.
			this.playlistStore = new Playlist.PlaylistFile(playlist);
			if(this.playlistStore == null) return;
	
			try
			{
				this.playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saved);
				// Returning here leaves the error path below for bad arguments or an IOException
				// only.
				return;
			}
			catch(IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this.
		error.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(error);
	}

	public static final String SHARED_PREFS_FILENAME = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int arithmetic before widening to long.
	 */
	private static final long DEF_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public static final String ACTION_LOAD = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app683908.Audio207701.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a shorter prefix than the actions and broadcasts; senders and receivers must use
	 * these exact strings.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
