/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can report
 * progress to any component that holds a ContextWrapper. Results go out as broadcasts, while the
 * playlist itself is handed over through the static currentPlaylist, which LOAD and EXPAND replace
 * and EXPAND and SAVE read. CANCEL is caught in onStartCommand on the main thread, where it raises
 * a flag and stops the active loader or expander.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents reach onHandleIntent one at a time on a single worker thread, so only one load, expand
 * or save runs at once; onStartCommand and onDestroy run on the main thread and touch the same
 * fields, which is why they are volatile.
 */
public class Audio207688_PlaylistManager extends IntentService
{
    // IntentService can perform, e.g. ACTION_LOAD(FOO, "File1")
    // and ACTION_LOAD(BAZ, "File2"). These will be serialized as they are
    // received. 

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the PlaylistFile of the most recent load or save, so a cancel or onDestroy on the main
     * thread can mark that one as cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared here, so once a CANCEL arrives, every later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    // ------------------------------------------------------------------------
    // Saved data
    // ------------------------------------------------------------------------

    private final static String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev628627.app683908.Audio207688.PlaylistManager";

    /**
     * Yields UNKNOWN when the preferences or the STATUS key are absent; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name, though setStatus
     * only ever writes name() values.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if ( (preferences != null && preferences.contains("STATUS")) )
        {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both statuses precede a replacement of currentPlaylist, so a caller can use this to wait
     * before reading it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND with the save flag moves from EXPANDING to SAVING, so this stays true across the
     * whole expand-then-save sequence.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getSavedStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with callers in the
     * same process through the two accessors below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // ------------------------------------------------------------------------
    // Details that PlaylistManager Intents can pass back
    // ------------------------------------------------------------------------

    private final static String PLAYLIST_MANAGER_PACKAGE = "com.mivorio.dev628627.app683908.Audio207688.PlaylistManager";

    // Extras use a prefix without the audio activity name
    private final static String PLAYLIST_MANAGER_EXTRA_PACKAGE = "com.mivorio.dev628627.app683908.PlaylistManager";

    // Broadcasts
    protected final static String PLAYLIST_MANAGER_ACTION_BROADCAST                  = PLAYLIST_MANAGER_PACKAGE + ".broadcast";
    /**
     * Broadcast and action names use the full package prefix, while extras use the shorter one, so
     * receivers must read extras with these constants rather than rebuild the names.
     */
    protected final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED         = PLAYLIST_MANAGER_ACTION_BROADCAST + ".PLAYLIST_LOADED";
    protected final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED     = PLAYLIST_MANAGER_ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    protected final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED       = PLAYLIST_MANAGER_ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    protected final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED          = PLAYLIST_MANAGER_ACTION_BROADCAST + ".PLAYLIST_SAVED";
    protected final static String PLAYLIST_MANAGER_BROADCAST_ERROR                   = PLAYLIST_MANAGER_ACTION_BROADCAST + ".ERROR";

    // Broadcast extras
    protected final static String PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS            =
            PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.STATUS";

    // Intent actions
    protected final static String PLAYLIST_MANAGER_ACTION_LOAD                       = PLAYLIST_MANAGER_PACKAGE + ".action.LOAD";
    protected final static String PLAYLIST_MANAGER_ACTION_EXPAND                     = PLAYLIST_MANAGER_PACKAGE + ".action.EXPAND";
    protected final static String PLAYLIST_MANAGER_ACTION_CANCEL                     = PLAYLIST_MANAGER_PACKAGE + ".action.CANCEL";
    protected final static String PLAYLIST_MANAGER_ACTION_SAVE                       = PLAYLIST_MANAGER_PACKAGE + ".action.SAVE";

    // Intent extras
    protected final static String PLAYLIST_MANAGER_EXTRA_FILENAME                    = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.FILENAME";
    /**
     * Sent back with EXPANDED broadcasts and with errors that concern an existing playlist, since
     * those have no file name to report.
     */
    protected final static String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID                 = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    protected final static String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS           = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    /**
     * These four extras carry string-array resource IDs read with getIntExtra and a default of 0,
     * which names no resource.
     */
    protected final static String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID                = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    protected final static String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID               = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    protected final static String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID         = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    protected final static String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID          = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    protected final static String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING        = PLAYLIST_MANAGER_EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

