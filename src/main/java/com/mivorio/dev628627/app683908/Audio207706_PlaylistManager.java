/*
 * Runs playlist jobs on the worker thread of an IntentService, which handles queued intents one at
 * a time. LOAD reads a saved playlist file and checks its age. EXPAND builds a fuller playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. A finished playlist goes into a static field that other components read once a broadcast
 * announces it. Each step writes a status name into private SharedPreferences, which the static
 * query methods read back. CANCEL is caught in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after each long call.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207706_PlaylistManager extends IntentService {

	// Static (i.e. for this instance of the app) copy of current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread; volatile makes each write visible to the other thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value written by setStatus, and broadcastError reads it for its STATUS
	 * extra, so setStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio207706_PlaylistManager() {
		super("Audio207706_PlaylistManager");
	}

	/**
	 * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. If the loader
	 * reports cancelled, status is left unchanged; failed sets ERROR_LOADING. Example: with maxAgeMillis
	 * 86,400,000 (one day), a file saved 25 hours ago has an age of 90,000,000, so it is STALE. A
	 * negative age, meaning a saved time later than now, is stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// file's age.
				long timeNow  = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long fileAgeMillis = timeNow - playlistLoader.savedTimeMillis;
					
					// A maxAgeMillis of 0 is for if we want to bypass the check for staleness
					if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE); 
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Only setStatus writes this key, always
	 * with status.name(), so the value maps back through Enum.valueOf; a name matching no constant
	 * would make it throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = Enum.valueOf(PlaylistStatus.class, statusStr);
		} 
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast, which
	 * omits the filename when it is null. Otherwise status goes SAVING, then SAVED with a
	 * PLAYLIST_SAVED broadcast, or ERROR_SAVING if save throws. Replacing playlistLoader while
	 * status is SAVING is what lets onDestroy leave this write alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
							
			        // Notify any subscribers
			        Intent intent = new Intent();
			        intent.setAction("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously before returning, so a receiver that calls getStatus after any
	 * broadcast sent later on this thread sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error path routes through here; the ERROR broadcast always carries STATUS, while
	 * FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		 Intent intent = new Intent();
	        intent.setAction("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.broadcast.ERROR");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
	        if (filename != null) {
	        	intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
	        }
	        if (playlistId != null) {
	        	intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	        }
	        sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING) ;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller testing either
	 * method treats an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ;
	}
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is left to finish, while a pending or running load has its state set to
	 * CANCELLED, and a pending or running expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the loader if saving
		// Make sure any downloaders don't waste CPU
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null ) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null ) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
		        // Load (on same thread)
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
				// With no extra the limit is one day; a caller passing 0 skips the staleness check
				// in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default 1 day
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist  = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a CANCEL that arrived during the load
					// wins over any result. An expander left over from an earlier EXPAND on this
					// instance also counts if it was cancelled.
					if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast that we failed
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
						        // Notify any subscribers
						        Intent intent2 = new Intent();
						        intent2.setAction("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        intent2.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = playlist; // must be set before broadcast
						        intent2.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
						        sendBroadcast(intent2);
							}
						} else {
					        // Notify any subscribers
					        Intent intent2 = new Intent();
					        // Reached for NOT_FOUND, STALE and ERROR_LOADING, the last also for a
					        // loader that failed without throwing. The STATUS extra tells
					        // receivers which one.
					        intent2.setAction("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        intent2.addCategory(Intent.CATEGORY_DEFAULT);
					        intent2.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
					        intent2.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(intent2);
						}
					}
				} else {
					// A null or empty filename never reaches loadPlaylist; an empty string is
					// still included in the ERROR broadcast, a null one is left out.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
		        // Expand (on same thread)
				// Start with last playlist
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist playlist = null;
					String playlistId = playlistToExpand.id;
					// Each ID must name a string-array resource, since Resources.getStringArray
					// throws NotFoundException otherwise, including for the default 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
					// Needs the extra set to true and a filename other than empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Checked before the resources are read, so a CANCEL that is already set costs
					// no work.
					if (cancelled)
					{	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast that we failed
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander takes its id and title from the source, and the
							// four assignments below carry over creator, image, annotation and
							// info before expand and build produce the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								final String[] allFilesArray = res.getStringArray(filesResId);
								final String[] allTitlesArray = res.getStringArray(titlesResId);
								final String[] allDescriptionsArray = res.getStringArray(descriptionsResId);
								final String[] allTrackTypesArray = res.getStringArray(trackTypesResId);
								playlistExpander.creator = playlistToExpand.creator;
								playlistExpander.image = playlistToExpand.image;
								playlistExpander.annotation = playlistToExpand.annotation;
								playlistExpander.info = playlistToExpand.info;
								playlist = playlistExpander.expand(allFilesArray, allTitlesArray, allDescriptionsArray, allTrackTypesArray).build();
							}
						}
					}
					// Checked again after expansion, since a CANCEL may arrive while expand runs;
					// a cancelled result is dropped and not published.
					if ((cancelled) || ((playlistExpander != null) && playlistExpander.isCancelled())) { // cancelled might be true but we can handle it a bit better than just an error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast that we failed
						broadcastError(null, playlistId);
					} else if (playlist != null ) {
						// When saving follows, status moves on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED may only briefly be stored.
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
					        // Notify any subscribers
					        Intent intent2 = new Intent();
					        intent2.setAction("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        intent2.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist; // must be set before broadcast
					        intent2.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        sendBroadcast(intent2);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when getResources returned null or the builder produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast that we failed
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast that we failed
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save (on same thread)
				final String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist gives ERROR_SAVING inside savePlaylist, which also sets
				// SAVING again itself.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, possibly while the worker is inside load or expand, so it only
		// sets flags and states that the worker checks later. The CANCEL intent still goes on to
		// super.onStartCommand, and onHandleIntent ignores it.
		if ((intent != null) && ("com.mivorio.dev628627.app683908.Audio207706.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			// Make sure any downloaders don't waste CPU
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
