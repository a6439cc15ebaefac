/*
 * Runs playlist load, expand and save requests, each started by an Intent action, one at a time on
 * the IntentService worker thread, and reports each outcome as a broadcast. The status of the
 * latest step is kept in a field and also written to a private SharedPreferences file, so the
 * static query methods can read it from any context without a reference to the service. A loaded
 * or expanded playlist is held in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come before either of them. Cancel requests are caught on the main
 * thread in onStartCommand, which sets a flag and marks any active loader or expander as
 * cancelled; the worker checks those marks after each step.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app683908.Playlist.PlaylistExpander;
import com.mivorio.dev628627.app683908.Playlist.PlaylistFile;
import com.mivorio.dev628627.app683908.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207708_PlaylistManager extends IntentService {
	private static final String PREFS_FILE_PLAYLISTMANAGER = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * In-memory copy of the last status set; broadcasts read it for EXTRA_STATUS. It is volatile
	 * because the worker writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker; volatile makes the write
	 * visible across threads.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile fileLoader;
	private volatile PlaylistExpander expander;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; load and expand write it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Maps the stored enum name back to a constant, or gives UNKNOWN when no status has been
	 * written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading too, so callers see a busy state for the whole load-then-expand
	 * sequence.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving because an expand ends in a save when EXTRA_SAVE_AFTER_EXPANDING
	 * is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio207708_PlaylistManager() {
		super("Audio207708_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still inside onHandleIntent. The cancel intent is still passed to super
	 * and queued, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled, but while status is SAVING the file loader is
		// left to finish writing. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && fileLoader != null ) {
			if (fileLoader.isPending() || fileLoader.isRunning()) {
				fileLoader.state = LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {
						playlist = loadPlaylist(filename, maxAgeMillisecs);

						// Cancellation is checked before the result, so a playlist built after a
						// cancel is never published; the error broadcast carries
						// CANCELLED_LOADING.
						if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if (playlist != null) {
						    if (playlist != null) {
						    	Intent broadcastIntent = new Intent();
						    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
						    	
						    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
						    }
						}
						else {
					    	// No cancel and no playlist: loadPlaylist has already set the reason,
					    	// such as STALE, NOT_FOUND or ERROR_LOADING, and it goes out in
					    	// EXTRA_STATUS.
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}

				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever load left in currentPlaylist; with none present the error
				// broadcast carries neither a filename nor an id.
				Playlist unexpanded = currentPlaylist;
				String unexpandedId = null;
				if (unexpanded != null) {
					unexpandedId = unexpanded.id;

					// A missing extra gives 0, so each of the four extras must name a string-array
					// resource for getStringArray below to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because !"".equals(null) is true;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					}
					else if (unexpanded != null) {
			    		Resources res = getResources();
			    		if (res != null) {
			    			// Kept in a field so onStartCommand and onDestroy can cancel it
			    			// mid-expand; the metadata fields below are copied from the unexpanded
			    			// playlist onto the result.
			    			expander = new PlaylistExpander(unexpanded.id, unexpanded.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.creator = unexpanded.creator;
								expander.info = unexpanded.info;
								expander.annotation = unexpanded.annotation;
								expander.image = unexpanded.image;

								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
			    		}
					}

					// Checked again because a cancel can arrive while expand runs.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

					    if (playlist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
					    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
					    }

						// Runs after currentPlaylist is replaced, and setStatus moves on to SAVING
						// and then SAVED or ERROR_SAVING, so the save outcome becomes the final
						// status.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here; cancelled before this was caught in onStartCommand()
			}
		}
	}

	/**
	 * Shared by ACTION_SAVE and expand-with-save; every failure path sets ERROR_SAVING before
	 * broadcasting.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field so onDestroy can see it; onDestroy leaves it running while status is
		// SAVING.
		fileLoader = new PlaylistFile(playlist);
		if (fileLoader == null) {
			return;
		}

		try {
			fileLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * EXTRA_STATUS comes from the field, so setStatus must run before this for the broadcast to
	 * carry the failure; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is set first, then commit writes synchronously, so the stored status is already
	 * updated before the broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}

	}

	/**
	 * Returns a playlist only when the saved copy is fresh. Example: with maxAge 86,400,000 and a
	 * copy saved 90,000,000 ms ago, age exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		fileLoader = new PlaylistFile();
		if (fileLoader == null) {
			return playlist;
		}

		try {
			// Taken before load, so the age is measured from when the request started.
			final long now = System.currentTimeMillis();

			fileLoader.load(this, filename);

			// On cancel no status is set here and LOADING stays; onHandleIntent then sets
			// CANCELLED_LOADING.
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				final long age = now - fileLoader.savedTimeMillis;
				// maxAge of zero or less turns off the age check; a negative age, with the save
				// time later than now, counts as STALE.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					
					playlist = fileLoader.getPlaylist(this);

					this.setStatus(PlaylistStatus.FRESH);
				}
				else {
					this.setStatus(PlaylistStatus.STALE);
				}
			}
			else if (fileLoader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
}
