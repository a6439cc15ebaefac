/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each result by broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can query progress through the static
 * helpers even when no instance is running. The shared static current playlist links the actions:
 * LOAD replaces it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it
 * out. A CANCEL intent is handled on the main thread in onStartCommand and stops the loader and
 * expander that the worker thread is using.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207664_PlaylistManager extends IntentService {
        
    /**
     * Static, so it outlives any one service instance and is shared with callers of the static
     * getter and setter; it stays null until a load, an expansion or setCurrentPlaylist supplies
     * one.
     */
    private static Playlist currentPlaylist;
    
    // These variables are written to by one thread and read from by another thread, so to ensure timely visibility of the updates we make them volatile
    private volatile boolean cancelled;

    /**
     * Used for both loading and saving, since savePlaylist also assigns it, so cancelling through
     * this field can reach a save in progress.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the persisted status; broadcastError reads this field, so it must be set
     * before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio207664_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio207664_PlaylistManager");
    }
   
    /**
     * May return null if nothing has been loaded, expanded or set yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so it works from any context. It
     * falls back to UNKNOWN when nothing is stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String statusAsString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }
        
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here, so callers see expansion as part of the loading phase.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an EXPAND request may save the playlist when it
     * finishes.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Updates the field first, then persists the name with commit, which writes synchronously
     * before returning, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the saver, and it is left running so
        // the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.action.CANCEL".equals(action)) {
                // The worker thread checks this flag after loading and before and after expanding.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
                // The default is 1000*60*60*24 = 86,400,000 ms, one day, and it fits in an int
                // before being widened to long.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

                if (filename == null) { // No playlist file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if ("".equals(filename)) { // No playlist file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else { 
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any of three sources, the flag, the loader or the expander,
                    // wins over the load result. Even a fresh playlist is then dropped and the
                    // status becomes CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist; //Make our loaded playlist the current playlist before we broadcast the LOADED notification
                                loadedIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // loadPlaylist already set the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING, which is also set if the loader stopped on an error
                            // without throwing.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers read the reason for the failure from this status extra.
                            notLoadedIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Kept apart from playlist so the error broadcasts below can still name the
                // playlist after playlist has been set to null.
                String playlistId = null; //For use elsewhere after playlist set to null to indicate error or cancellation

                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four resource IDs default to 0, which is never a valid resource.
                    // getStringArray throws Resources.NotFoundException for it, so callers must
                    // supply every ID.
                    int filesResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check. With the flag set, savePlaylist then
                    // gets null and reports ERROR_SAVING.
                    boolean saveAfterExpanding =  !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {

                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the metadata that the expander constructor does not take,
                                // so the built playlist keeps it.
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.image = playlist.image;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.info = playlist.info;

                                playlist = playlistExpander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                                ).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked again after expand returns, because a cancel can arrive while
                    // expansion is running.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; //Make our expanded playlist the current playlist before we broadcast the EXPANDED notification
                            expandedIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Runs only after the EXPANDED broadcast, so receivers see the expansion
                        // before any SAVING or SAVED status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null playlist or null filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough; otherwise it
     * returns null, and the status says why unless the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // Taken before load so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // On cancel or a reported error the playlist stays null; only a cancel leaves the
                // status as it was.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.savedTimeMillis;
                    // A maxAgeMillisecs of 0 or less turns the check off. A negative age, meaning
                    // a saved time later than now, counts as stale. For example, a file saved two
                    // days ago has age 172,800,000, which is more than the default 86,400,000, so
                    // it is STALE and no playlist is built.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any failure (a null playlist, a null or empty filename, or an IOException from save) ends in
     * one ERROR_SAVING status and one error broadcast, which carries the filename if it is not
     * null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean errorSaving = false;
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared field rather than a local variable, so onStartCommand can
                // also cancel a save.
                playlistLoader = new Playlist.PlaylistFile(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        // SAVED is persisted before the broadcast, so a receiver that queries
                        // getStatus sees the final state.
                        setStatus(PlaylistStatus.SAVED);

                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(savedIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorSaving = true;
                    }
                }
            } else {
                errorSaving = true;
            }
        } else {
            errorSaving = true;
        }
        
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The filename and playlist ID extras are added only when not null, so receivers must check
     * for them; the status extra is always present and comes from the field.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
