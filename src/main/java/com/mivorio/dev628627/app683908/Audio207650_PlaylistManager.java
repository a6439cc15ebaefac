/*
 * Loads, expands and saves a playlist on an IntentService worker thread, picking the job from the
 * intent action. Results go into a static cached playlist that other code reads through
 * getPlaylist, and each outcome is announced by broadcast. Every step's status is kept both in a
 * volatile field and in private SharedPreferences, so getStatus can report it without a reference
 * to the service. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * service and stops the current loader or expander. EXPAND and SAVE work on whatever playlist is
 * cached, so they rely on an earlier LOAD or setPlaylist.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207650_PlaylistManager extends IntentService {
	/**
	 * Mirrors the stored status; broadcastError reads this field, so setStatus must run before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread. Once set, cancelled stays true for this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String SHARED_PREFS_TAG = "com.mivorio.dev628627.app683908.Audio207650.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Last loaded or expanded playlist, shared across the process; SAVE and EXPAND read it.
	 */
	private static Playlist cachedPlaylist;
	
	static Playlist getPlaylist() {
		return cachedPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN until some status has been committed; a stored string must be an exact
	 * PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(KEY_STATUS)) {
				final String status = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				r = PlaylistStatus.valueOf(status);
			}
		}
		
		return r;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		
		return ((currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);

		return ((currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);

		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	public Audio207650_PlaylistManager() {
		super("Audio207650_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns a playlist only when the file loads and is fresh. A cancelled loader returns null
	 * and leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist result = null;
		fileHandler = new Playlist.PlaylistFile();
		if (fileHandler != null) {
			try {
				// Time is taken before loading, so the time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				fileHandler.load(this, fileName);
				if ((fileHandler.isCancelled())
					|| (fileHandler.hasFailed())) {
					if (fileHandler.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Neither cancelled nor failed: check the age of the file
					long diff = now - fileHandler.savedTimeMillis;
					if ((maxAgeMilliseconds > 0)
						&& ((diff < 0)
							|| ((diff > 0)
								&& (diff > maxAgeMilliseconds)))) {
						// Saved longer ago than max. age (or in the future) => stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Finally it's OK
						result = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or an empty or null name is reported as ERROR_SAVING without touching
		// any file.
		if ((playlist == null)
			|| (fileName == null)
			|| ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistFile(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newState) {
		status = newState;

		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(KEY_STATUS, newState.name());
				// commit writes synchronously, so the new status can be read through getStatus
				// before the broadcast that follows.
				e.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// A running save is allowed to finish; a pending or running load and any active expansion
		// are cancelled.
		if ((status != PlaylistStatus.SAVING)
			&& (fileHandler != null)
			&& ((fileHandler.isRunning())
				|| (fileHandler.isPending()))) {
			fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null)
			&& ((expander.isRunning())
				|| (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is absent.
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ((fileName == null)
					|| ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					
				} else {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation is checked after loading and wins over any result, including a
					// playlist that loaded fine.
					if ((cancelled)
						|| ((fileHandler != null)
							&& (fileHandler.isCancelled()))
						|| ((expander != null)
							&& (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
	
					} else if (loadedPlaylist == null) {
						final Intent failIntent = new Intent();
						failIntent.setAction("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						failIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader was cancelled.
						failIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
						failIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(failIntent);
						
					} else {
						if (loadedPlaylist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before the broadcast so receivers can fetch the
							// playlist through getPlaylist.
							setPlaylist(loadedPlaylist);
							successIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(successIntent);
						}
					}
					
				}
				
			} else if ("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				
				// Expansion starts from the cached playlist; with none cached the job ends as
				// ERROR_EXPANDING and neither id is sent.
				Playlist expandPlaylist = cachedPlaylist;
				if (expandPlaylist != null) {
					String originalPlaylistId = expandPlaylist.id;
					// Missing extras default to 0, and each id is passed straight to
					// getStringArray, so all four arrays must be supplied.
					int filesSourceId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesSourceId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsSourceId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesSourceId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
					// Only an empty name is excluded here; a null name still reaches savePlaylist,
					// which reports ERROR_SAVING.
					boolean doSave = (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
	
					} else if (expandPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesSourceId);
								String[] titles = res.getStringArray(titlesSourceId);
								String[] desc = res.getStringArray(descriptionsSourceId);
								String[] tt = res.getStringArray(trackTypesSourceId);
								// The expanded playlist keeps the cached playlist's id, title and
								// metadata; only its tracks come from the four arrays.
								expander.annotation = expandPlaylist.annotation;
								expander.image = expandPlaylist.image;
								expander.creator = expandPlaylist.creator;
								expander.info = expandPlaylist.info;
								expandedPlaylist = expander.expand(files, titles, desc, tt)
										.build();
							}
						}
					}
					
					// A cancel that arrives during expansion takes precedence over a built
					// playlist.
					if ((cancelled)
						|| ((expander != null)
							&& (expander.isCancelled()))) {
						// Expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist == null) {
						// Expansion has not been cancelled, expandedPlaylist is null, must be an error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
	
					} else {
						// No errors, expandedPlaylist is not null
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent successIntent = new Intent();
							successIntent.setAction("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the cache before the broadcast, and
							// SAVE_AFTER_EXPANDING then writes that same object.
							setPlaylist(expandedPlaylist);
							successIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(successIntent);
						}
						if (doSave) {
							// Status moves on from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING, so isSavingOrExpanding stays true until the save ends.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
						
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
				// Saves the cached playlist; with nothing cached this ends as ERROR_SAVING.
				savePlaylist(cachedPlaylist, fileName);
				
			} else if ("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect even while a job is running on the worker thread. The intent is still passed on
		// and queued, and onHandleIntent does nothing with it.
		if ((intent != null)
			&& ("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (fileHandler != null) {
				fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
