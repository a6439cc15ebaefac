/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a broadcast carrying the filename, the playlist ID or a status name. A
 * successful load or expand becomes the static current playlist, which a later EXPAND or SAVE
 * reads, so those need a prior load, expand or setCurrentPlaylist call in the same process. Every
 * phase change goes through setStatus, which keeps the status field and a SharedPreferences entry
 * in step so the static helpers can query progress from any context. A CANCEL intent is acted on
 * in onStartCommand on the main thread, which sets a flag and cancels the live loader or expander
 * while the worker finishes its current step.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app683908.Playlist.PlaylistExpander;
import com.mivorio.dev628627.app683908.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207704_PlaylistManager extends IntentService {

	/***\
	 * Intent actions:
	\***/

	/**	LOAD
	 * 	Intent  extras:
	 *			FILENAME: playlist to load
	 *			MAX_AGE_MILLISECS: maximum age of playlist to use (default: 24 hours)
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.action.LOAD";
	
	/**	EXPAND
	 *	Intent  extras:
	 *			FILES_RES_ID: resource ID of String[] containing track filenames
	 *			TITLES_RES_ID: resource ID of String[] containing track titles
	 * 			DESCRIPTIONS_RES_ID: resource ID of String[] containing track descriptions
	 *			TRACK_TYPES_RES_ID: resource ID of String[] containing track types
	 *			FILENAME: if not empty and SAVE_AFTER_EXPANDING is true, expanded playlist is saved under this filename
	 *			SAVE_AFTER_EXPANDING: if true AND FILENAME is not empty, playlist is automatically saved after being
	 * 						   expanded.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.action.EXPAND";

	/**	SAVE
	 *	Intent extras:
	 *			FILENAME: filename to save current playlist
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.action.SAVE";
	
	/**	CANCEL
	 * 	Cancels any current loading, saving or expanding and stops the service.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.action.CANCEL";
	
	// Extras /////////////////////////
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME";
	
	/**
	 * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts, taken from the status
	 * field at the moment of sending.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS";
	
	/**
	 * Read as a long; 0 or below turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Set on EXPANDED broadcasts and, when known, on ERROR broadcasts raised while expanding.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID";
	
	
	// Broadcasts /////////////////////
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when a load ends without cancellation but yields no playlist; EXTRA_STATUS gives the
	 * reason, for example STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Shared by failed and cancelled work of all three actions; receivers tell the cases apart by
	 * EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.ERROR";
	
	//////////
	
	
	private static final String PREFS = "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager";
	/**
	 * The stored value is the enum constant name, read back with PlaylistStatus.valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	// Instance variables /////////////
	
	private volatile PlaylistStatus status;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread; savePlaylist replaces it with the saving
	 * PlaylistFile, so a cancel reaches whichever file operation ran last.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance and is what the accessors below read and write;
	 * only successful loads and expands assign it inside the service.
	 */
	private static  Playlist currentPlaylist;
	
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand; a new service instance starts with it
	 * false.
	 */
	private volatile boolean cancelled;
	
	
	// Static accessors ///////////////

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; it reads what setStatus last committed,
	 * so it also answers while the service is not running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if(null != prefs && prefs.contains(KEY_STATUS)){
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status =  readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status =  readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status =  readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	// Methods ////////////////////////
	
	public Audio207704_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio207704_PlaylistManager");
		
		// Only in memory; the stored status keeps its previous value until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the PlaylistFile doing the write, so it is left alone; the
		// expander is cancelled in any phase.
		if(status != PlaylistStatus.SAVING){ //don't cancel the saving of an expanded list
			if(null != loader){
				if(loader.isPending() || loader.isRunning()){
					// Cancels by writing the state field directly, the same way onStartCommand
					// does.
					loader.state = PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if(null != expander){
			if(expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null != intent){
			final String action = intent.getAction();
			/////////////////////////////////////////////
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default 86,400,000 ms is 24 hours; a file saved 25 hours earlier (90,000,000
				// ms) comes back STALE.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // defaults to 24 hours
				
				
				Playlist playlist;
				
				// A missing or empty filename fails at once with ERROR_LOADING; the broadcast
				// carries the filename only when it is the empty string.
				if(filename == null || "".equals(filename)){
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else{
					// loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING, or keeps
					// LOADING when cancelled; the branches below only add CANCELLED_LOADING.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over any result, so a playlist loaded just as
					// CANCEL arrived is dropped rather than published.
					if(cancelled || ((null != loader) && (loader.isCancelled()) || ((null != expander) && expander.isCancelled()))){ 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(null == playlist){
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status still holds the reason loadPlaylist set.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else{ //playlist != null
						
						// broadcast loaded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Published before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			/////////////////////////////////////////////
			else if(ACTION_EXPAND.equals(action)){
							
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand =  currentPlaylist;
				
				if(null == playlistToExpand){ //(playlist tasks don't run concurrently)
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else{
					// Captured before expansion so every error broadcast below can name the source
					// playlist.
					String playlistId = playlistToExpand.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);			
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns the save off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					if("".equals(filename)){
						saveAfterExpanding = false;
					}
					
					
					Playlist playlist = null;
					
	
					// An EXPAND handled after a CANCEL on this instance returns here before any
					// resources are read.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if(playlistToExpand != null){
						Resources resources = getResources();
						if(resources != null){
							
							
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand is running.
							expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null){
								final String[] files 			= resources.getStringArray(filesResId);
								final String[] titles 			= resources.getStringArray(titlesResId);
								final String[] descriptions 	= resources.getStringArray(descriptionsResId);
								final String[] trackTypes 		= resources.getStringArray(trackTypesResId);
								
								expander.creator = playlistToExpand.creator;
								
								expander.annotation = playlistToExpand.annotation;
								expander.info = playlistToExpand.info;
								expander.image = playlistToExpand.image;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked again because onStartCommand can cancel the expander while expand
					// runs; a cancelled result is discarded even if build returned a playlist.
					if(cancelled || (null != expander && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null == playlist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else { //if !cancelled && !error
						
						// Set before the broadcast and any save, so a following save moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						
						// broadcast expanded playlist
						if(playlist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the source one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// save playlist if requested
						if(saveAfterExpanding){
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			/////////////////////////////////////////////
			else if(ACTION_SAVE.equals(action)){
				// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			/////////////////////////////////////////////
			else if(ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
			/////////////////////////////////////////////
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			if(ACTION_CANCEL.equals(intent.getAction())){
				// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent
				// would only see CANCEL after the current work finished.
				cancelled = true;
				if(loader != null){
					loader.state = PlaylistFile.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which applies its own cancellation checks.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued for the worker, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		
		loader = new PlaylistFile();
		if(loader != null){
			
			try{
				// Taken before loading, so the age is measured from when loading began.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				
				// A cancelled load sets no status here, leaving LOADING for onHandleIntent to
				// replace.
				if(!loader.isCancelled() && !loader.hasFailed()){
					
					long playlistAge = now - loader.savedTimeMillis;
					
					// The age must lie between 0 and the limit; a savedTimeMillis later than now
					// gives a negative age and counts as STALE, while a limit of 0 or less accepts
					// any age.
					if(maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)){ //all is well, proceed
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else{
						// A stale file yields no playlist, so onHandleIntent sends
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}	
				else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e){
				// FileNotFoundException is an IOException, so it must be caught first to be told
				// apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, a null filename or an empty filename all end in ERROR_SAVING with an
		// error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)){
		
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field so onStartCommand and onDestroy see the saving
			// PlaylistFile.
			loader = new PlaylistFile(playlist);
			if(loader != null){
				try {
					loader.save(this, filename);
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
		}
		else{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	///////////////////////
	// UTILITY METHODS
	private void setStatus(PlaylistStatus status){
		// Updates both the field and the stored copy; commit writes synchronously, so a readStatus
		// right after this returns sees the new value.
		this.status = status;
		

		
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers must call setStatus first; a null
	 * filename or playlistId is simply left out.
	 */
	private void broadcastError(String filename, String playlistId){
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
}
