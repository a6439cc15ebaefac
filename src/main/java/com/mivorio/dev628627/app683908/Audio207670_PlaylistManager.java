/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting Playlist in a static field that other code reads and replaces through
 * the static accessors. Each request records its progress as a PlaylistStatus, held in a volatile
 * field and also committed to a private SharedPreferences file, so isLoading, isSaving and
 * isExpanding can check it from any ContextWrapper without a reference to the service. Outcomes go
 * out as broadcasts carrying the filename, the playlist id or the status name. A cancel request is
 * seen first in onStartCommand on the main thread: it sets a flag and cancels the active loader or
 * expander, and each handler checks for that after its work returns.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207670_PlaylistManager extends IntentService {
     private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.action.LOAD";
     private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.action.EXPAND";
     private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.action.SAVE";
     private static final String ACTION_CANCEL = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.action.CANCEL";
     private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.broadcast.PLAYLIST_LOADED";
     private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
     private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
     private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.broadcast.PLAYLIST_SAVED";
     private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.broadcast.ERROR";
     private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME";
     private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS";
     private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID";
     private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID";
     private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
     private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID";
     private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
     private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID";
     private static final String EXTRA_STATUS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS";
     
     private static final String SHARED_PREFERENCES_FILE = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager";
     private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
     /**
      * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used when a load intent carries no max-age
      * extra.
      */
     private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	/**
	 * Static, so it outlives each service instance; load and expand replace it on success, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch this while
	 * onHandleIntent may be using it on the worker thread; savePlaylist also swaps in a new
	 * instance here.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the persisted value; broadcastError reads this field, so a handler must call
	 * setStatus before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this, so once a cancel arrives every later request handled by the same
	 * instance also reports as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand request can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
				// When the key is absent the result stays UNKNOWN; a stored name that matches no
				// constant makes valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist fromPlaylist) {
		currentPlaylist = fromPlaylist;
	}
	
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				// commit() writes synchronously, so once this returns, getStatus from any context
				// sees the new value.
				editor.commit();
			}
		}
    }

	public Audio207670_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audio207670_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns null unless the playlist loaded without error and is fresh enough. If the loader is
	 * cancelled, the status stays as the caller set it; a reported error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		try {
			if (loader != null) {
				// Taken before load(), so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Check age of playlist
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = now - loader.savedTimeMillis;
					// A maxAge of zero or less turns the check off; a negative age, meaning a
					// saved time in the future, counts as stale. Example: maxAge 86,400,000 and a
					// file saved 3,600,000 ms ago gives age 3,600,000, within range, so it is
					// FRESH.
					if (maxAgeMillisecs <= 0L || (playlistAgeMillisecs >= 0L && playlistAgeMillisecs <= maxAgeMillisecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING before the save starts keeps onDestroy from cancelling this loader
			// mid-save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException from save; each
		// ends as ERROR_SAVING with an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always attached; the filename and playlist id only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while a request may still be running on the worker thread,
			// so it sets the loader's state directly and cancels the expander in place.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that a save in progress is not cut short when
		// the service stops.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the intent has no max-age extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation outranks any result, including an expander cancelled by an
					// earlier request on this instance.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist; the status stays FRESH.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, the latter also when the loader
						// failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

        	} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					// A missing extra yields 0, which is not a valid resource id for
					// getStringArray.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					playlistId = playlist.id;
					// True only when the boolean extra is set and the filename is not the empty
					// string; a null filename passes this test and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(saveToFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before any resource is read, so an early cancel does no expansion
					// work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileUrls = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Copies the header fields so they survive expansion.
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.annotation = playlist.annotation;
								expander.info = playlist.info;
								expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion, so a cancel that arrives during expand() discards
					// the built result.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);									
						}						
						if (saveAfterExpanding) {
							// Status then moves from EXPANDED to SAVING, and ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveToFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists to expand, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If currentPlaylist is null, savePlaylist skips the save and reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
	}
}
