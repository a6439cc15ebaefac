/*
 * Lists one playlist of audio tracks above the player controls, while playback runs in
 * AudioService and downloads run in AudioCacheService, both bound in onStart and unbound in
 * onStop. The list is built at once from resource arrays or, when those hold expandable tracks,
 * loaded or expanded by Audio207704_PlaylistManager, which hands it back through a static slot
 * plus a broadcast. Receivers registered in onStart carry player, cache and playlist events into
 * the views, and most player events count only while isPlaylistActive holds. Shuffle and repeat
 * choices persist in shared preferences. Row context menus set sounds through a permission chain,
 * share a track, or show track info.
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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks, so a
 * row tap arrives in onAudioItemClick and a row's long-press menu is built in
 * onCreateAudioItemContextMenu.
 */
public class Audio207704 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar background color other than -1 from onToolbarSwatchReady; the music
     * controls strip is painted with it.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is absent, so it
     * survives recreation as StatusText. The Stopped and now-playing branches compare it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set when the audio connection is made and cleared only in onDestroy, so after onStop it may
     * still point at the service; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set from the bindService return value in onStart, before the connection callback fires, so
     * onStart never binds twice and onStop knows it must unbind.
     */
    private boolean cacheConnected;
    /**
     * Stays set after a disconnect, unlike cacheLink, which onServiceDisconnected and onStop
     * clear; CacheSyncTask and the download menu items use this field.
     */
    AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One sync runs per cache connection; onStop cancels it, and its loop checks for cancellation
     * between items.
     */
    private Audio207704.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once, when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo; zero whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the info dialog's sections, and a null or empty one hides its heading, line
     * and text. They are kept in the saved state, so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, and saved as GettingTrackInfo so a recreated page can start the lookup
     * again; it is cleared once a result is shown or the lookup is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup; cancelling the progress dialog or destroying the page cancels it
     * and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri equal to this one skips the HTML lookup in onPrepareDialog and gets empty stream info.
     * volatile makes a write from any thread visible to the UI thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold expandable tracks; the list then comes from the playlist
     * manager, is saved in onStop, and is reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next audio connection or adapter refresh starts track 0 and clears it;
     * onCreate starts it at false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null before the menu exists or after the refresh action was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed. onCreateOptionsMenu replays it, and
     * it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK button and its cancel clear it. onCreate uses it to
     * load the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list, which may be a different object from the service's;
     * isPlaylistActive tells whether the two match.
     */
    private Playlist playlist;
    /**
     * The cache handle given to the playlist adapter; null while the cache service is not
     * connected.
     */
    private CacheServiceHandle cacheLink;
    /**
     * The cached views below are looked up lazily by their setters. onStop drops seekBar and
     * titleView, so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId = -1;
    /**
     * -1 means no request is waiting. These hold the menu group (1 to 3) and the row across the
     * rationale dialog, the system settings screen and the permission prompt.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so rapid mode changes update a single toast instead
     * of building new ones.
     */
    private Toast toast = null;
    /**
     * Initial tint values; applyControlColors replaces both at the end of onCreate and again on
     * every toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindingRequested is set before bindService, so onStart and playTrack do not bind a second
     * time while the connection is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These switches gate both the context menu items and their handlers. All start enabled, and
     * shareOptionEnabled governs the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Reconciles the activity's playlist with the service's when the binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef leads to the running AudioService.
            Audio207704.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio207704.this.serviceBound = true;
            // Refreshing here puts position, duration and title on screen as soon as the service
            // is reachable.
            Audio207704.this.updateSeekBar();
            // A track already paused at bind time makes the time label blink at once, as the
            // Paused broadcast would.
            if (Audio207704.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio207704.this.startBlinking();
            }
            if (Audio207704.this.playlist != null && Audio207704.this.audioService != null) {
                Playlist servicePlaylist = Audio207704.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When isSameAs matches, the service's non-empty list wins: the activity
                    // adopts that object so both share the current index and state. A list that
                    // does not match is left alone, and isPlaylistActive then stays false.
                    if (Audio207704.this.playlist.isSameAs(servicePlaylist)) {
                        Audio207704.this.playlist = servicePlaylist;
                        Audio207704.this.audioService.startPosition = 0;
                        Audio207704.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio207704.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives the activity's list at
                    // position 0, without auto resume.
                    Audio207704.this.audioService.setPlaylist(Audio207704.this.playlist);
                    Audio207704.this.audioService.startPosition = 0;
                    Audio207704.this.audioService.setAutoResume(false);
                }
                // Checked only after the lists are reconciled, so track 0 plays from the list the
                // service now holds.
                if (Audio207704.this.pendingRefresh) {
                    Audio207704.this.playTrack(0);
                    Audio207704.this.pendingRefresh = false;
                }
            }
            Audio207704.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio207704.this.serviceBound = false;
        }
    };
    /**
     * Starts cache bookkeeping each time the cache service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio207704.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio207704.this.cacheConnected = true;
            // Asks the service to queue the cache data named for this page, Audio207704_cache.dat.
            Audio207704.this.cacheService.queueCache("Audio207704_cache.dat");
            Audio207704.this.cacheLink = Audio207704.this.cacheService;
            if (Audio207704.this.playlistView != null && Audio207704.this.playlistView.getAdapter() != null) {
                ((PlaylistAdapter) Audio207704.this.playlistView.getAdapter()).setCache(Audio207704.this.cacheLink);
            }
            // Each connection starts a new CacheSyncTask; onStop cancels the running one.
            Audio207704.this.cacheSyncTask = Audio207704.this.new CacheSyncTask();
            Audio207704.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio207704.this.cacheConnected = false;
            Audio207704.this.cacheLink = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time label and then flips blinkVisible; the tick rate
            // belongs to BlinkHelper.
            if (Audio207704.this.currentTimeView != null) {
                if (Audio207704.this.blinkVisible) {
                    Audio207704.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio207704.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio207704.this.blinkVisible = !Audio207704.this.blinkVisible;
            }
        }
    });
    /**
     * Posts itself again 1000 ms later only while isPlaying holds, so the loop ends on its own
     * after a pause or stop; updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio207704.this.audioService != null) {
                if (Audio207704.this.seekBar != null) {
                    int position = Audio207704.this.audioService.getCurrentPosition();
                    // -1 means the service has no position, and the label then reads 0:00.
                    if (position != -1) {
                        Audio207704.this.seekBar.setProgress(position);
                        Audio207704.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        Audio207704.this.seekBar.setProgress(position);
                        Audio207704.this.setCurrentTimeText("0:00");
                    }
                    if (Audio207704.this.audioService.isPlaying()) {
                        Audio207704.this.seekBar.postDelayed(Audio207704.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", plus " " and the uri when the item is a shareable link. An item
     * without a title uses its uri alone, and an item with neither yields an empty string. A
     * non-empty result is formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts present go inside the parentheses, joined by ", ". With artist
                // "B" alone the result is "Song (B)"; with no album, artist or year there are no
                // parentheses, and "Song" stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A web item also carries its uri after a space, so the shared text points at the
                // stream or page itself.
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty result stays empty so callers can substitute the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * permissionType is the context menu group: 1 ringtone, 2 notification, 3 alarm. It doubles as
     * the permission request code, so onRequestPermissionsResult switches on the same 1..3. When
     * storage access is already granted the sound is set at once, and group 3 maps to sound type
     * TYPE_ALARM.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        this.pendingRequestType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means write access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform reports true here after an earlier refusal in which the user did not
            // ask to stop being prompted, so the reason is explained before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer except positive, and a cancel, clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio207704.this.pendingRequestType = -1;
                                Audio207704.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingRequestType when OK is
                                // pressed, and that field still holds the menu group set on entry.
                                ActivityCompat.requestPermissions(Audio207704.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio207704.this.pendingRequestType);
                                break;
                            }
                            default: {
                                Audio207704.this.pendingRequestType = -1;
                                Audio207704.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio207704.this.pendingRequestType = -1;
                        Audio207704.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // When no explanation is due, the prompt comes at once, and the answer arrives in
                // onRequestPermissionsResult under the same group code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // With access already granted the sound is set without a prompt. An unknown group does
            // nothing, and the pending fields are still cleared below.
            switch (permissionType) {
                case 1: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, accepting it only when it is
     * younger than freshness milliseconds; callers pass 86400000 (24 hours) or 0. The answer comes
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long freshness) {
        Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.action.LOAD", null, this, Audio207704_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207704_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(intent);
    }

    /**
     * StreamInfo.empty() is compared by reference, so only that exact object counts as "no
     * stream info".
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A current song title is added after a blank line: item "Radio" with song "Tune"
            // gives "Radio", two line breaks, then "Tune".
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline (any nonzero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners, then bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so those dialog sections stay hidden;
        // only the description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog work to the handler so
     * it runs on the main thread. There progress dialog 3 is discarded, so the next request builds
     * a new one; the fields are filled, and info dialog 2 opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio207704.this.removeDialog(3);
                    Audio207704.this.fillTrackInfo(item, info);
                    Audio207704.this.trackInfoScrollY = 0;
                    Audio207704.this.showingTrackInfo = true;
                    Audio207704.this.showDialog(2);
                    // The analytics label records only whether the uri is marked in lastBadHtml.
                    if (Audio207704.this.shouldShowHtml(item.uri)) {
                        Analytics.trackDiagnostic("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDiagnostic("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /** The lookup is over: no task runs and no track waits for it. */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrack = null;
    }

    /** Fresh info opens the dialog at the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the drawable already set and tints it active; every other mode restores the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * When SHUFFLE is chosen the activity's list is reshuffled. The service's list takes the same
     * mode and is reshuffled only when the activity has no list or when sharesOrderWith reports
     * that its order differs from the activity's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist selected;
        if (this.audioService != null) {
            selected = this.audioService.getPlaylist();
        } else {
            selected = null;
        }
        if (selected != null) {
            selected.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !selected.sharesOrderWith(this.playlist) : true)) {
                selected.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored by enum name under PLAYLIST_MODE, which loadShuffleMode reads back with valueOf;
        // commit blocks until the write finishes.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own drawable; OFF and ALL_TRACKS share the repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatTypeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatTypeIcon != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTypeIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatTypeIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTypeIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatTypeIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatTypeIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service first and to the activity's list second, so both follow it
     * even when they are different objects, then stores it as REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which code; a back press or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only while a track plays from the activity's own list, and
     * afterwards exactly one of the two buttons is visible. Both views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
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

    /**
     * True only when the cache service is bound, the url is non-empty, and a file exists at the
     * path the service maps that url to. CacheSyncTask calls this off the main thread.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.cacheService != null && url != null && url.length() > 0
                && new File(this.cacheService.getPath(url)).exists();
    }

    /**
     * A null uri gives false, and a uri equal to lastBadHtml gives false; any other uri gives
     * true, including while lastBadHtml is null.
     */
    private boolean shouldShowHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Reached when hasWriteSettingsAccess reports no access. After the explanation it opens the
     * system write-settings page for this package, and request code 50 brings control back to
     * onActivityResult, which continues with ensureStoragePermission. Dismissing the dialog clears
     * the pending request.
     */
    private void requestWriteSettingsAccess(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio207704.this.pendingRequestType = -1;
                        Audio207704.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app683908"));
                        Audio207704.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio207704.this.pendingRequestType = -1;
                        Audio207704.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio207704.this.pendingRequestType = -1;
                Audio207704.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // If the service still holds a list equal to the activity's previous one, no index
                // repair is needed, and only the state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service list unrelated to the new one keeps playing untouched, and the new
                    // list is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the player
                    // holds. Otherwise the player's item is looked up in the new list, first as an
                    // item and then by uri, which gives -1 when it is not found.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                        AudioItem playerItem = this.audioService.getCurrentItem();
                        if (playerItem != null) {
                            serviceIndex = newPlaylist.indexOf(playerItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's own current index in place.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the player's state, so its rows reflect what the player
                // is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no list at all; it then simply receives the new
            // one at position 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyControlColors(int color) {
        // A color of -1 means the primary color of the toolbar theme is used; if that theme
        // attribute is absent, activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        // The inactive color equals the active one unless the toolbar theme supplies a secondary
        // color derived from it.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint, and updateModeIndicators later tints
        // whichever mode is on.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * soundType is a RingtoneManager type. Checks run in order: external storage mounted, playlist present,
     * valid index, not a live stream, and for ringtones a phone radio. Each failure shows a toast
     * and starts nothing.
     */
    private void setItemAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams are refused for every sound type, and the toast names the type.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work, given the item, the playlist folder
                        // and the type; its RINGTONE_SET or ERROR broadcast returns to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept; if the layout lacks it, the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the activity list's current index first, even when playback cannot start, so the row
     * highlight follows the tap.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // Playback starts only when the adapter has an item at trackIndex and the service
        // reference is set; otherwise only the index moves.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The action comes from the service instance and the intent targets its class, so the
            // start request reaches the same service that is being bound.
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view makes the next updateSeekBar fetch the service's
            // now-playing text, because it sets the title only when titleView is null.
            this.titleView = null;
            // The play intent is also used to bind when no binding exists yet.
            // bindingRequested stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.bindingRequested = true;
                bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * "Audio" lowercased gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types and throws for anything else. Callers must pass the
     * mapped type, never menu group 3.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * the saved state.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager, with progress shown
     * until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio207704_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio207704/playlist_683908_628627_207704";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The descriptor goes into the manager's static slot before the service starts, so the
        // service finds it there; the expanded list comes back through the same slot.
        Audio207704_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", R.array.Audio207704_track_files);
        expandIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio207704_track_titles);
        expandIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio207704_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio207704_track_types);
        expandIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207704_playlist.json");
        expandIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners and the given
     * row layout, passing the cache link if it is already connected; later calls only swap the
     * playlist.
     */
    private void refreshPlaylistAdapter() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio207704));
                if (this.cacheLink != null) {
                    ((PlaylistAdapter) this.playlistView.getAdapter()).setCache(this.cacheLink);
                }
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Returns to the row saved by savePlaybackState, or to row 0 when none is stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 when the service is stopped, or when it is paused on
            // a different list; a list paused on the same content is left alone. The flag is
            // cleared either way.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * A named file, unlike getPreferences, which is keyed to this activity class; the modes live
     * here, while scroll position and track live in getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev628627.app683908.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored; valueOf throws
     * IllegalArgumentException for a name that no mode has. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same order as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when the layout reports -1 because no row is fully
     * visible, plus the playlist's player state and current index. Nothing is written before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Needs a service reference and isSameAs to match for the activity's list; most playback
     * controls and every player broadcast depend on this.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Leaves the label visible, so a stop never leaves the time hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6 there is no per-app switch for this, so access counts as granted.
     */
    private boolean hasWriteSettingsAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE is a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Puts the bar and the time label back to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears any recorded request, so a later menu creation does not expand the item.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the bar up again on every call, since onStop drops it; the bar is enabled only while
     * the activity's list is the service's.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track the bar sits at zero, and the time labels keep their
                // text.
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service only when no title view is cached, which is
                    // the case after playTrack or onStop.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int trackPosition = this.audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        this.seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(trackPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 means it is unknown, and the total then reads 0:00.
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Only a playing track starts the one-second progress loop.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Each call replaces the previous listener. User drags seek the service only while
                // the list is active, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio207704.this.audioService != null) {
                            if (Audio207704.this.isPlaylistActive()) {
                                Audio207704.this.audioService.seekTo(progress);
                            }
                            Audio207704.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Also sets the play and pause visibility from the player state.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the activity's list in the manager's static slot, then asks the service to write it to
     * the same JSON file that loadPlaylist reads; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.action.SAVE", null,
                this, Audio207704_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207704_playlist.json");
        Audio207704_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both indicators follow the stored preferences, not the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onAudioItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio207704");
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * the item id carries the row, which onContextItemSelected reads back. An invalid row gets no
     * items at all.
     */
    @Override
    public final void onCreateAudioItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Info is offered only when the row's item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio207704_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker, with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsAccess. If access is now
     * granted and both pending fields are set, the same group and row move on to the storage step;
     * without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (hasWriteSettingsAccess()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    ensureStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            switch (viewId) {
                // Hands the activity's list to the service and starts at its current index, or 0
                // without a list, with PLAYER_TYPE 0. Pause and stop below send their actions only
                // while the service reference is set.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio207704");
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // With the list active the service steps back. Otherwise only the activity list's
                // index moves and the rows redraw, with nothing played, and without a list an
                // error toast shows; next works the same way.
                case R.id.prev: {
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaylistActive()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between the two shuffle modes, based on the stored mode rather than the
                // list's field.
                case R.id.indicator_shuffle: {
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // state.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index, and -1 goes straight to super. Unknown groups return super's
     * answer; every other group counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need system-settings write access, then storage permission;
                // each step saves the group and row so the chain can resume after the dialogs.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (hasWriteSettingsAccess()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsAccess(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (hasWriteSettingsAccess()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsAccess(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (hasWriteSettingsAccess()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsAccess(3, trackIndex);
                        }
                    }
                    break;
                }
                // Builds the share line for that row, falling back to listening_to with the app
                // name when the line is empty. A missing item or list shows a toast instead of
                // sharing.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId))
                                        : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // lookup that fits the item.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem record = this.playlist.getItem(trackIndex);
                        if (record != null) {
                            record.trackType.isLiveStream();
                            this.pendingTrack = record;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play, for downloadable, non-live items only. With the cache bound
                // the call goes direct; otherwise an intent starts the cache service with AUTOPLAY
                // true, and AudioCacheServiceReceiver plays the row when a broadcast carries that
                // flag.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", selected.uri);
                                serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio207704");
                        }
                    }
                    break;
                }
                // Works like group 11 but with AUTOPLAY false, so the file is only downloaded.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", selected.uri);
                                serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if (selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio207704");
                    break;
                }
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio207704");
                    break;
                }
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service plays.
                case 16: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Restart: for the playing row the player seeks to 0, and for any row the stored
                // progress is set to 0 when the cache service is bound. The rows redraw only if
                // one of these happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateList;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            updateList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                            updateList = true;
                        } else {
                            updateList = false;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly or, without a binding, through a DELETE intent
                // to the cache service.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if (selected != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(selected.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", selected.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The order matters: the controls stub is inflated before listeners attach, the RecyclerView
     * is set up before any adapter refresh, and saved flags are restored before the playlist
     * decision reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio207704_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons missing from the layout are skipped, and each one present routes to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Used without a null check, so the layout must contain R.id.recycler.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // -1 means the app name resource has not been looked up yet.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog texts, the scroll offset, the title and the menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as restoring when a lookup was pending or the dialog was open.
            restoringTrackInfo = this.pendingTrack != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // When the manager is idle, expandable lists are loaded from the saved file, accepting one
        // up to 24 hours old, or with a maximum age of 0 while track info is shown or restored.
        // Plain lists are built right here from the resource arrays.
        if (!Audio207704_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio207704_track_types, R.array.Audio207704_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built synchronously with the stored modes and handed to the adapter at once,
                // with no broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio207704/playlist_683908_628627_207704";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Audio207704_track_files,
                        R.array.Audio207704_track_titles,
                        R.array.Audio207704_track_descriptions,
                        R.array.Audio207704_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = loadShuffleMode();
                expander2.repeatMode = loadRepeatMode();
                expander2.ownerClassName = getClass().getName();
                this.playlist = expander2.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, its broadcast delivers the list once onStart registers
            // the receiver. Only a fresh start recomputes the flags, since a recreation has
            // restored them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio207704_track_types, R.array.Audio207704_track_files);
            }
            // An expansion in progress keeps the refresh item expanded.
            if (Audio207704_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // A color of -1 takes the toolbar theme's color until a swatch arrives.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown during the
     * lookup. Each is created once until removeDialog discards it, while onPrepareDialog runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio207704.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio207704.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and discards the
                // dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio207704.this.trackInfoTask != null) {
                            Audio207704.this.trackInfoTask.cancel(true);
                            Audio207704.this.trackInfoTask = null;
                            Audio207704.this.pendingTrack = null;
                            Audio207704.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * When sharing is enabled, the share item is pinned to the toolbar with its icon and text;
     * otherwise it is removed. Refresh is kept only with needRefreshAction, and a progress request
     * recorded earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stops any info lookup and drops the service reference after the base teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // With a loaded track this shares the service's now-playing text, unless it is the
            // no_track text, plus the uri of a web item. Otherwise it shares the activity's
            // current item through buildNowPlayingText, and with neither it shares listening_to
            // with the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingTrack = this.audioService.getCurrentItem();
                    if (nowPlayingTrack != null && nowPlayingTrack.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlayingTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves scroll and track first, then rebuilds the list from the resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio207704");
                Analytics.trackDiagnostic("Audio", "Refresh", null);
                handled = true;
                break;
            }
            // The shuffle items report unhandled, so super also sees them after the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The repeat choices act only with a playlist; without one they fall through to super.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index whenever the page leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Every section shows only when its text is non-empty, except the title, which shows
            // track_has_no_title instead of hiding.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackTitleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackTitleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackTitleText.setText(this.trackInfoTitle);
                    } else {
                        trackTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the view has laid out the new text.
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Audio207704.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup that fits the item: HTML stream info for live streams, asset
            // metadata for packaged files, and ArtworkTask for anything else. Each result comes
            // back through a listener bound to this activity and the item.
            final AudioItem pendingItem = this.pendingTrack;
            if (pendingItem != null) {
                if (pendingItem.trackType.isLiveStream()) {
                    if (shouldShowHtml(pendingItem.uri)) {
                        this.pendingTrack = pendingItem;
                        HtmlTrackInfoLoader htmlLoader = new HtmlTrackInfoLoader(new Audio207704_StreamInfoListener(this, pendingItem));
                        this.trackInfoTask = htmlLoader;
                        htmlLoader.execute(new String[]{pendingItem.uri});
                    } else {
                        // A stream whose uri is marked in lastBadHtml gets empty info at once,
                        // with no task started.
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrack = pendingItem;
                    TrackInfoListener detailsListener = new Audio207704_TrackInfoListener(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(detailsListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String fileName = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths get the playlist folder as a prefix when it is set.
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with no
                            // folder it is just "a.mp3". A page recreated while its list still
                            // loads has no folder yet; the asset is then not found and the item
                            // is shown.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio207704_TrackInfoFallback(this, pendingItem));
                            }
                        }
                    } else {
                        // Items that are not assets are read from their uri.
                        ArtworkTask artworkTask = new ArtworkTask(detailsListener);
                        this.trackInfoTask = artworkTask;
                        artworkTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to load; the progress dialog is
                // removed with a toast.
                if (this.handler != null) {
                    this.handler.post(new Audio207704_TrackInfoErrorToast(this));
                }
                Analytics.trackDiagnostic("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are menu groups 1..3, and group 3 becomes TYPE_ALARM. An empty result array,
     * as for an interrupted request, counts as a refusal. The pending request is cleared after
     * every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists are refreshed here: an EXPANDED status repeats the expansion, and a
     * SAVED status reloads the file with the 24-hour limit. Any other status leaves the running
     * work alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio207704_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // GettingTrackInfo is written only while a lookup waits, so onCreate reads null otherwise.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; otherwise onCreate
        // falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with the START action unless it is bound or a binding is pending,
     * binds the cache service, registers each receiver only if it is not registered yet, and
     * refreshes the seek bar. onStop holds the matching teardown.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev628627.app683908.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheConnected) {
            // The bindService return value, not the connection callback, marks the binding, so a
            // refused bind is tried again on the next onStart.
            this.cacheConnected = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev628627.app683908.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // If the service reference is not set yet, the bar is disabled here and enabled when
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services, unregisters every receiver, stops blinking and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio207704_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A pending bind counts too, so it is undone as well.
        if (this.serviceBound || this.bindingRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingRequested = false;
        }
        if (this.cacheConnected) {
            unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheLink = null;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // These views are looked up again on the next start.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no color; the control colors are applied either way, and a
     * controlColor of -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev628627.app683908.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adoptPlaylist = true;
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list is pushed to the service only when the service exists and either
                // has no list or plays the same one as the activity; a service playing another
                // list keeps it.
                if (Audio207704.this.audioService == null
                        || Audio207704.this.audioService.getPlaylist() != null
                        && !Audio207704.this.audioService.getPlaylist().isSameAs(Audio207704.this.playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio207704.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio207704.this.loadShuffleMode();
                // The list arrives through the manager's static slot, not the intent, and takes
                // the stored modes before anything uses it.
                Playlist loadedPlaylist = Audio207704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio207704.this.playlist = loadedPlaylist;
                    Audio207704.this.playlist.repeatMode = repeatMode;
                    Audio207704.this.playlist.shuffleMode = shuffleMode;
                    Audio207704.this.syncServicePlaylist(Audio207704.this.playlist);
                    Audio207704.this.refreshPlaylistAdapter();
                    Audio207704.this.updateModeIndicators();
                    // A loaded list is saved back at once, which the expanded path skips.
                    Audio207704.this.savePlaylist();
                    // audioService is non-null here, since adoptPlaylist stays true only when it
                    // was set.
                    if (adoptPlaylist) {
                        Audio207704.this.audioService.setPlaylist(Audio207704.this.playlist);
                        Audio207704.this.audioService.startPosition = 0;
                    }
                    Audio207704.this.updateSeekBar();
                    if (Audio207704.this.audioService != null && Audio207704.this.isPlaylistActive()
                            && Audio207704.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio207704.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing usable on disk, the list is rebuilt from the resources.
                Audio207704.this.expandPlaylist();
            } else if ("com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio207704.this.audioService == null
                        || Audio207704.this.audioService.getPlaylist() != null
                        && !Audio207704.this.audioService.getPlaylist().isSameAs(Audio207704.this.playlist)) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio207704.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio207704.this.loadShuffleMode();
                Playlist expandedPlaylist = Audio207704_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio207704.this.playlist = expandedPlaylist;
                    Audio207704.this.playlist.repeatMode = repeatMode;
                    Audio207704.this.playlist.shuffleMode = shuffleMode;
                    Audio207704.this.syncServicePlaylist(Audio207704.this.playlist);
                    Audio207704.this.refreshPlaylistAdapter();
                    Audio207704.this.updateModeIndicators();
                    if (adoptPlaylist) {
                        Audio207704.this.audioService.setPlaylist(Audio207704.this.playlist);
                        Audio207704.this.audioService.startPosition = 0;
                    }
                }
                // The progress ends whether or not a list arrived.
                Audio207704.this.hideRefreshProgress();
            } else if (!"com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev628627.app683908.Audio207704.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status matters here; valueOf throws for a status name
                // the enum lacks.
                String statusName = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio207704.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast redraws the rows.
            if (Audio207704.this.playlistView != null && Audio207704.this.playlistView.getAdapter() != null) {
                Audio207704.this.playlistView.getAdapter().notifyDataSetChanged();
            }
            // "Download and play" on a row of this list plays it as the page's own Play does
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI")) : -1;
            // A null uri or one not in the list gives -1 and is ignored, as is any broadcast
            // without AUTOPLAY true.
            if (index >= 0 && intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false)) {
                playTrack(index);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored entirely while the activity's list is not the one the
            // service plays.
            if (Audio207704.this.isPlaylistActive()) {
                if ("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.STATE");
                    // valueOf throws for an unknown or missing state name.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if (Audio207704.this.audioService != null) {
                                Audio207704.this.setTrackTitle(Audio207704.this.audioService.getNowPlayingText());
                            }
                            Audio207704.this.updatePlayPauseButtons(true);
                            Audio207704.this.stopBlinking();
                            if (Audio207704.this.seekBar != null) {
                                Audio207704.this.seekBar.setProgress(0);
                            }
                            Audio207704.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the title unless it already reads no_track, so that
                        // placeholder stays.
                        case Stopped:
                            Audio207704.this.resetSeekBar();
                            Audio207704.this.updatePlayPauseButtons(false);
                            Audio207704.this.stopBlinking();
                            if (Audio207704.this.statusText != null
                                    && !Audio207704.this.statusText.equals(Audio207704.this.getString(R.string.no_track))) {
                                Audio207704.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio207704.this.updateSeekBar();
                            Audio207704.this.updatePlayPauseButtons(true);
                            Audio207704.this.stopBlinking();
                            break;
                        // Paused starts the time label blinking, while Preparing, Playing and
                        // Stopped stop it.
                        case Paused:
                            Audio207704.this.updatePlayPauseButtons(false);
                            Audio207704.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, so the current row reflects the new
                    // state.
                    RecyclerView.Adapter adapter = Audio207704.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio207704.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app683908.extra.SEEK_POSITION", 0);
                        Audio207704.this.seekBar.setProgress(position);
                        Audio207704.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. Non-empty text that arrives while
                    // stopped blanks the title instead, unless the title already reads no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio207704.this.audioService != null
                                && Audio207704.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio207704.this.statusText != null
                                && !Audio207704.this.statusText.equals(Audio207704.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio207704.this.getString(R.string.no_track);
                    }
                    Audio207704.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev628627.app683908.broadcast.ERROR".equals(action)) {
                    // Only an error message that is present replaces the title; TRACK_CHANGED
                    // changes nothing here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio207704.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            // Fields are read once into locals, so the loop works on the objects that were current
            // when it started, even if the page swaps them meanwhile.
            Playlist playlist = Audio207704.this.playlist;
            AudioCacheService cacheService = Audio207704.this.cacheService;
            AudioService audioService = Audio207704.this.audioService;
            if (playlist != null && cacheService != null) {
                // Both cache preferences are read once per run.
                boolean cachingEnabled = CachePreferences.isKeepDownloadsEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // Items are compared with the service's current item only when the service
                    // plays this list, and otherwise with AudioItem.empty().
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    updated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A complete entry is marked incomplete when keeping downloads is
                                // off or its file is gone.
                                if (cacheItem.isComplete && !(cachingEnabled && Audio207704.this.isCachedFileAvailable(url))) {
                                    cacheService.setComplete(url, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When auto download is on, queued entries for downloadable,
                                // non-live items start downloading without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    // Playing or streaming marks left on any item other than the
                                    // service's current track of this list are reset to STOPPED.
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while it plays and
                            // PAUSED while it is paused; a stopped player sets nothing.
                            if (isCurrent && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the completeness check runs.
                    int itemCount = playlist.size();
                    updated = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).isComplete
                                    && !(cachingEnabled && Audio207704.this.isCachedFileAvailable(url))) {
                                cacheService.setComplete(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when something changed and the task was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && Audio207704.this.playlistView != null) {
                RecyclerView.Adapter adapter = Audio207704.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
