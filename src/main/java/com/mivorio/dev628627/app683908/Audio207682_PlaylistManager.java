package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This is a manager to handle the loading/expanding/saving of a playlist.
 * Since disk I/O may be slow, and blocks, all of those requests are sent
 * to an IntentService that processes the requests in a background thread
 * so as not to block the main UI thread.
 * 
 * The static methods are called to get state information on the playlist
 * manager, and to get or set the current playlist.
 * 
 * Note: code in this class should always use status and setStatus to
 * get/set the current state of the manager so that this state can
 * be actually be queried by the static getStatus() method.  
 */

public class Audio207682_PlaylistManager extends IntentService {
	// Reference to the current playlist. This is set after a playlist has
	// been successfully loaded or expanded, or through setCurrentPlaylist().
	private static Playlist currentPlaylist;
	
	// The current status of this manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current task if the manager is loading or saving a playlist. This is
	// used to cancel the operation.
	private volatile Playlist.PlaylistFile loader;

	// The current task if the manager is expanding a playlist. This is only set
	// during the expand operation and is used to cancel that operation
	private volatile Playlist.PlaylistExpander expander;

	// If true then no more playlist operations should be executed; cancelled
	// is set to true by the manager in onStartCommand().
	private volatile boolean cancelled;
	
	public Audio207682_PlaylistManager() {
		super("Audio207682_PlaylistManager");
	}

	private void setStatus(PlaylistStatus status) {
		 this.status = status;
		 
		 // Status is persisted with commit(), which writes synchronously, so the static
		 // getStatus() can read it from any component. The instance field alone cannot be reached
		 // from static code.
		 SharedPreferences sp = getSharedPreferences("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager", Context.MODE_PRIVATE);
		 if (sp != null) {
			 SharedPreferences.Editor spEditor = sp.edit();
			 if (spEditor != null) {
				 spEditor.putString("STATUS", status.name());
				 spEditor.commit();
			 }
		 }
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra carries whatever status was set last, so every caller sets the error
		// status before calling this.
		bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(bcIntent);
	}

	// Returns the current playlist.  This value is set after a playlist
	// is loaded or expanded.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns the current status of the playlist manager, as stored in the
	// shared preferences.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;		
	}

	// Returns true if this playlist manager status indicates expanding the current playlist.
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	// Returns true if this playlist manager status indicates loading or expanding the current playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context); 
		return ((s == PlaylistStatus.LOADING)
			|| (s == PlaylistStatus.EXPANDING));
	}

	// Returns true if this playlist manager status indicates saving or expanding the current playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context); 
		return ((s == PlaylistStatus.SAVING)
			|| (s == PlaylistStatus.EXPANDING));
	}

	// Sets the static reference to the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves the playlist to the given file and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
	
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) return;
	
			try {
				// Do the file I/O to save the file; this may take awhile.
				loader.save(this, filename);				
				// SAVED is set only when save() returns without throwing. The early return below
				// skips the error path.
				setStatus(PlaylistStatus.SAVED);
				
				// Notify all applicable listeners that the playlist has been saved. 
				Intent bcIntent = new Intent();
				bcIntent.setAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcIntent);
				return;
				
			} catch (IOException e) { 
				e.printStackTrace();
			}
		} 
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	// Load the playlist from disk.  The max age is the maximum number
	// of milli-seconds old the playlist can be before it is considered
	// stale and not returned.
	private Playlist loadPlaylist(String filename, long maxAgeInMS) {
		Playlist pl = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) return pl;

		try {
			// Age is measured from before the load starts. With a max age of 86400000 (one day), a
			// file stamped 90000000 ms before now is STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);				
			// If the loader was cancelled, no status is set here and the status stays LOADING;
			// if it failed, ERROR_LOADING is set. Null is returned.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.savedTimeMillis;
				// A max age of zero or less turns the age check off. With the check on, a
				// timestamp in the future (negative age) is treated as stale.
				if ((maxAgeInMS <=0) || ((age >= 0) && (age <= maxAgeInMS))) {
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else
					setStatus(PlaylistStatus.STALE);
			} else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException fileException) {
			// This catch must come before IOException, because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// For the loader and expander, if there is an operation is in progress
		// the destruction of the PlaylistManager is then taken a cancellation.
		if ((status != PlaylistStatus.SAVING)
		 && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	// This method is used to cancel a load or expand operation.  This is set
	// on the Intent passed to the class.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
		// take effect while the worker is busy with an earlier request.
		if (intent != null) {
			if ("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// Once set, cancelled stays true for the life of this service instance, so later
				// loads and expands report as cancelled.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			} 
		} 
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default max age is 86400000 ms (24 hours).
				final long maxAgeInMSFromArgs = intent.getLongExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist.
					Playlist p = loadPlaylist(filename, maxAgeInMSFromArgs);
				
					// Cancellation is checked before the result. A playlist loaded despite a
					// cancel is discarded, and currentPlaylist is left unchanged.
					if (cancelled  
					 || (loader != null) && loader.isCancelled()
					 || (expander != null) && expander.isCancelled()) {
						// We got cancelled while loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Notify that the playlist is loaded; otherwise, broadcast not loaded.
						if (p != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist() see the new playlist. The status stays FRESH,
							// as set by loadPlaylist.
							currentPlaylist = p;
							bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bcIntent);
						} 
					} else {
						// The playlist was either unable to be loaded, or the playlist is stale (based on its timestamp).
						Intent bcIntent = new Intent();
						bcIntent.setAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, the latter also if the
						// loader failed.
						bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
						bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcIntent);
					} 
				}
			} else if ("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.EXPAND".equals(action)) {
				// Set the status to expanding because this could take awhile.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				// The static reference is copied once, so this expansion uses one playlist even if
				// setCurrentPlaylist() is called meanwhile.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistID = basePlaylist.id;

					Resources res = getResources();
					// Missing resource id extras default to 0. getStringArray() throws
					// Resources.NotFoundException for an id with no resource.
					int filesResID = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so a save can be requested with no
					// filename. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
						? intent.getBooleanExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
						: false;

					if (cancelled) {
						p = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist == null) {
						p = null;
					} else if (res == null) {
						p = null;
					} else {
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander == null) {
							p = null;
						} else {
							String[] trackFiles = res.getStringArray(filesResID);
							String[] trackTitles = res.getStringArray(titlesResID);
							String[] trackDescriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							expander.annotation = basePlaylist.annotation;
							expander.image = basePlaylist.image;
							expander.creator = basePlaylist.creator;
							expander.info = basePlaylist.info;
							p = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
					
					// A cancel overrides a successful expansion. The result is dropped and
					// currentPlaylist keeps the base playlist.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						// We got cancelled, so any expanded playlist is discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
					} else if (p != null) {
						// Notify that the playlist is expanded; otherwise, broadcast the error.
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							Intent bcIntent = new Intent();
							bcIntent.setAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							bcIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(bcIntent);
						}
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast. The status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING );
						broadcastError(null, basePlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			} 
		}
	}

}
