/*
 * Runs playlist work on a background IntentService queue: LOAD reads a saved playlist file and
 * rejects it when it is older than a maximum age, EXPAND builds a larger playlist from four
 * string-array resources around the current one, and SAVE writes the current playlist to a file.
 * Results are published three ways: the static currentPlaylist, a status persisted in private
 * SharedPreferences that other components poll through the static helpers, and broadcasts for each
 * outcome. CANCEL is handled on the main thread in onStartCommand, which flags the worker through
 * volatile fields that onHandleIntent checks after each long step.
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

public class Audio207692_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers of the static accessors; the handlers below replace
	 * it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

    /**
     * Mirror of the persisted status; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never reset in this instance, so every later LOAD or EXPAND this
     * instance handles also reports cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Most recent file loader or saver, kept here so a cancel from the main thread can reach the
     * object the worker is using.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio207692_PlaylistManager() {
        super("Audio207692_PlaylistManager");
    }

    @Override
    public void onCreate() {
         super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop work still in progress, unless a save is under way
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent!=null) {
    		String action = intent.getAction();
    		// This branch runs on the main thread while onHandleIntent may still be busy on the
    		// worker, so it writes volatile fields instead of waiting its turn in the queue.
    		if ("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelRequested = true;
    			if (loader!=null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    			}
    			if (expander!=null) {
                    expander.cancel();
    			}
    			// Stop the service
    			stopSelf();
    		}
    	}
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable. If the loader
	 * cancels without throwing, the status is left unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader!=null) {
			try {
				// Time is read before the load, so load duration does not count toward the age.
				// With the default limit of 86,400,000 ms, a file saved 25 hours earlier has age
				// 90,000,000 and is STALE; a save time later than now gives a negative age and is
				// also STALE; a maxAgeMillis of 0 or less accepts any age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		    		long age = now - loader.savedTimeMillis;
		    		if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
		    			// Load playlist
		    			result = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    		}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
    			// A missing file gives NOT_FOUND and other read errors give ERROR_LOADING; either
    			// way null is returned.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    static PlaylistStatus getSavedStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes, so the status is visible outside
		// this service; valueOf throws IllegalArgumentException if the stored text is not a
		// constant name.
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return getSavedStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getSavedStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getSavedStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name, or a failed write, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader==null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		// Broadcast playlist saved event
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
	    		broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
	    		sendBroadcast(broadcastIntent);
				return; // Success!
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the shared preference; commit writes synchronously, so a status check
	 * made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs==null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor==null) return;
		editor.putString("STATUS", value.name());
		editor.commit();
	}
	
	/**
	 * Reports the current status field, so callers set the failing status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
		broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null) broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.action.LOAD".equals(action)) {
			// Published before any work, so isLoadingOrExpanding returns true for the whole load.
			setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
    		long maxAgeMillis = intent.getLongExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // Cache playlist files for 24 hours	    		    		
    		if (filename==null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		} else {
    			// Load playlist
    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    			// Process results
    			if (cancelRequested || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
    				// Cancellation wins over success: a playlist loaded before CANCEL arrived is
    				// dropped and CANCELLED_LOADING is reported.
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else if (playlist!=null) {
    				if (playlist!=null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.broadcast.PLAYLIST_LOADED");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Set before sending, so receivers of PLAYLIST_LOADED find the new
    					// playlist through getCurrentPlaylist.
    					currentPlaylist = playlist;
    					broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
    					sendBroadcast(broadcastIntent);
    				}
    			} else {
    				// Failed
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries NOT_FOUND, STALE or ERROR_LOADING, as left by
					// loadPlaylist.
					broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
    				broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(broadcastIntent);
    			}
    		}
		} else if ("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static field, so the id reported in every outcome belongs to the
			// playlist actually being expanded.
			Playlist current = currentPlaylist;
			if (current!=null) {
        		String currentId = current.id;
	    		// All four resource-id extras are needed; a missing one stays 0, which is not a
	    		// valid resource id for getStringArray.
	    		int fileListResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", 0);
	    		int titleListResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", 0);
	    		int descriptionListResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    		int trackTypeListResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    		String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
	    		// An empty filename turns saving off, while a null one leaves it on and
	    		// savePlaylist then reports ERROR_SAVING.
	    		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		Playlist expandedPlaylist = null;
	    		// Checked before reading resources, so a CANCEL that arrived while this intent
	    		// waited in the queue skips the expansion.
	    		if (cancelRequested) {
	    			// Abandon.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current!=null) {
	    			Resources resources = getResources();
	    			if (resources!=null) {
	    				expander = new Playlist.PlaylistExpander(current.id, current.title);
	    				if (expander!=null) {
			    			String[] files = resources.getStringArray(fileListResId);
			    			String[] titles = resources.getStringArray(titleListResId);
			    			String[] descriptions = resources.getStringArray(descriptionListResId);
			    			String[] trackTypes = resources.getStringArray(trackTypeListResId);
			    			// Copies the current playlist's metadata so the expanded playlist
			    			// keeps it.
			    			expander.creator = current.creator;
			    			expander.info = current.info;
	                        expander.image = current.image;
	                        expander.annotation = current.annotation;
			    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    				}
	    			}
				}
				// Process results
				if (cancelRequested || (expander!=null && expander.isCancelled())) {
					// Cancelled 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
				} else if (expandedPlaylist==null) {
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				} else {
					// The expanded playlist becomes the current one
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in LOAD, so receivers see the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// The save runs after EXPANDED is broadcast and moves the status on to SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else {
				// No Playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.action.SAVE".equals(action)) {
    		// Saves whatever currentPlaylist holds; when there is none, savePlaylist reports
    		// ERROR_SAVING.
    		setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
    		savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.action.CANCEL".equals(action)) {
			// All this is handled in onStartCommand.
		}
	}
}
