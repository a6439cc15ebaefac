package com.mivorio.dev628627.app683908;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio207659 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {
    /**
     * Last text passed to setTrackTitle, kept even while the title view cannot be found. It is
     * saved under "StatusText", restored in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * branches compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Phase of the blinking time display: each blinkHelper tick shows the current-time view when
     * this is true and hides it when false, then flips it, so two ticks make one hidden-then-shown
     * cycle.
     */
    private boolean blinkVisible = false;
    /**
     * The page's own list. It is replaced by the manager's list on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's instance on connect when the service holds a
     * non-empty list isSameAs this one, so from then on both sides work on one object.
     */
    private Playlist playlist;
    /**
     * Scroll offset of the track info dialog: read from the live scroll view in
     * onSaveInstanceState, restored in onCreate, set to 0 whenever new info is shown, and applied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo and read by onPrepareDialog for dialog 2,
     * where a null or empty value hides that section's heading, divider and text; all six survive
     * recreation through the saved state under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewTrackHtml treats a uri equal to this value as not worth loading, so a live stream with
     * that uri shows empty stream info instead of starting the HTML loader; it is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info lookup is running. onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog(3) reads it to start the task; showTrackInfo, resetTrackInfo, the progress
     * dialog's cancel and onDestroy clear it. A non-null value in saved state marks a lookup as in
     * progress after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Task currently fetching track info, kept so that cancelling the progress dialog or
     * destroying the page can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource arrays hold expandable tracks. It chooses between asking the playlist
     * manager to load and expand the list and building the list at once from resources, and it
     * gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache service connection and cancelled in onStop; the task checks
     * isCancelled between rows, so a cancel stops it part way.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Resource id of the app name, -1 until onCreate looks it up through AppInfo; both share
     * fallbacks pass it to AppInfo.getName.
     */
    int appNameResId = -1;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it; onCreate
     * resets it to false before choosing how the list is obtained.
     */
    private boolean pendingRefresh;

    private static boolean sFirstRun = true;
    /**
     * Raised while the framework asks for a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog(2); onPrepareDialog fills
     * its views and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is showing; its OK button and its cancel clear it. A restored true can
     * make onCreate ask the manager for the list with max age 0 instead of the 24-hour limit.
     */
    boolean showingTrackInfo;

    // Brings the cache entries in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Page whose playlist, services and cache are read. It must be set before execute, as
         * cacheConnection does, and doInBackground reads these fields from the worker thread.
         */
        Audio207659 activity;

        /**
         * Runs on the main thread with the Boolean from doInBackground and redraws every row only
         * when the pass was not cancelled and changed at least one entry.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        protected final void onCancelled() {
        }

        /**
         * Walks every playlist row once and returns Boolean true if any cache entry's completeness
         * or state was written. With a bound audio service each row is also matched against the
         * service's current track; without one only completeness is checked.
         */
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per pass, so a change while the task runs takes
                // effect on the next cache connection.
                boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // samePlaylist is true only when the service holds this activity's playlist. Otherwise
                    // the current track is the empty item, so no entry can match it. Then every
                    // PLAYING or STREAMING entry below gets reset to STOPPED.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (samePlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    // The loop stops early once onStop cancels the task; rows already written stay
                    // written.
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String file = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (activity.audioCacheService.contains(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                // A complete entry is marked incomplete unless keep-downloads is
                                // on and its file exists at the cache path. Example: with
                                // keep-downloads off, every complete entry in the list is reset
                                // and changed makes the rows redraw.
                                if (cacheItem.isComplete
                                        && !(keepDownloads && activity.isFileActuallyDownloaded(file))) {
                                    activity.audioCacheService.setComplete(file, false);
                                    changed = true;
                                }
                                CacheItem.CacheState ccState = cacheItem.state;
                                // QUEUED entries restart their download when auto download is on,
                                // skipping items that are not downloadable and live streams; the
                                // flags false, false match the plain download of context group 12.
                                if (autoDownload && ccState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((ccState == CacheItem.CacheState.PLAYING
                                        || ccState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: playing from a stream gives
                            // STREAMING, playing otherwise gives PLAYING, paused gives PAUSED, and
                            // a stopped service leaves the state set above. These writes happen
                            // whether or not the cache already contained the uri.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service is bound, so no row can be current; only the completeness
                    // rule is applied to each row.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String file = item.uri;
                            if (activity.audioCacheService.contains(file)
                                    && activity.audioCacheService.getItem(file).isComplete
                                    && !(keepDownloads && activity.isFileActuallyDownloaded(file))) {
                                activity.audioCacheService.setComplete(file, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playlist or a cache service there is nothing to compare, so
                // onPostExecute redraws nothing.
                changed = false;
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions it compares, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED and ALREADY_IN_CACHE
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // A track's cache state changed: the rows are redrawn.
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // "Download and play" on a row of this list plays it as the page's own Play does
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI")) : -1;
            if (index >= 0 && intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false)) {
                playTrackAt(index);
            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true only when the service is bound and
                // holds no list or one isSameAs this page's, so a list another page is playing
                // keeps its place in the service.
                boolean applyNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                int pendingShuffleMode;
                int pendingRepeatMode;
                Playlist newPlaylist;
                // Saved modes go through ordinal and back through values(), so whatever modes the
                // loaded file carried are overwritten by the saved ones; for example a saved
                // ONE_TRACK gives the same constant after the round trip.
                pendingRepeatMode = getSavedRepeatMode().ordinal();
                pendingShuffleMode = getSavedShuffleMode().ordinal();
                newPlaylist = Audio207659_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.values()[pendingRepeatMode];
                    playlist.shuffleMode = Playlist.ShuffleMode.values()[pendingShuffleMode];
                    // applyPlaylist runs before refreshList, so the service's current track is
                    // already selected in the new list when the rows are bound.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Only the LOADED branch saves the list back; expandPlaylist's request already
                    // asks the manager to save after expanding.
                    savePlaylist();
                    if (applyNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar and buttons are refreshed for the new list, and the time
                    // display resumes blinking when the service is paused on it.
                    refreshPlayerUi();
                    if ((audioService != null) && (isPlaylistPlaying())
                            && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkHelper != null)) {
                        blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built again by expansion, which ends in a
                // PLAYLIST_EXPANDED or ERROR broadcast back to this receiver.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyNewPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist newPlaylist;
                int pendingRepeatMode;
                int pendingShuffleMode;

                pendingRepeatMode = getSavedRepeatMode().ordinal();
                pendingShuffleMode = getSavedShuffleMode().ordinal();
                newPlaylist = Audio207659_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.values()[pendingRepeatMode];
                    playlist.shuffleMode = Playlist.ShuffleMode.values()[pendingShuffleMode];
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (applyNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when STATUS is not a PlaylistStatus
                    // name; only ERROR_EXPANDING stops the spinner, other error statuses leave it
                    // running.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds a list isSameAs this page's, so playback
     * started by another page does not change this page's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                AudioService.PlaybackState state;
                if ("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(action)) {
                    state = AudioService.PlaybackState.valueOf(intent
                            .getStringExtra("com.mivorio.dev628627.app683908.extra.STATE"));
                    switch (state) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows, blinking stops with the time left visible, and the
                        // position resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop drops the seek bar field, so it is looked up again here
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlayerUi reads the new duration and position and schedules
                            // progressTicker.
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // The blinking time marks the pause until a Preparing, Stopped or
                            // Playing broadcast stops it.
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws all rows so their display follows the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The position is shown only while a seek bar is present; the same value sets
                    // the bar and, through TimeFormatter, the current-time text.
                    if (seekBar != null) {
                        int seekPosition = intent
                                .getIntExtra(
                                        "com.mivorio.dev628627.app683908.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter
                                .formatTime(seekPosition));
                    }

                } else if ("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {

                    String title = intent
                            .getStringExtra("com.mivorio.dev628627.app683908.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. A non-empty text that arrives
                    // while the service is stopped and the title is not no_track becomes "", so
                    // for example a title update after Stop does not bring the old name back.
                    if (title != null && title.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // Of the actions left after TRACK_CHANGED, which is in the filter but takes no
                    // action here, only ERROR changes the page, by showing its message as the
                    // title.
                    if ("com.mivorio.dev628627.app683908.broadcast.ERROR"
                            .equals(action)) {
                        String errorMsg = intent
                                .getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");
                        if (errorMsg != null) {
                            setTrackTitle(errorMsg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is raised before each
     * bindService, and onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds bindService's return value, so a bind that fails is tried again on the next onStart.
     */
    private boolean cacheBound;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Pending set-as-sound request: type 1 ringtone, 2 notification, 3 alarm, plus the row index;
     * -1 means none. The type doubles as the permission request code, and both fields are cleared
     * once the request ends, is declined or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;

    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarColors sets them from the toolbar theme or from the
     * toolbar swatch.
     */
    private int highlightColor = -536870913;
    private int normalColor = -536870913;

    protected LinearLayoutManager layoutManager;

    /**
     * Context menu flags; each gates both adding its entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu as an action; when false the item is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Set when the spinner is asked for before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner then, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * The refresh action, or null when the menu was not built yet or the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Views cached on first use. onStop nulls the title view and seek bar so they are found again,
     * and playTrackAt nulls the title view so refreshPlayerUi takes the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The cache handed to the playlist adapter: the bound cache service, or null before it
     * connects and after it disconnects.
     */
    private CacheServiceHandle cacheLink;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; track
     * info results and fallbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef, whose get() gives the running
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // Paused playback shows as a blinking time right after binding.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // When the service already holds a non-empty list isSameAs this one, the page adopts
            // that instance so index, order and state are shared; when it holds none or an empty
            // one, it receives this page's list; a different non-empty list is left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serPlaylist = audioService.getPlaylist();
                    if ((serPlaylist != null) && (serPlaylist.size() != 0)) {
                        if (playlist.isSameAs(serPlaylist)) {
                            playlist = serPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // A pending first play waits for the service here, since playTrackAt starts
                    // nothing without it.
                    if (pendingRefresh) {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
            }
            // Indicators follow the saved modes rather than the service's list.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is queued and the adapter given the cache before CacheSyncTask runs,
            // so the task and the rows read the same cache.
            audioCacheService.queueCache("Audio207659_cache.dat");
            cacheLink = audioCacheService;
            if (recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheLink);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio207659.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the page's link is dropped here; the adapter is not told.
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Each tick toggles the current-time view: starting from blinkVisible false, the first tick
     * hides it and the second shows it again.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the position once, then reposts itself after 1000 ms only while the service is
     * playing, so the loop ends by itself after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter
                                .formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts a fresh expansion: a placeholder list from the expander is published as the manager's
     * current list, the EXPAND request carries the resource ids of files, titles, descriptions and
     * types, and the result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio207659_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.path = "Audio207659/playlist_683908_628627_207659";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Saved modes are carried into the placeholder so the expanded list starts with them.
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio207659_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio207659_track_files);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio207659_track_titles);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio207659_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio207659_track_types);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME",
                "Audio207659_playlist.json");
        // Asks the manager to write the expanded list to the same file name that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it, or until
        // onStop.
        startRefreshSpinner();
    }

    @Override
    public final void onAudioItemClick(int position) {
        // A negative position is ignored; any other row is selected and played, then the play is
        // reported to Analytics.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();

            Analytics.trackEvent("Audio", "Play", "Audio207659");
        }
    }

    @Override
    public final void onCreateAudioItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row; the item id carries the row position and the
        // group id the action that onContextItemSelected dispatches on.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone hardware as well as the flag.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio207659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds a share line such as "Song (Album, Artist, 2001)". Missing parts are skipped: title
     * "Song" with year "2001" gives "Song (2001)". Web tracks append a space and their uri. An
     * item without a title uses its uri alone. A non-empty result is wrapped in the listening_to
     * text; an empty one is returned as "".
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if ((item != null)
                && (item.title != null)
                && (item.title.length() > 0)) {
            track = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null)
                    && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                track = track + " (";
                if (hasAlbum) {
                    track = track + album;
                    if (hasArtist) {
                        track = track + ", " + artist;
                    }
                    if (hasYear) {
                        track = track + ", " + year;
                    }
                } else if (hasArtist) {
                    track = track + artist;
                    if (hasYear) {
                        track = track + ", " + year;
                    }
                } else if (hasYear) {
                    track = track + year;
                }
                track = track + ")";
            }
            if (item.isWebUrl()) {
                if (track.length() > 0) {
                    track = track + " ";
                }
                track = track + item.uri;
            }
        } else if ((item != null) && (item.uri != null)
                && (item.uri.length() > 0)) {
            track = item.uri;
        }
        return track.length() == 0 ? "" : getString(R.string.listening_to, track);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestSettingsPermission. If writing is now allowed, a stored request goes on to the
        // storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        // Handles the control bar by view id; views with other ids are ignored.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands this page's list to the service, replacing any other list,
                    // then asks it to play the list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Audio", "Play", "Audio207659");
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list it moves to the previous track; otherwise only
                // the page's selection moves and the rows redraw. Without a list a toast explains.
                if (isPlaylistPlaying()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same rule for next, with the advance reason MANUAL for the local move.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a
                // toast naming the new state.
                if ((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting
                // from the saved mode.
                Playlist.RepeatMode curRepeatMode = getSavedRepeatMode();
                switch (curRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        AudioItem ai;
        // The item id is the row position; -1 goes to the superclass. Groups 1 to 3 set a sound, 4
        // shares, 6 shows info, and 11 to 19 control download and playback; unknown groups also go
        // to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Writing system settings comes first: if allowed, the storage permission
                        // is checked next; otherwise the user is asked to allow it, and
                        // onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            ai = playlist.getItem(position);
                            if (ai != null) {
                                // An empty description, as for an item with neither title nor uri,
                                // falls back to a line naming the app.
                                String msg = describeTrack(ai);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            ai.trackType.isLiveStream();

                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads it to start the lookup.
                            pendingTrackItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        // Download and play, only for downloadable items that are not live
                        // streams. With the cache service bound it downloads directly with the
                        // third flag true; otherwise a DOWNLOAD intent starts the service with
                        // AUTOPLAY true.
                        if ((ai != null) && (ai.isDownloadable()) && (!ai.trackType.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY",
                                        true);

                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio207659");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        // Plain download under the same checks, with the flag and AUTOPLAY false.
                        if ((ai != null) && (ai.isDownloadable()) && (!ai.trackType.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (audioCacheService != null) {
                            ai = playlist.getItem(position);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both select and play the row.
                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio207659");
                    break;
                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio207659");
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause acts only when the row is the service's current track of this
                            // list; startPosition and auto resume are reset first. Group 17
                            // applies the same rule to stop.
                            if ((playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService
                                        .getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if ((playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService
                                        .getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    // Restart: the current track seeks to 0 and its saved progress is cleared; any
                    // other row only has its saved progress cleared. Rows redraw only when
                    // something was reset.
                    boolean displayUpdated = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if ((playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            playlist.getUri(position), 0);
                                }
                                displayUpdated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                displayUpdated = true;
                            }
                        }
                    }
                    if (displayUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Deletes the row's cached file, through the bound cache service or else
                        // by a DELETE intent.
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedTrack.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev628627.app683908.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", selectedTrack.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Returns early so handled is not forced to true for unknown groups.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, then either waits for a running manager job, asks the manager for
        // the list, or builds it from resources; restored state feeds into that choice.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio207659_activity_title);
        // The stub is replaced by music_controls; NO_ID keeps the inflated root's own id, and if
        // inflation gives no view the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub
                    .setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // The buttons live in the inflated controls, so they are looked up only after inflation.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must provide the recycler view, which is used here without a null check.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info, title, spinner and refresh state that onSaveInstanceState wrote
        // under the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            this.pendingTrackItem = ((AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo"));
            // A restored pending item means a lookup was running, which onCreate treats like a
            // showing info dialog.
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");

            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        // While the manager is still loading or expanding, no new request is made; its broadcast
        // delivers the list. On a fresh start the expandable flag is worked out here, and the
        // spinner restarts if an expansion is running.
        if (Audio207659_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio207659_track_types,
                        R.array.Audio207659_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio207659_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio207659_track_types,
                    R.array.Audio207659_track_files);
            boolean retainingOldData = (this.showingTrackInfo) || (gettingTrackInfo);

            // An expandable list is loaded by the manager with a max age of 86400000 ms, which is
            // 24 hours, or 0 when a track info dialog or lookup is being restored; the answer
            // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!retainingOldData ? 86400000L : 0L);
            } else {
                // A list without expandable tracks is built at once from the four resource arrays
                // and shown, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.path = "Audio207659/playlist_683908_628627_207659";
                expander = expander.fromResources(this,
                        R.array.Audio207659_track_files,
                        R.array.Audio207659_track_titles,
                        R.array.Audio207659_track_descriptions,
                        R.array.Audio207659_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayoutBottom = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.setupContentAd(this, adLayoutBottom);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the toolbar theme's primary color.
        applyToolbarColors(-1);
    }

    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and is filled in onPrepareDialog; dialog 3 is the
        // indeterminate progress shown while a lookup runs.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes dialog 3 so
                // the next lookup builds it again; with no task the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with text and icon, or removed; the refresh item is
        // kept only when needRefreshAction is set, and a spinner requested before the menu existed
        // starts now.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running info lookup and drops the service reference after the superclass has
        // run.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh, since refreshList scrolls back to
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Audio", "Refresh", "Audio207659");
                Analytics.trackDiagnostic("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's loaded track: its now-playing text unless empty
                // or no_track, plus the uri for web items. Without a loaded track the page's
                // current row is described; an empty result falls back to a line naming the app.
                String text = "";

                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isWebUrl())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                // Menu shuffle and repeat changes are silent because they pass a null toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return (handled) || (super.onOptionsItemSelected(item));
    }

    protected void onPause() {
        // Saves the list position, player state and current track before the page leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is prepared; dialog 3 starts
        // the lookup for pendingTrackItem.
        if (id == 2) {
            // The title falls back to track_has_no_title; each of the five other sections follows
            // one rule: a non-empty value shows the heading, divider and text, an empty or null
            // one hides all three.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((this.trackInfoTitle != null)
                            && (this.trackInfoTitle.length() > 0)) {
                        title.setText(this.trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView
                        .findViewById(R.id.artist_heading);

                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) this.trackInfoView
                        .findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null)
                        && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView
                        .findViewById(R.id.album_heading);

                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) this.trackInfoView
                        .findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null)
                        && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView
                        .findViewById(R.id.year_heading);

                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) this.trackInfoView
                        .findViewById(R.id.year_text);
                if ((this.trackInfoYear != null)
                        && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View scHeading = this.trackInfoView
                        .findViewById(R.id.shoutcast_heading);

                View scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) this.trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null)
                        && (this.trackInfoShoutcast.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(this.trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                View heading = this.trackInfoView
                        .findViewById(R.id.description_heading);

                View line = this.trackInfoView.findViewById(R.id.description_line);
                TextView desc = (TextView) this.trackInfoView
                        .findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null)
                        && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(this.trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied after layout by posting to the
                        // scroll view, and only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView
                                            .scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams load HTML info unless the uri equals lastBadHtml, in which case the
            // empty StreamInfo shows title and description only. Other tracks are read from an
            // asset file descriptor or, for anything else, through ArtworkTask with the uri.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        this.pendingTrackItem = item;

                        HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(
                                new Audio207659_StreamInfoListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;

                    // The tasks call the listener on the main thread.
                    TrackInfoListener listener = new Audio207659_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are addressed relative to the playlist folder. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                            // folder uses the uri alone. A page recreated while its list still
                            // loads has no folder yet, so the asset is not found and the item is
                            // shown.
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                    path);
                            AssetFileDescriptor[] afds = {afd};
                            assetTask.execute(afds);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup at once, clearing the
                            // task and item before the fallback runs.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // The dialog shows what the list knows of the track.
                            if (handler != null) {
                                handler.post(new Audio207659_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        ArtworkTask artworkTask = new ArtworkTask(listener);
                        trackInfoTask = artworkTask;
                        String[] uris = {item.uri};
                        artworkTask.execute(uris);
                    }
                }
            } else {
                // A missing item posts an error toast and records a diagnostic instead of starting
                // a task.
                if (handler != null) {
                    handler.post(new Audio207659_TrackInfoErrorToast(this));
                }
                Analytics.trackDiagnostic("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Null info, or the shared empty instance, shows only the item title. The identity test relies
     * on StreamInfo.empty() returning that same instance each time. Real info adds the current
     * song after two line breaks, plus a status block of online or offline, listeners, peak, max
     * and bitrate. For streams, artist, album and year are always blank.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo trackInfo) {
        if ((trackInfo == null) || (trackInfo == StreamInfo.empty())) {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        } else {
            // Example: title "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune".
            String newline = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = (item.title + newline + newline
                        + trackInfo.getSongTitle());
            } else {
                this.trackInfoTitle = item.title;
            }
            String onlineStatus;
            // Any non-zero streamStatus counts as online.
            if (trackInfo.streamStatus != 0) {
                onlineStatus = getString(R.string.metadata_status_online);
            } else {
                onlineStatus = getString(R.string.metadata_status_offline);
            }
            this.trackInfoShoutcast = (onlineStatus + newline
                    + getString(R.string.metadata_current_listeners,
                    new Object[]{Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners)})
                    + newline
                    + getString(R.string.metadata_peak_listeners,
                    new Object[]{Integer.valueOf(trackInfo.peakListeners)})
                    + newline
                    + getString(R.string.metadata_max_listeners,
                    new Object[]{Integer.valueOf(trackInfo.maxListeners)})
                    + newline
                    + getString(R.string.metadata_bitrate,
                    new Object[]{Integer.valueOf(trackInfo.bitrate)}));
        }

        // Stream lookups have no artist, album or year, so those sections hide; the description
        // comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(AudioItem item, StreamInfo trackInfo) {
        // Lookup state is cleared at once; the dialog work is posted to the handler, where the
        // progress dialog is removed, the fields filled, the scroll reset to the top and dialog 2
        // shown.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        final AudioItem newItem = item;
        final StreamInfo newInfo = trackInfo;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    String path;
                    removeDialog(3);
                    fillTrackInfo(newItem, newInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio207659.this.showDialog(2);

                    path = newItem.uri;
                    // The diagnostic only records whether the uri differs from lastBadHtml.
                    if (isNewTrackHtml(path)) {
                        Analytics.trackDiagnostic("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDiagnostic("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Ends the lookup: no task or pending item is left.
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    // The new track's info is shown from the top.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Dialog 2 is built anew, so no view of the previous track's info is kept.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    private void applyToolbarColors(int toolbarTextColor) {
        // A text color of -1 takes the primary color of the toolbar theme, keeping highlightColor
        // unchanged when the theme attribute is missing; any other value is used directly.
        // normalColor then becomes the theme's secondary color, or the highlight without a theme.
        // Controls and text get the highlight; shuffle and repeat get the normal color until their
        // indicators are updated.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.highlightColor = toolbarTextColor;
        }
        this.normalColor = highlightColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
        }
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle and repeat submenu items that match the saved modes; an unmatched
        // repeat mode checks the off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int id;
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            Playlist.RepeatMode currentRepeatMode;
            if (subMenu != null) {
                currentRepeatMode = getSavedRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isNewTrackHtml(String sourceUri) {
        // Example: with lastBadHtml null, any non-null uri returns true; a null uri returns false.
        boolean validUri = (sourceUri != null)
                && (!sourceUri.equals(lastBadHtml));
        return validUri;
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the set-as-sound types passed by requestStoragePermission. A
        // grant sets the pending row as that sound; a denial or an empty result array does
        // nothing. The pending request is cleared for every code, including ones passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }


    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the playlist file, passing maxAge in milliseconds; the answer
        // is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.action.LOAD",
                null, this, Audio207659_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME",
                "Audio207659_playlist.json");

        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: a status of EXPANDED expands again, SAVED reloads
        // with the 24-hour max age, and any other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio207659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears this mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, since onCreate treats its presence as a
        // running lookup. The dialog's scroll position is read from the live view only while
        // dialog 2 shows.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollContainer;
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            scrollContainer = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                this.trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);

        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * serviceBinding blocks a second bindService while one is pending.
     * Each receiver is registered only while its field is null; onStop
     * unregisters it and nulls the field again, keeping the two calls paired.
     */
    protected void onStart() {
        super.onStart();
        IntentFilter filter = null;
        // Reread on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev628627.app683908.audio.action.START",
                    null, this, AudioService.class);

            // Binding uses the START action with player type 0, the same type the play button
            // sends.
            bindIntent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result directly.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app683908.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter(
                    "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter2.addAction("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter2.addAction("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter2.addAction("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter2.addAction("com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.broadcast.ERROR");

            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter2);
            }
        }
        // The controls are refreshed at once from whatever service reference is held;
        // onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is busy saving or expanding. The sync
        // task is cancelled before the cache service is unbound.
        if ((this.playlistExpandable) && (!Audio207659_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or still binding, then clears both flags so the next onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }

        // Cached views are dropped and found again on next use.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressPending.
        stopRefreshSpinner();
    }

    protected void onToolbarSwatchReady(int indicatorColor, int titleTextColor) {
        // An indicator color of -1 leaves the controls' background unchanged; the title color goes
        // to applyToolbarColors, where -1 again means the theme's color.
        if (indicatorColor != -1) {
            this.toolbarColor = indicatorColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void playTrackAt(int pos) {
        // Selects the row, then starts it only when the adapter has an item there and the service
        // reference is set; otherwise only the selection changes. The item is read from the
        // adapter, so the adapter must already exist.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", pos);
                startService(intent);
                // Nulling the title view makes refreshPlayerUi take the title from the service
                // once a track is loaded.
                this.trackTitleView = null;
                // When the service is not bound, binding with the play intent lets
                // onServiceConnected refresh the controls.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void refreshList() {
        // The first call creates the adapter with the current list and cache link, which may still
        // be null; later calls only swap the list. The list then scrolls to the row saved under
        // "listIndex".
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist,
                        R.layout.audio_list_row_audio207659));
                ((PlaylistAdapter) this.recyclerView.getAdapter()).setCache(this.cacheLink);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int lastVisible = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(lastVisible);
                }
            }
            // A pending first play starts track 0 when the service is stopped, or paused on
            // another list; the flag stays set until both a list and the service exist.
            if (this.pendingRefresh) {
                if ((this.playlist != null)
                        && (this.audioService != null)) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if ((this.audioService.isStopped())
                            || ((this.audioService.isPaused()) && (!samePlaylist))) {
                        playTrackAt(0);
                    }
                    this.pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Modes live in this named preferences file. The list position and player state go to
     * getPreferences(MODE_PRIVATE) instead, which is a separate store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev628627.app683908.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands the playlist to the service, keeping the service's current track selected.
    private void applyPlaylist(Playlist playlist) {
        if ((this.audioService != null) && (playlist != null)) {
            Playlist serPlaylist = this.audioService.getPlaylist();
            if (serPlaylist != null) {
                Playlist.syncState();
                // A service list isEqualTo the page's needs no index work; only its player state
                // is copied.
                if (!serPlaylist.isEqualTo(this.playlist)) {
                    // A service holding a different list is left alone and nothing is handed over.
                    if (!serPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is searched in the new list, first with indexOf
                    // and then by uri. Example: the item is at index 3 in the old list and index 1
                    // in the new one, so index 1 is selected.
                    int currIndex = serPlaylist.getCurrentIndex();
                    if ((currIndex == -1)
                            || (!AudioItem
                            .areSameTrack(serPlaylist.getItem(currIndex), this.audioService.getCurrentItem()))) {

                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currIndex = playlist.indexOf(audioItem);
                            if (currIndex == -1) {
                                currIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (playlist.isValidIndex(currIndex)) {
                        playlist.setCurrentIndex(currIndex);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void savePlaylist() {
        // Publishes the page's list as the manager's current one, then asks the manager to save it
        // under the playlist file name.
        Intent intent = new Intent(
                "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.action.SAVE", null, this,
                Audio207659_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207659_playlist.json");
        Audio207659_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void saveListPosition() {
        // The first fully visible row is saved, or 0 when none is, for example when one row is
        // taller than the list. With a playlist its player state and current index are saved too,
        // in the activity's own preferences, committed synchronously.
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState
                                .name());
                        int index = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a list isSameAs this one, whatever its playback state; the
        // receivers and controls use it to ignore other pages' playback.
        if ((this.audioService != null) && (this.playlist != null)
                && (this.playlist.isSameAs(this.audioService.getPlaylist()))) {
            return true;
        }
        return false;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        // The page's list is reshuffled when shuffle turns on. The service's list takes the same
        // mode and is reshuffled only when the page has no list or sharesOrderWith reports no
        // shared order. The mode is saved as PLAYLIST_MODE and the toast shown only when
        // non-empty.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist serPlaylist = null;
        if (this.audioService != null) {
            serPlaylist = this.audioService.getPlaylist();
        }
        if (serPlaylist != null) {
            serPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = (this.playlist == null)
                        || (!serPlaylist.sharesOrderWith(this.playlist));
                if (reshuffle) {
                    serPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void showToast(String msg) {
        // One Toast is reused, so quick repeated changes replace the shown text instead of
        // queueing new toasts.
        if ((msg != null)
                && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);

                this.toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android M this returns true; from M on it asks Settings.System.canWrite.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneHardware() {
        // A missing telephony manager counts as phone hardware; only PHONE_TYPE_NONE means none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    private void requestStoragePermission(int destination, int track) {
        // Stores the request, then: with storage granted, sets the sound at once and clears the
        // request; otherwise asks for the permission, after a confirm dialog when a rationale
        // should be shown. The answer arrives in onRequestPermissionsResult with the type as
        // request code.
        this.pendingPermissionType = destination;
        this.pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio207659.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale drops the pending request; cancelling
                                // the dialog does the same below.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, destination);
            }
        } else {
            switch (destination) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener gets both buttons and tells them apart by which; the cancel listener
        // covers dismissal without a button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestSettingsPermission(int destination, int track) {
        // Stores the request and asks the user; OK opens the write-settings screen for this app's
        // package with request code 50, whose return lands in onActivityResult.
        this.pendingPermissionType = destination;
        this.pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app683908"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void setAsSound(int track, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row with an item, not
        // a live stream, and phone hardware for ringtones; each failure shows a toast. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here have names; any other throws
        // IllegalArgumentException.
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return typeName;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // The saved name is read with SEQUENTIAL as default. The fallbacks to the playlist, the
        // service and SEQUENTIAL apply only when the preferences are unavailable. A stored string
        // that is not a ShuffleMode name makes valueOf throw.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same scheme for repeat under REPEAT_MODE, with OFF as default and final fallback.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL draws the shuffle icon in the normal color; SHUFFLE keeps the current
        // drawable and colors it with the highlight.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS both use the repeat icon, in the normal and the highlight color;
        // ONE_TRACK switches to the repeat-one icon in the highlight.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    indicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);


                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The mode goes to the service, the page's list, the indicator and the preferences as
        // REPEAT_MODE; the toast shows only when non-empty.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view cannot be found, so saved state still
        // holds the latest title.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and kept until onStop or playTrackAt drops cached
        // views.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call and enabled only while the service holds this
        // list. With a loaded track its max is the duration, position and total time are shown, -1
        // showing 0:00, and progressTicker is scheduled while playing. The title comes from the
        // service only when the title view is not cached.
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlaylistPlaying())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        this.seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // A drag by the user seeks only while the service holds this list, but the
                    // time text follows the thumb either way; changes made in code are ignored.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter
                                    .formatTime(progress));
                        }
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // The pause button shows and play hides only when playing is true and the service holds
        // this list; otherwise the reverse.
        if ((playing) && (isPlaylistPlaying())) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event": "Audio" lowered to "audio" plus "_event".
        String eventName = "Audio"
                .toLowerCase() + "_event";
        return eventName;
    }

    private void startRefreshSpinner() {
        // With the refresh item present the spinner expands it now; otherwise startProgressPending
        // makes onCreateOptionsMenu start it later.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);

            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // Collapses the refresh item if present and clears any pending start.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    boolean isFileActuallyDownloaded(String sourceUri) {
        // True only for a bound cache service, a non-empty uri and an existing file at the cache
        // service's path for it; for example an empty uri returns false without touching the file
        // system.
        return this.audioCacheService != null
                && sourceUri != null
                && sourceUri.length() > 0
                && new File(this.audioCacheService.getPath(sourceUri)).exists();
    }

}