    // Private broadcasts
    private static void broadcastError(ContextWrapper context, PlaylistStatus status, String fileName, String playlistId)
    {
        // Every error broadcast carries the status name, so one receiver can tell apart load,
        // expand, save and cancel failures.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name());

        // The file name and playlist ID are added only when non-null, so receivers must expect
        // either to be missing.
        if (fileName != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        context.sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------
    // Code
    // ------------------------------------------------------------------------

    public Audio207688_PlaylistManager()
    {
        super("Audio207688_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader still working while status is SAVING is left alone, so a save in flight is not
        // marked cancelled when the service goes down; a pending or running load is.
        if ( status != PlaylistStatus.SAVING             &&
             loader != null                              &&
           ( loader.isPending() || loader.isRunning() )
           )
        {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if ( expander != null &&
           ( expander.isPending() || expander.isRunning() )
           )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only if the file loads and is no older than maxAgeMillisecs. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING. A loader that ends cancelled
     * without throwing also returns null and leaves the caller's LOADING status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist responsePlaylist = null;

        // Replaces the field before loading so a CANCEL arriving during load() reaches this
        // loader.
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // Time is taken before load() runs, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !(loader.isCancelled() || loader.hasFailed()) )
                {
                    long ageMillisecs = (now - loader.savedTimeMillis);
                    // The check runs only when maxAgeMillisecs is positive; with the default of
                    // 86,400,000 and a file saved 25 hours earlier, the age is 90,000,000, which
                    // is greater, so the result is STALE. A negative age, from a save time later
                    // than now, is also STALE.
                    if ( maxAgeMillisecs > 0 &&
                       ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs )
                       )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh, uncancelled, successful load produces a playlist; every
                        // other path returns null.
                        responsePlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return responsePlaylist;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // commit() writes synchronously before returning, and every broadcast is sent after its
        // setStatus call, so a receiver that calls getSavedStatus already sees the new value.
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null name or an empty name skips straight to ERROR_SAVING below
        // without touching the file.
        if ( playlist != null   &&
             filename != null   &&
           ! "".equals(filename)
           )
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist being saved; since status is SAVING,
            // onDestroy will not cancel it, though a CANCEL in onStartCommand still can.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast so receivers see the final status.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                sendBroadcast(intent);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached on bad input or on an IOException; the success path returns early and never gets
        // here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(this, status, filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding turns true
                // as soon as the intent is picked up.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                final long Default_Max_Age = 24 * 60 * 60 * 1000; // one day
                // The default is one day, 86,400,000 ms; a caller can pass 0 or a negative value
                // to accept a playlist of any age.
                long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, Default_Max_Age);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(this, status, filename, null);
                }
                else
                {
                    Playlist responsePlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over whatever status loadPlaylist set, so even a
                    // fresh playlist is dropped and reported as CANCELLED_LOADING.
                    if (cancelRequested ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(this, status, filename, null);
                    }
                    else if (responsePlaylist != null)
                    {
                        if (responsePlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so a receiver can
                            // fetch it at once with getCurrentPlaylist.
                            currentPlaylist = responsePlaylist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, the latter also when the loader
                        // failed without throwing. The STATUS extra tells which.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
            {
                // EXPAND works on whatever currentPlaylist holds, so it needs an earlier LOAD or
                // setCurrentPlaylist; otherwise it reports ERROR_EXPANDING without a playlist ID.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist toExpandPlaylist = currentPlaylist;
                if (toExpandPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(this, status, null, null);
                }
                else
                {
                    // The arrays of files, titles, descriptions and track types are
                    // passed as array resource IDs, which are resolved here.

                    String[] tracks = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // The caller must supply all four IDs, because getStringArray throws
                    // Resources.NotFoundException for an ID that names no array, including the
                    // default of 0.
                    int filesResID        = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResID       = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID   = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename  = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Only an empty name disables saving here; a null name with the flag set still
                    // leads to savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ( !"".equals(filename) &&
                                               intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false) );

                    Playlist expandedPlaylist = null;

                    // Checked before any resources are read, so a cancel that came in earlier
                    // skips the expansion; the return ends handling of this intent.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(this, status, null, toExpandPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The expander is published to the field before the arrays are read,
                            // so a cancel arriving during expansion can reach it; the metadata is
                            // copied over so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistExpander(toExpandPlaylist.id, toExpandPlaylist.title);

                            if (expander != null)
                            {
                                tracks       = resources.getStringArray(filesResID);
                                titles       = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes   = resources.getStringArray(trackTypesResID);

                                expander.annotation = toExpandPlaylist.annotation;
                                expander.image = toExpandPlaylist.image;
                                expander.creator = toExpandPlaylist.creator;
                                expander.info = toExpandPlaylist.info;
                                expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again after expansion, because a cancel may arrive while expand()
                    // runs on this thread; a result built in that time is dropped.
                    if (cancelRequested || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(this, status, null, toExpandPlaylist.id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with LOAD, the new playlist is set before the broadcast, which
                            // carries its ID rather than a file name.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // The save follows the EXPANDED broadcast, so receivers get two results in
                        // turn: EXPANDED, then either SAVED or an ERROR_SAVING error.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(this, status, null, toExpandPlaylist.id);
                    }
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
            {
                // SAVE writes currentPlaylist, so with no loaded or expanded playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            if (intent != null)
            {
                // Runs on the main thread before the intent is queued, so a cancel takes effect
                // while the worker is still busy with an earlier intent.
                if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction()))
                {
                    cancelRequested = true;

                    if (loader != null)
                    {
                        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                    }

                    if (expander != null)
                    {
                        expander.cancel();
                    }

                    // Asks the service to stop, which leads to onDestroy and its own cancellation
                    // of pending loader and expander work.
                    stopSelf();
                }
            }

            // Every intent, CANCEL included, is passed on and queued; CANCEL then reaches
            // onHandleIntent, where it does nothing.
            return super.onStartCommand(intent, flags, startId);
        }
}
