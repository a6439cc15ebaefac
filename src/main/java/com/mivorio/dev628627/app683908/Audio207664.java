/*
 * Shows one playlist of audio tracks in a RecyclerView with playback controls above it. Playback
 * runs in a bound AudioService and downloads in a bound AudioCacheService, and both are connected
 * in onStart and released in onStop. The list is built straight from resource arrays or, when its
 * tracks are expandable, loaded and expanded by Audio207664_PlaylistManager, whose broadcasts
 * replace `playlist` and push it to the service. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the local and the service list. Service broadcasts update
 * the seek bar, times, title and play/pause buttons only while the service is playing this same
 * list. Row context menus lead to track info dialogs filled by background lookups, cache actions,
 * sharing, and setting a track as ringtone, notification or alarm sound through a chain of
 * permission steps.
 */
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

/**
 * Acts as the row click and row context-menu listener for PlaylistAdapter, and as the click
 * listener for every control button wired in onCreate.
 */
public class Audio207664 extends MivorioActivity implements PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener, View.OnClickListener {
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getNameResId; the share paths use it to
     * fall back to the app name when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Preferences win: the REPEAT_MODE entry is parsed, and a missing entry becomes OFF. The later
     * fallbacks to the playlist, the service and finally OFF are reached only when getPrefs
     * returns null. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode, but for shuffle: the PLAYLIST_MODE entry, SEQUENTIAL when
     * missing, then the playlist, the service, or SEQUENTIAL when preferences are unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Lowercases the fixed prefix and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Taken from the binder in onServiceConnected and null before the first connection, so most
     * handlers test it before each use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; onStart tests for null so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from bindService's return in onStart and to true again on connection; it decides whether
     * onStop calls unbindService.
     */
    private boolean cacheServiceBound;
    /**
     * Used for direct cache calls when bound; where it is null, context menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most the latest
     * run per connection reports changes.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; they are saved and restored
     * across recreation, and a null or empty value hides that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up: set before the progress dialog opens, read by
     * onPrepareDialog, and cleared when the result is shown or the lookup is cancelled. It is
     * saved with the instance state, so a recreated activity resumes the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Kept so that cancelling the progress dialog can cancel the running background lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackInfoHtml so that a live-stream URL whose status page failed goes
     * straight to the empty result; volatile so a write on another thread is seen here.
     */
    volatile String lastBadTrackHtml;
    /**
     * True when the resource track types include expandable tracks; then the list comes from the
     * playlist manager, is reloaded on restart and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean pendingStateRefresh;
    /**
     * The activity's list; null until loading finishes, replaced by the manager broadcasts, and
     * possibly the very instance the service holds after onServiceConnected adopts it.
     */
    private Playlist playlist;
    private static boolean showDefault = true;
    /**
     * Set when the activity retains state for a configuration change and reset in onPause.
     */
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; its action view is expanded
     * while the playlist expands and collapsed when that ends.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK or cancel listener runs; it gates filling the
     * dialog and is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The cache service as passed to the adapter; it is cleared on disconnect and handed to a
     * newly created adapter in refreshAdapter.
     */
    private CacheServiceHandle cacheLink;
    /**
     * Last text passed to setTitleText, saved across recreation; the Stopped and text-changed
     * handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The view fields are looked up lazily with findViewById; onStop clears seekBar and
     * trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One checker shared by all instances, consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both colors start with the same placeholder and are replaced by applyThemeColors in onCreate
     * and again in onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBindingPending is set when a bind is issued and serviceBound when it connects;
     * onStart skips binding while either is set, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;

    /**
     * Gate the context menu entries and their handlers; all start true, and the ringtone entry
     * also needs hasPhone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Background color from the toolbar swatch, applied to the controls bar.
     */
    private int toolbarColor;

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Category string matching the one passed to every Analytics call in this class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio207664_activity_title);
    }

    /**
     * Builds the now-playing line used for sharing. Non-empty album, artist and year are
     * appended in that order, comma-separated, in parentheses; for example, title "Intro", album
     * "A1" and year "Y2" give "Intro (A1, Y2)". Web links also get their URI appended. Without a
     * title, the URI alone is used, with no web-link suffix. A non-empty result is wrapped in
     * listening_to; an empty one (e.g. a null item) is returned as "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // The empty start lets the final check choose between wrapping and returning "".
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlayingText = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between parts that are present: artist "B" and year "Y" with no
                // album give "Intro (B, Y)", and year alone gives "Intro (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + artist;
                            if (hasYear) {
                                nowPlayingText = nowPlayingText + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText = nowPlayingText + year;
                            }
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // Only titled items get the URI suffix, because an untitled item already shows the
                // URI alone.
                if (audioItem.isWebUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // An item with neither title nor URI leaves the text empty, which the return turns
                // into "".
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // For example, "Intro (A1, Y2)" is passed as the argument of the listening_to string.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A ringtone request parked across dialogs and the settings screen: type 1 is ringtone, 2
     * notification, 3 alarm; index is the row. -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Parks the request, then asks for WRITE_EXTERNAL_STORAGE when it is missing; the type is
     * reused as the permission request code, so onRequestPermissionsResult can map codes 1 to 3
     * back to a ringtone type. When the permission is already granted it acts at once and clears
     * the parked request.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Only the positive button continues; the negative button or any other value drops
                // the parked request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the parked type, which equals the type passed in
                            // here.
                            ActivityCompat.requestPermissions(Audio207664.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                };
                // Back or a touch outside the dialog also drops the request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                // The same listener handles both buttons and tells them apart by `which`.
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types other than 1, 2 and 3 do nothing, but the request is still cleared below.
                case 1:
                    setAsRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here keeps a later onActivityResult from replaying this request.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission and act on the parked index only when the
     * first result is granted; an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 maps to ringtone, 2 to notification sound and 3 to alarm sound, matching the
            // context menu group ids.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes passed on to super.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and for ringtones a phone radio. Each failed check shows its own toast, and only a
     * passing item is handed to SetRingtoneService together with the playlist folder and type.
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams have no fixed file, so they are rejected with the type named in
                    // the message.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is done by SetRingtoneService; its result broadcasts arrive at
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException; every caller here passes one of the
            // three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
                "com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.action.LOAD",
                null,
                Audio207664.this,
                Audio207664_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME",
                "Audio207664_playlist.json");
        // Maximum age in milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audio207664.this, "material");
    }

    /**
     * On connection it caches the service, refreshes the seek bar and starts the blink if paused,
     * then reconciles lists. A service with no list or an empty one takes the activity's list; a
     * service holding the same list lends its instance to the activity and the adapter, so both
     * see one shared current index and state.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service instance, which is cast to
            // AudioService.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player shows the blinking time as soon as the screen connects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) blinkHandler.start();
            }

            // Without a loaded playlist only the indicators below are refreshed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service list is replaced by the activity's, starting from the
                // top without auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // A different list in the service is left playing and untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh deferred until the service is ready starts track 0 now, once.
                if (pendingStateRefresh) {
                    playTrack(0);
                    pendingStateRefresh = false;
                }
            }
            // Indicators are read from preferences, not from the service, so the saved modes
            // always win.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
    };

    /**
     * On connection it queues the cache data file, hands the service to the adapter and starts a
     * CacheSyncTask. cacheService must be set before the task runs, because doInBackground reads
     * it through the activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The same binder pattern as the play service: the service is taken from the binder's
            // reference.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // Queues the named cache file on the service; the file name is fixed for this screen.
            cacheService.queueCache("Audio207664_cache.dat");
            cacheLink = cacheService;
            // Rows need the cache to show download states; an adapter created later gets it in
            // refreshAdapter.
            if (recyclerView != null && recyclerView.getAdapter() != null) ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheLink);
            // A new task each time, because an AsyncTask can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio207664.this;
            cacheSyncTask.execute();
        }

        // Clearing cacheLink makes refreshAdapter skip handing a dead cache to a new adapter.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheLink = null;
        }
    };

    /**
     * Shows the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clearing these first keeps onSaveInstanceState from saving the item again, so a
        // recreated activity does not restart a finished lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The dialog work is posted so it runs on the handler's main thread, whatever thread calls
        // this method.
        if (handler != null) handler.post(new Runnable(){
            public void run() {
                // Removing the progress dialog, not just dismissing it, makes the next showDialog
                // call create it again.
                removeDialog(Audio207664_GettingTrackInfoDialog_ID);
                // StreamInfo.empty() is compared by reference; both it and null produce the
                // title-and-description dialog. A status of 0 shows as offline, any other value as
                // online.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // With a song title, station title "Station" and song "Tune" become "Station",
                    // a blank line, then "Tune".
                    if (streamInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // The stream section is five lines: status, current and unique listeners,
                    // peak, maximum and bitrate.
                    trackInfoShoutcast = streamInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                    trackInfoShoutcast += newLine;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                    trackInfoShoutcast += newLine;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                    trackInfoShoutcast += newLine;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                    trackInfoShoutcast += newLine;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                // This path always blanks artist, album and year, so those sections stay hidden in
                // the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                // A new result always opens at the top; only a restored dialog reuses a saved
                // scroll position.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog builds the dialog once through onCreateDialog and fills it through
                // onPrepareDialog each time it is shown.
                showDialog(Audio207664_TrackInfoDialog_ID);
                // The diagnostic only records whether the item's URL is still outside the bad-URL
                // mark.
                if (isNewTrackInfoHtml(audioItem.uri)) {
                    Analytics.trackDiagnostic("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackDiagnostic("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * Dispatches on the view id to the play, pause, stop, previous, next, shuffle and repeat
     * controls.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the activity's list to the service and starts at that list's
                // current index, or at 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // The service supplies its own action strings, and the intent targets the
                // service's own class.
                final Intent service = new Intent(audioService.getPlayAction(), null, Audio207664.this, audioService.getClass());
                // With no playlist the index sent is 0.
                service.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
                startService(service);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio207664");
            }
        } else if (id == R.id.pause) {
            // Pause and stop act only with a connected service; nothing happens otherwise.
            if (audioService != null) {
                final Intent service = new Intent(audioService.getPauseAction(), null, Audio207664.this, audioService.getClass());

                startService(service);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent service = new Intent(audioService.getStopAction(), null, Audio207664.this, audioService.getClass());

                startService(service);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves the track itself; otherwise only the local
            // index moves and the rows redraw to show the new current row.
            if (isPlayingThisPlaylist()) {
                final Intent service = new Intent(audioService.getPreviousAction(), null, Audio207664.this, audioService.getClass());

                startService(service);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio207664.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent service = new Intent(audioService.getNextAction(), null, Audio207664.this, audioService.getClass());

                startService(service);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio207664.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The two shuffle modes toggle, based on the saved mode rather than the playlist's.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays; it re-posts itself only while isPlaying is
     * true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows "0:00" as the time.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Posted on the seek bar, so the next tick runs on the main thread.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Row clicks play that row; negative indices are ignored.
     */
    @Override
    public void onAudioItemClick(int index) {
        // Only non-negative row indices start playback.
        if (index >= 0) {
            playTrack(index);
            // Report play event
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio207664");
        }
    }

    /**
     * Each entry carries its action as the group id and the row index as the item id;
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateAudioItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            // An invalid index builds an empty menu.
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item, which also supplies the
                    // header title.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, the same check setAsRingtoneType
                // applies.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id the action. An id of -1 is not one of these
     * row entries and goes to super, as does any unknown group through the default branch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        // A row index of -1 means the item did not come from a row menu.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: { // ringtone
                    if (ringtoneEnabled) {
                        // Settings permission comes first (API 23 and up), then storage
                        // permission; both paths park the type and index.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: { // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }

                    }
                    break;
                }
                case 4: { // share
                    if (shareEnabled) {
                        // Stays null on any failure, so the share activity starts only after an
                        // item was found.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // An item with no title or URI falls back to "listening to" plus
                                // the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(Audio207664.this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio207664.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio207664.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                // Groups 14 and 15 both just play the row and report a play event.
                case 14: { // play
                    playTrack(index);
                    // Report play event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio207664");
                    break;
                }
                case 15: { // play from here
                    playTrack(index);
                    // Report play event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio207664");
                    break;
                }
                case 16: { // pause
                    // Make sure it's the current item that's actually paused.
                    if (audioService != null && playlist != null) {
                        // The service's current track is paused only when the service holds this
                        // list and the row is its current index.
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matches = playlist.isSameAs(servicePlaylist);
                        if (matches) {
                            matches = playlist.isCurrentIndex(index);
                            if (matches) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                final Intent service = new Intent(audioService.getPauseAction(), null, Audio207664.this, audioService.getClass());
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                case 17: { // stop
                    // Make sure it's the current item that's actually stopped.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matches = playlist.isSameAs(servicePlaylist);
                        if (matches) {
                            matches = playlist.isCurrentIndex(index);
                            if (matches) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                final Intent service = new Intent(audioService.getStopAction(), null, Audio207664.this, audioService.getClass());
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                case 18: { // reset position
                    // Rewinds the player for the current row; for any other row only the cached
                    // progress is reset, and only with a bound cache.
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        // Only rewind the player when this item is the one currently loaded.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Cleared before seeking so the service does not resume from a stored
                            // position.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setItemProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // The lookup itself starts in onPrepareDialog, which reads pendingTrackInfoItem
                // when the progress dialog opens.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(Audio207664_GettingTrackInfoDialog_ID);
                        }
                    }
                    break;
                }
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download entries act only on downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // A bound cache is called directly with autoplay true; otherwise an
                            // intent carries the URI and AUTOPLAY extra to the cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Use intent instead
                                final Intent service = new Intent(
                                        "com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", true);
                                startService(service);
                            }
                            // Report play event
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio207664");
                        }
                    }
                    break;
                }
                case 12: { // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same check as download-and-play, but with autoplay false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                // Use intent instead
                                final Intent service = new Intent(
                                        "com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    // Cancelling needs the bound cache; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting works bound or unbound, the latter through a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                // Use intent instead
                                final Intent service = new Intent(
                                        "com.mivorio.dev628627.app683908.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                service.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return super's answer directly and skip the handled flag.
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group counts as handled, even when its checks did nothing.
            handled = true;
        } else {
            // Items without a row index are offered to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private Toast toast = null;

    /**
     * One Toast is reused so a new message replaces the shown text instead of queuing behind it;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and refilled on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the local list and the service list, shuffles each when turning shuffle on,
     * saves the mode under PLAYLIST_MODE and toasts a non-empty message. Menu paths pass null, so
     * they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // Without a local list only the service list and the preference change.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list can be the same list or another one; both get the mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When no local list exists, the service list is shuffled unconditionally.
                boolean updated = true;
                if (playlist != null) {
                    // A service list that already shares the local order is not shuffled a second
                    // time.
                    updated = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (updated) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the saved mode is in place before any later read.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // Empty or null messages skip the toast.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it primary; sequential and any other mode
     * restore the icon and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle has no icon of its own, so only the tint changes.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the indicator, saves it under
     * REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The service gets the mode even when it holds another list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in secondary; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK switches to the repeat-one drawable.
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`; cancelling goes to
     * the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Uses the support AlertDialog builder so the dialog follows the app theme.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Ids passed to showDialog and removeDialog for the two track info dialogs.
     */
    static final int Audio207664_TrackInfoDialog_ID = 2;
    static final int Audio207664_GettingTrackInfoDialog_ID = 3;

    /**
     * Builds each dialog once; the platform keeps it until removeDialog, and onPrepareDialog
     * refreshes it before each show.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The track info view is inflated here and kept in trackInfoView so onPrepareDialog
            // and onSaveInstanceState can reach it.
            case Audio207664_TrackInfoDialog_ID: {
                LayoutInflater inflater = LayoutInflater.from(Audio207664.this);
                // Inflated with no parent because the dialog hosts it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(Audio207664.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            } // onClick
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } // onCancel
                        })
                        .create();
                break;
            }
            // An indeterminate progress dialog stays up while the lookup runs.
            case Audio207664_GettingTrackInfoDialog_ID: {
                ProgressDialog progressDialog = new ProgressDialog(Audio207664.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling ends the running lookup and removes the dialog so the next request
                // creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // If no task is recorded, cancelling leaves the fields as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Audio207664_GettingTrackInfoDialog_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show of a managed dialog, so it fills the track info views or starts a
     * lookup every time.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog first, then this class fills it.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Audio207664_TrackInfoDialog_ID: {
                // Filled only while showingTrackInfo is set and the view exists. Each section has
                // a heading, a divider and a text view: all three show when the value is non-empty
                // and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // The artist, album, year, stream and description sections repeat the same
                    // show-or-hide pattern.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A null or empty value hides the heading, divider and text alike.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY holds the restored position, or 0 for a new result.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The posted runnable reads trackInfoScrollY when it runs, not
                                // when it is posted.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    } // run
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case Audio207664_GettingTrackInfoDialog_ID: {
                // Runs each time the progress dialog is shown, and starts the lookup for
                // pendingTrackInfoItem. Live streams fetch the HTML status unless this URL failed
                // before. A missing or invalid status page records the URL in lastBadTrackHtml, so
                // later requests go straight to the empty result. Other items read their tags from
                // the asset or from the URI; an asset that cannot be opened shows only title and
                // description.
                final AudioItem audioItem = pendingTrackInfoItem;
                // A missing item, for example after a lost restore, takes the error path at the
                // end.
                if (audioItem != null) {
                    // Live streams get status information from an HTML page rather than from tags.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewTrackInfoHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            // The callback receives the item so the result can be tied to it.
                            HtmlTrackInfoLoader htmlLoader = new HtmlTrackInfoLoader(new TrackInfoLoaderCallback(this, audioItem));
                            trackInfoTask = htmlLoader;
                            htmlLoader.execute(new String[]{audioItem.uri});
                        } else {
                            // A URL already marked bad skips the fetch and shows only the title
                            // and description.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Non-stream items keep the item parked until the metadata callback
                        // reports back.
                        pendingTrackInfoItem = audioItem;
                        // One listener serves both the asset task and the URI task.
                        final TrackInfoListener metadataListener = new TrackInfoMetadataCallback(this, audioItem);
                        // Bundled assets are read through an AssetFileDescriptor; everything else
                        // is read from its URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // When the playlist folder is set, asset names are relative to it.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A page recreated while its list still loads has no folder yet,
                                // so the asset is not found and the item is shown.
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                // openFd also fails for assets stored compressed in the APK, and
                                // that failure lands in the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // On failure the lookup state is cleared and the fallback is
                                    // posted, so the dialog work stays on the main thread.
                                    handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are not assets are read from their URI by ArtworkTask.
                            ArtworkTask artworkTask = new ArtworkTask(metadataListener);
                            trackInfoTask = artworkTask;
                            artworkTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed through a post
                    // rather than from inside onPrepareDialog, and a toast tells the user.
                    if (handler != null) {
                        // The runnable takes the activity so it can reach the dialog and toast.
                        handler.post(new TrackInfoUnavailableRunnable(this));
                    }
                    // The diagnostic records the missing item, not the lookup result.
                    Analytics.trackDiagnostic("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * A null URL counts as bad. Only the last failing URL is remembered, so a second failure
     * replaces the first mark.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastBadTrackHtml);
    }

    /**
     * Ends a lookup: no task or item is left in flight, and the dialog opens scrolled to the top.
     */
    void clearTrackInfo() {
        // Field resets only; the caller decides which dialog to show next.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * True only with a bound cache, a non-empty URI and an existing file at the cache's path for
     * that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track valid in it. If
     * the service holds a list that isSameAs rejects, the method returns without touching the
     * service, so that other list keeps playing. If the service has no list at all, the new one is
     * handed over directly. When called from the receivers, `playlist` has already been set to
     * newPlaylist, so the isEqualTo test compares the service list with the incoming list
     * itself.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new list.
        if (audioService != null && newPlaylist != null) {
            // A service with no list skips the checks and simply takes the new list below.
            Playlist servicePlaylist = audioService.getPlaylist();
            // The track-matching below runs only when the service already holds some list.
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Keep the service on its current track when the new list replaces the one it is playing.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Returning here leaves the service's other list unchanged.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own current index and keeps it when that index
                    // still holds the playing track.
                    int newListIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by URI. For example, a track at index 4 in the old list found at index
                    // 2 in the new one makes 2 the new current index.
                    if (newListIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(newListIndex), audioService.getCurrentItem())) {
                        // With no current item the index stays -1 and the new list's index is left
                        // alone.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // Matching the whole item is tried first; the URI match is the
                            // fallback.
                            newListIndex = newPlaylist.indexOf(serviceTrack);
                            if (newListIndex == -1) {
                                // URI matching finds the track even when other fields differ
                                // between the two lists.
                                newListIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            newListIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list is ignored.
                    if (newPlaylist.isValidIndex(newListIndex)) newPlaylist.setCurrentIndex(newListIndex);
                }
                // The new list inherits the service's playback state so rows show it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached only when the service has no list or passed the same-list checks; playback
            // starts from the top of any newly started track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's results: LOADED and EXPANDED install the list, NOT_LOADED starts an
     * expansion, and ERROR with ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action picks one of five branches; SAVED has no effect.
            String action = intent.getAction();
            // Installing a loaded list reads the saved modes, syncs the service, refreshes the
            // rows and indicators, saves the list and updates the seek bar.
            if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before `playlist` is replaced below. It records whether
                // the service was on the activity's previous list, or had no list. Only in that
                // case is the loaded list forced onto the service; a service busy with another
                // list is left alone. applyNewPlaylist can only be true when audioService is
                // non-null, and the later dereference relies on that.
                boolean applyNewPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    applyNewPlaylist = servicePlaylist == null
                                || servicePlaylist.isSameAs(playlist);
                }
                // Modes are read before `playlist` is replaced, so the loaded list takes the
                // user's saved settings rather than its own.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The list is read from the manager's static holder; the broadcast itself carries
                // no list.
                Playlist loadedPlaylist = Audio207664_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced before the adapter refresh so a playing track keeps its place in the
                    // new list.
                    syncServicePlaylist(playlist);
                    // Creates the adapter on first load or gives the existing one the new list.
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the list back through the manager right after loading.
                    savePlaylist();
                    // Forced only when the service was on the activity's previous list or had
                    // none.
                    if (applyNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Runs only after a list was installed.
                    updateSeekBar();
                    // The blink restarts for a paused service that plays this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, without saving, because the expand request already
                // asked the manager to save afterwards.
                boolean applyNewPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    applyNewPlaylist = servicePlaylist == null
                                || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio207664_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (applyNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Without a status extra the error is ignored.
                String status = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING acts.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives STATUS_CHANGE, DOWNLOADED and ALREADY_IN_CACHE alike and redraws every row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it.
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            // All rows are redrawn, since the broadcast is not mapped to a single position first.
            if (adapter != null) adapter.notifyDataSetChanged();
            // "Download and play" on a row of this list plays it as the page's own Play does
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI")) : -1;
            // Plays only a row found in this list, and only when the AUTOPLAY extra is true; it is
            // false when absent.
            if (index >= 0 && intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false)) {
                playTrack(index);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list, so another
     * screen's playback leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same-list test is repeated for each broadcast, since the service can switch
            // lists at any time.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.STATE");
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the service's title, the pause button and a zeroed time,
                        // and stops any blink.
                        case Preparing: {
                            if (audioService != null) {
                                // The title comes from the service, since the broadcast carries
                                // only the state.
                                setTitleText(audioService.getNowPlayingText());
                            }
                            // Passing true shows the pause button, as long as this list is still
                            // the one playing.
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The seek bar restarts at 0 for the new track.
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // updateSeekBar also restarts the once-a-second progress polling.
                        case Playing: {
                            // It also refreshes the maximum, times and buttons from the service.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // The play button returns and the time label starts blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) blinkHandler.start();
                            break;
                        }
                        // Stopped resets the bar and times, shows the play button and stops the
                        // blink.
                        case Stopped: {
                            // onStop clears seekBar, so it may need looking up again here.
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A real title is cleared on stop; the no_track message is kept as
                            // shown.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows redraw after any state change so the current row shows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped while the seek bar is not looked up.
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev628627.app683908.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                } else if ("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track; while the service is stopped, a real title
                    // replaces an existing real title with "".
                    String text = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.NOW_PLAYING_TEXT");
                    // The no_track string stands in for a null or empty text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // The blanking applies only to a stopped service and a status that is not
                        // no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTitleText(text);
                } else if ("com.mivorio.dev628627.app683908.broadcast.ERROR".equals(action)) {
                    // Only a non-null message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the lookup and dialog fields so onCreate can reopen the track info dialog or resume a
     * lookup after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A finished or cancelled lookup has cleared the item, so no key is written for it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog only while it is shown; otherwise no
        // scroll key is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Kept in the field too, so a later onPrepareDialog in this instance scrolls back
                // to it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved unconditionally; null values simply round-trip as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are saved so the spinner and menu item survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Records that state is being retained before delegating to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Cleared again by onPause.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists react: an EXPANDED status starts a new expansion, and SAVED reloads
     * the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Plain resource lists need nothing on restart.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // The status is read from the manager, not from this activity's fields.
            PlaylistStatus status = Audio207664_PlaylistManager.getStatus(Audio207664.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is one day; anything older is not loaded.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the player type, binds both services when not already bound and registers the four
     * receivers. The order lets the seek bar refresh at the end see whatever is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(Audio207664.this);
        // Guarded so a bind still in progress is not issued twice.
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            // The bind intent carries the START action and player type 0.
            final Intent service = new Intent("com.mivorio.dev628627.app683908.audio.action.START", null, Audio207664.this, AudioService.class);
            service.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running.
            bindService(service, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag becomes true as soon as bindService accepts the request, before the connection
        // arrives.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Registered here and unregistered in onStop, so service broadcasts reach the screen only
        // while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.ERROR");
            // Intent filters with the DEFAULT category match only broadcasts that include it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Ringtone results are registered the same way.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Cache status broadcasts drive row redraws and download-then-play.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        // Playlist manager results can arrive at any time while started.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from a service that may already be connected.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters every receiver and clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable lists are saved here; resource lists are rebuilt on each create.
        if (playlistExpandable && !Audio207664_PlaylistManager.isSaving(Audio207664.this)) {
            savePlaylist();
        }
        // Cancelled before unbinding so the task stops working with the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or still pending binding is unbound.
        if (serviceBound || serviceBindingPending) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }
        // Unbinding happens whenever a bind was accepted, even if it never connected.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Receivers are unregistered and their fields nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the blink so no runnable keeps touching the hidden label.
        if (blinkHandler != null) blinkHandler.stop();
        // Cleared so views are looked up again after the screen restarts.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner; a running expansion reopens it through onCreate or
        // onCreateOptionsMenu.
        hideRefreshAction();
    }

    /**
     * Below API 23 the WRITE_SETTINGS check does not apply and the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // From API 23, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * WRITE_SETTINGS step of the ringtone flow, used on API 23 and up when canWriteSettings is
     * false. Confirming opens the system settings screen for this package. Only the parked type
     * and index carry the request across; onActivityResult (request code 50) then resumes with
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // Parked before the dialog so onActivityResult can continue the request.
        pendingRequestType = type;
        pendingRequestIndex = index;

        // Only the positive button opens the settings screen; any other choice drops the request.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the per-app screen for granting WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI limits the screen to this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app683908"));
                        // Request code 50 is what onActivityResult looks for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog drops the parked request.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Resumes the ringtone flow after the settings screen, whatever result code it returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen's request code 50 is handled here.
        if (requestCode == 50) {
            // The permission is checked again, since the result code does not say whether it was
            // granted.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                // Denied settings permission drops the parked request.
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        // Every result is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the adapter on first use or gives the current list to the existing one, restores the
     * saved list position and, when a refresh is pending, starts track 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // A first-time adapter takes this activity for its three listeners and gets the cache
            // if one is connected.
            if (adapter == null) {
                // The row layout is specific to this screen.
                recyclerView.setAdapter(new PlaylistAdapter(Audio207664.this, Audio207664.this, Audio207664.this, playlist, R.layout.audio_list_row_audio207664));
                // A cache that connected before the adapter existed is handed over here.
                if (cacheLink != null) ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheLink);
            } else {
                // Later calls keep the adapter and only change its list.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // The activity's own preferences hold the scroll position, separate from the shared
            // mode preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // With no saved value the list scrolls to the top.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            // The deferred start needs a list and a connected service.
            if (pendingStateRefresh
                    && playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                // Playback starts when the service is stopped, or paused on another list; a pause
                // on this list is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                // Cleared whether or not playback started, so it runs once.
                pendingStateRefresh = false;
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes for this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev628627.app683908.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row and, with a list, its state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Fully visible rows are used, so a partly scrolled row does not count.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously during onPause.
                    ed.commit();
                }
            }
        }
    }

    /**
     * A device counts as having a phone when its phone type is not NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager returns true.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner at once when the menu exists; otherwise it defers to onCreateOptionsMenu
     * through startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The flag replays the spinner once the menu item is found.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Places an empty list built from the path and saved modes into the manager's holder, then
     * sends the resource array ids so the manager fills it. It asks for a save afterwards and
     * shows the spinner. The application context keeps the intent independent of this activity.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.action.EXPAND",
                null,
                Audio207664.this.getApplicationContext(),
                Audio207664_PlaylistManager.class);
        // The expander builds the placeholder list with this screen's path, modes and owner class.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio207664/playlist_683908_628627_207664";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The placeholder is set before the service starts, so it is already in place when the
        // manager runs.
        Audio207664_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four arrays hold files, titles, descriptions and track types, read by the manager.
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio207664_track_files);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio207664_track_titles);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio207664_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio207664_track_types);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME",
                "Audio207664_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    /**
     * The intent carries only the file name, so the list goes through setCurrentPlaylist, set
     * before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev628627.app683908.Audio207664.PlaylistManager.action.SAVE",
                null,
                Audio207664.this,
                Audio207664_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME",
                "Audio207664_playlist.json");
        // A null playlist is passed through as it is.
        Audio207664_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both exist and the service's list isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Marks the row current, then plays it through the service when the adapter has an item there
     * and the service is connected; otherwise only the index changes.
     */
    private void playTrack(int index) {
        // The index is set even when playback cannot start.
        if (playlist != null) playlist.setCurrentIndex(index);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter means nothing plays.
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;
        // Without a connected service, only the current index changes.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent service = new Intent(audioService.getPlayAction(), null, Audio207664.this, audioService.getClass());
            // The row index tells the service which track to play.
            service.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", index);
            startService(service);
            // Clearing the title view makes updateSeekBar set the title from the service again.
            trackTitleView = null;
            // An unbound service is bound with the same play intent; the connection callback
            // refreshes the controls.
            if (!serviceBound) {
                serviceBindingPending = true;
                bindService(service, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        // BlinkHelper decides when each tick runs; each run flips the label once.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped only while the label exists.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A true value is trusted only when this list is playing; exactly one of play and pause ends
     * up visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another list shows the play button here.
        if (isPlaying) isPlaying = isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is recorded even when the title view is not found.
     */
    private void setTitleText(String text) {
        // Recorded first so a saved instance keeps the text.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label is looked up lazily and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar again on each call and enables it only while this list is playing.
     * With a loaded track it sets the maximum, times and title and restarts polling; the listener
     * seeks only on user drags.
     */
    private void updateSeekBar() {
        // Always re-fetched, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Any other case disables the bar so it cannot seek another list.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before a track loads the bar shows 0.
                if (audioService.isTrackLoaded()) {
                    // The maximum is the track's duration, in the same unit as the positions.
                    seekBar.setMax(audioService.getDuration());

                    // Set only when the title view is not cached, for example after playTrack
                    // cleared it.
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0 and "0:00".
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Polling starts one second from now; progressUpdater keeps re-posting while
                    // playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // No track yet: progress sits at 0.
                    seekBar.setProgress(0);
                }
                // Only user drags seek; programmatic progress updates pass fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress,
                                                  final boolean fromUser) {
                        // The label follows the drag even when the service is on another list and
                        // no seek happens.
                        if (fromUser && audioService != null) {
                            boolean canSeek = isPlayingThisPlaylist();
                            if (canSeek) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // Buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled bars ignore touches.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The layout hosts the controls stub, the list and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires buttons and the list, restores track info state, then builds
     * the list from resources or starts a load unless the manager is already loading. It finishes
     * with volume, ad, rotation and theme setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio207664_activity_title);
        // The controls are a ViewStub inflated once here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A failed inflation hides the stub.
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Each control gets this activity as click listener if present in the layout.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // The list is expected in the layout; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on adapter contents.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name has not been resolved yet; an existing value is kept.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(Audio207664.this);
        }

        // Set when a lookup or open dialog is being restored.
        boolean trackInfoPending = false;
        // A fresh start skips restoring and uses the field defaults.
        if (savedInstanceState != null) {
            // Restore the track info dialog state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a running lookup or an open dialog counts as pending.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A deferred refresh never carries across recreation.
        pendingStateRefresh = false;
        // When the manager is not already loading, this instance decides how to get the list.
        if (!Audio207664_PlaylistManager.isLoading(Audio207664.this)) {
            // Expandable tracks in the resources send the list through the manager.
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio207664_track_types, R.array.Audio207664_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old limit normally; 0 while a track info dialog or lookup is being
                // restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Plain resource lists are built directly, with the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio207664/playlist_683908_628627_207664";
                // fromResources reads the same four arrays the manager gets when expanding.
                Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Audio207664_track_files,
                        R.array.Audio207664_track_titles,
                        R.array.Audio207664_track_descriptions,
                        R.array.Audio207664_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The built list is installed at once, with no broadcast involved.
                playlist = builder.build();
                // Creates the adapter now, since no broadcast will do it.
                refreshAdapter();
            }
        } else {
            // A load already in progress keeps restored flags; a fresh start computes them from
            // the resources.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.hasExpandableTracks(
                    this, R.array.Audio207664_track_types, R.array.Audio207664_track_files);
                playlistExpandable = needRefreshAction;
            }
            // A running expansion shows the spinner, deferred if the menu is not built yet.
            if (Audio207664_PlaylistManager.isExpanding(Audio207664.this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into the content layout.
        AdManager.setupContentAd(Audio207664.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display is read through the window manager.
        Display display = ((WindowManager) Audio207664.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so refreshAdapter can restore the position later.
        savePlaybackState();
        // Reset after any retained-state phase.
        configurationRetained = false;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Unknown repeat modes keep the "off" entry.
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, shows share as an always-visible action or removes it, keeps the refresh
     * item only when needed and replays a deferred spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action shows as icon and text when there is room.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action the item is removed and refreshMenuItem is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload is given the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Menu actions: refresh, shuffle and repeat choices, current-track notice, stop and share;
     * unhandled items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the list position before the list is replaced.
            case R.id.refresh: {
                // Saved first, so the position survives the reload.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                // Report refresh event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio207664");
                Analytics.trackDiagnostic("Audio", "Refresh", null);
                break;
            }
            // The shuffle entries leave handled false, so super also sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries act only with a list loaded.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio207664.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop needs a connected service; the item counts as handled either way.
            case R.id.stop:
            {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, Audio207664.this, audioService.getClass()));
                handled = true;
                break;
            }
            // The share text comes from the service's title plus the URI for web links, else from
            // the local current item, else from the app name.
            case R.id.share: {
                String text = "";
                // A track loaded in the service takes priority over the local list.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Web links append their URI after the title.
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Falls back to the local list's current item when the service has no track.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to "listening to" plus the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(Audio207664.this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A color of -1 derives primary from the toolbar theme; any other value is used as primary.
     * Secondary derives from primary when a toolbar theme exists and equals primary otherwise;
     * buttons and labels use primary and the two indicators secondary.
     */
    private void applyThemeColors(int color) {
        // Without a toolbar theme, primary keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        // Secondary defaults to primary.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The theme derives secondary from primary.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // Each control is tinted only if present in the inflated layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        } // if
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        } // if

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        } // if

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        } // if

        // Indicators start in secondary; updateShuffleIndicator and updateRepeatIndicator switch
        // an active one to primary.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        } // if

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        } // if
    }

    /**
     * The swatch color paints the controls bar unless it is -1; the default primary color then
     * reapplies all tints.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultPrimaryColor) {
        // -1 leaves the bar's background unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Tints are recomputed from the swatch's default primary color.
        applyThemeColors(defaultPrimaryColor);
    }

    /**
     * Reconciles cache entries with the list in the background, then redraws the rows on the main
     * thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the list and both services through it.
         */
        Audio207664 activity;

        /**
         * With the play service it resets missing completed files, starts queued auto-downloads,
         * stops stale playing entries and sets the current row's status. Without it only the
         * missing-file pass runs. Both loops stop early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a list or cache service nothing changes.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preference flags are read once for the whole pass.
                boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // The play service allows the per-item status pass.
                if (activity.audioService != null) {
                    // Another list playing leaves no current row in this list.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item stands in so isSameTrack has something to compare.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The cancel check lets onStop stop the loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            // Only URIs the cache knows are checked.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Drop cache entries whose file is no longer available.
                                if (cacheItem.isComplete && !(keepDownloads && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only queued entries auto-download, and only downloadable
                                // non-live ones.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A playing or streaming entry that is not the current row
                                    // here is marked stopped.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the service: streaming, playing or paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the play service only stale completed entries are reset.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // A completed entry stays complete only when downloads are kept and
                            // its file still exists.
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).isComplete
                                    && !(keepDownloads && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // Boxed to a Boolean for onPostExecute.
            return changed;
        }

        /**
         * Cancellation needs no cleanup.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when the task was not cancelled and at least one entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
