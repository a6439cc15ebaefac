/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast, with the filename, playlist id or status as
 * extras. The playlist produced by a successful load or expand is kept in the static
 * currentPlaylist, which save and expand read and which other classes reach through
 * getCurrentPlaylist. Every status change goes to the volatile status field and is also committed
 * to private SharedPreferences, so readStatus and the is... helpers can answer from any context
 * without binding to the service. A CANCEL intent is handled in onStartCommand, which sets flags
 * that the worker checks after each long step.
 */
package com.mivorio.dev628627.app683908;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio207659_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Default freshness limit for ACTION_LOAD: 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared by all instances of the service and kept after it stops, for as long as the process
     * lives; replaced only when a load or expand succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields below are written on the main thread by onStartCommand and onDestroy
     * while the worker thread reads them, so a cancel becomes visible in the middle of a job.
     */
    private volatile Playlist.PlaylistFile storage;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError sends its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio207659_PlaylistManager() {
        super("Audio207659_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it is fresh; otherwise it returns null with the status set to
     * STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING when the load was cancelled. Assigning
     * storage before load lets onStartCommand and onDestroy cancel this load while it runs.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistFile();
        if (this.storage != null) {
            try {
                // The time is taken before load, so the age does not include the time spent
                // reading the file.
                long loadStartTimeMillisecs = System.currentTimeMillis();
                this.storage.load(this, playlistFilename);
                // Returns null; a failure sets ERROR_LOADING. The caller checks for cancellation next.
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    if (this.storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillisecs = loadStartTimeMillisecs - this.storage.savedTimeMillis;
                // A maxAge of zero or less turns the age check off. Example: start 1,000,000 and
                // saved 900,000 give an age of 100,000, within the default limit, so FRESH; a
                // saved time later than the start gives a negative age and counts as STALE.
                if (maxAge <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAge)) {
                    playlist = this.storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus from any instance,
     * even after the service has stopped; UNKNOWN when nothing has been stored. setStatus stores
     * stat.name(), the form valueOf reads back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, before SAVING is set.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to storage so the SAVING check in onDestroy applies to this save.
        this.storage = new Playlist.PlaylistFile(playlist);
        if (this.storage != null) {
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastMessage = new Intent();
                broadcastMessage.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastMessage.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastMessage);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step, such as a
     * broadcast, can prompt another component to call readStatus.
     */
    private void setStatus(PlaylistStatus stat) {
        this.status = stat;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always sent, so a receiver can tell cancellation, a missing file
     * and failures apart; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(BROADCAST_ERROR);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastMessage.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastMessage);
    }

    /**
     * These helpers compare the persisted status, not the field, so they work from any
     * ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, so a save in progress is not flagged as cancelled when the service
        // is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; a null intent or an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Each branch first stores its in-progress status, which isLoadingOrExpanding and
                // similar readers see.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; pass 0 or less to accept any
                // age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                // Checked before the result: a cancel that arrives after the file was read still
                // discards the playlist and reports CANCELLED_LOADING.
                if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // PLAYLIST_NOT_LOADED carries the status that loadPlaylist set, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastMessage3 = new Intent();
                    broadcastMessage3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastMessage3.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMessage3.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastMessage3.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastMessage3);
                } else {
                    // On success the status stays FRESH, as loadPlaylist left it.
                    currentPlaylist = playlist;
                    Intent broadcastMessage4 = new Intent();
                    broadcastMessage4.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastMessage4.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastMessage4.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastMessage4);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist loaded last; with none loaded, the else branch reports
                // ERROR_EXPANDING with no ids.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String idParent = playlistToExpand.id;
                    // All four string-array ids must be supplied; a missing extra defaults to 0,
                    // which is not a valid resource id.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the flag is read and savePlaylist later
                    // rejects the null name with ERROR_SAVING; only an empty name turns saving
                    // off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored before the long expand call, so a CANCEL or
                            // onDestroy on the main thread can stop it.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                this.expander.creator = playlistToExpand.creator;
                                this.expander.image = playlistToExpand.image;
                                this.expander.annotation = playlistToExpand.annotation;
                                this.expander.info = playlistToExpand.info;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result, as in the load branch.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idParent);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastMessage5 = new Intent();
                        broadcastMessage5.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastMessage5.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist already gets the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastMessage5.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastMessage5);
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idParent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; SAVING is set again inside savePlaylist
                // unless its checks fail.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Every intent, CANCEL included, still goes to super, which queues it; a queued CANCEL reaches
     * onHandleIntent only after the current job and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is acted on at once instead of waiting in the work queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() stops the service, and onDestroy then cancels any storage or expander
            // that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
