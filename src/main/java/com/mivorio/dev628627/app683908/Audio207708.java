/*
 * Shows one playlist of audio tracks and drives playback, caching, sharing, sound setting and
 * track-info lookups for it. onCreate either builds the list straight from resource arrays or asks
 * the playlist manager service to load or expand it, and PlaylistManagerReceiver installs whatever
 * list comes back. onStart binds the player and cache services and registers four broadcast
 * receivers, and onStop saves the list and undoes all of it. The field playlist is compared with
 * the player service's list by isSameAs, and transport controls, seek bar and status broadcasts
 * act on the service only while the two match. Shuffle and repeat modes live in a named
 * preferences file that every reader consults first.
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

public class Audio207708 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {
    static private boolean sAutoPlayAllowed = true;
    /**
     * One checker is shared by every instance of this page; isParentReachable asks it about
     * "material" on each call.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * onSaveInstanceState, reapplied in onCreate, and compared with R.string.no_track when
     * playback stops.
     */
    private String statusText;
    /**
     * The trackInfo* strings are filled by showTrackInfo and read by onPrepareDialog to build the
     * info dialog; each one is saved and restored across recreation so a reopened dialog shows the
     * same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;

    /**
     * Inflated only in onCreateDialog for DIALOG_TRACK_INFO and null until then, which is why
     * onPrepareDialog and onSaveInstanceState check it before looking up child views.
     */
    private View trackInfoView;
    String trackInfoYear;
    String trackInfoTitle;
    /**
     * Lookup currently running for the info dialog, or null; cancelling the progress dialog and
     * onDestroy cancel it with interruption allowed and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * posted back in onPrepareDialog; showTrackInfo and resetTrackInfo set it to 0 so a new track
     * opens at the top.
     */
    int trackInfoScrollY;

    /**
     * A new task is created on every cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched; context group 6 sets it before showing the progress
     * dialog, and its presence in saved state makes onCreate request the cached list with a max
     * age of 0.
     */
    AudioItem pendingTrack;

    /**
     * True when the track resources contain expandable tracks; then the list comes from the
     * playlist manager service and is saved on onStop and reloaded on onRestart, while false means
     * onCreate builds the list directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next player-service connection or refreshList with a connected service starts
     * track 0 and clears the flag, so autoplay happens at most once.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; while null,
     * showRefreshProgress records its request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
     * hideRefreshProgress clears it, and it survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * isUnseenHtml compares stream uris against this value, and a uri equal to it skips the
     * network lookup; volatile makes a write from any thread visible to the next read, and the
     * value is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; OK and cancel clear it, onPrepareDialog fills the dialog
     * only when it is set, and a restored true value makes onCreate ask for the cached list with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;

    /**
     * Ids for showDialog, switched on by onCreateDialog and onPrepareDialog; the progress dialog
     * (3) appears first and showTrackInfo removes it before showing the info dialog (2).
     */
    static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    static final int DIALOG_TRACK_INFO = 2;

    /**
     * This page's list, null until built in onCreate or delivered by PlaylistManagerReceiver; it
     * can become the very object the player service holds when playerConnection adopts the
     * service's matching list.
     */
    private Playlist playlist;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so one start/stop cycle never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set from bindService's return in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    /**
     * One Toast is kept and its text replaced, so quickly toggling shuffle or repeat updates a
     * single message rather than queuing several.
     */
    private Toast toast = null;

    /**
     * Views looked up lazily and cached; onStop drops trackTitleView and seekBar, and playTrack
     * drops trackTitleView so the next updateSeekBar writes the new now-playing text.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached on first lookup; updatePlayPauseButtons keeps exactly one of the two visible when
     * both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolved once in onCreate and used for the share text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * A pending sound request: the code 1, 2 or 3 picks ringtone, notification or alarm, and the
     * index picks the row; both stay -1 when nothing is pending and are reset after every grant,
     * denial or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Placeholders until applyThemeColors replaces both from the toolbar theme or a swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is raised before bindService so onStart does not bind again while a
     * connection is pending, serviceBound is raised when it arrives, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder on connection and cleared in onDestroy; nearly every method checks it
     * for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * All four flags start true; they decide which context-menu entries are added and whether the
     * chosen action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
     * asset fallback post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Same object as cacheService, handed to the list adapter; cleared on disconnect so rows stop
     * reading a dead service.
     */
    private CacheServiceHandle cacheLink;
    /**
     * Receives the player service: stores it, refreshes the seek bar, restarts blinking if paused,
     * and reconciles this page's list with the service's before restoring the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service makes the elapsed-time label blink, the same cue the Paused
            // broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service already holds a non-empty list matching this one, the page adopts
            // the service's object so both share its current index and player state; an empty or
            // missing service list is replaced by the page's list instead.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio207708.this.playlist.isSameAs(playlist)) {
                        Audio207708.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this page's list, starting
                    // from position 0 with auto-resume off.
                    audioService.setPlaylist(Audio207708.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay waits for the connection, since playTrack needs a service to send the
                // play intent to.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Receives the cache service, tells it to queue "Audio207708_cache.dat", gives its link to
        // the adapter so rows can show download state, then starts a CacheSyncTask to reconcile
        // cache records with playback.
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueCache("Audio207708_cache.dat");
            cacheLink = cacheService;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheLink);
            }
            // A fresh task is needed on each connection because an AsyncTask can execute only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio207708.this;
            cacheSyncTask.execute();
        }

        // A lost cache service also drops the cache link.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheLink = null;
        }
    };
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable(){
        // Each tick flips the label between visible and invisible, so two ticks make one blink;
        // BlinkHelper is started when playback pauses and stopped on Preparing, Playing and
        // Stopped.
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    // INVISIBLE keeps the time label's space, so the controls do not shift while
                    // it blinks.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time to the service's position, then reposts itself after
     * 1000 ms only while the service is playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. For example, title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)", and a shareable item adds " " and
     * its uri. An empty text is returned as "", not wrapped.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            // With no title the uri stands alone, without metadata or a second copy of the uri;
            // with neither title nor uri the text stays empty.
            if (text == null  ||  text.length() <= 0) {
                if (audioItem.uri != null  &&  audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null  &&  artist.length() > 0;
                boolean hasAlbum = album != null  &&  album.length() > 0;
                boolean hasYear = year != null  &&  year.length() > 0;
                // Parentheses appear only when at least one field is present; album "B" alone
                // gives "Song (B)" and year "1999" alone gives "Song (1999)".
                if (hasArtist  ||  hasAlbum  ||  hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Web items get their uri appended after a space, for example "Song (A) " followed
                // by the uri.
                if (audioItem.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * soundType takes RingtoneManager values: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * Any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        String text;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            text = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            text = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            text = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return text;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned; from
     * M the user must allow it on the system screen, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager still counts as having telephony, so only one
        // reporting PHONE_TYPE_NONE is treated as phone-less, which hides and refuses the ringtone
        // option.
        if (telephony == null  ||  telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet the request is stored
     * so onCreateOptionsMenu can replay it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even with no menu, so a later onCreateOptionsMenu does not show
     * progress that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Inflates the list menu, pins share as an always-shown action with icon and text or removes
     * it, keeps refresh only when needRefreshAction is set, and then defers to the base overload.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Capturing refreshItem here lets a progress request made before the menu existed run now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Both buttons go to okListener, which tells them apart by its which argument; cancelListener
     * covers dismissal by back press or outside touch, so each path can clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
             DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying;
        // Pause shows only when playing is true and the service holds this page's list; a service
        // playing another list leaves Play visible here.
        if (playing  &&  isCurrentPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours the shuffle button active for SHUFFLE and inactive otherwise; the SHUFFLE case keeps
     * the current drawable and only recolours it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIcon != null) {
            switch(mode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Picks the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise; OFF
     * uses the inactive colour, and both repeat modes end with the active colour, since the last
     * setColorFilter wins.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * True only for a non-null uri different from lastBadHtml; for example, lastBadHtml null and
     * uri "x" gives true, while a uri equal to lastBadHtml or a null uri gives false.
     */
    private boolean isUnseenHtml(String html) {
        boolean result;
        if (html != null  &&  !html.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets the control colours; -1 means no swatch, so the active colour comes from the toolbar
     * theme's primary colour, otherwise the swatch is used directly.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }
        // Inactive starts equal to active and is replaced by the theme's secondary colour when a
        // toolbar theme exists; without one, shuffle and repeat look the same as the other
        // controls.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Transport buttons and time labels take the active colour while shuffle and repeat start
        // inactive; the indicator methods recolour those two later according to their modes.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(activeColor);
        }
    }

    /**
     * Selects the row on the page's list, then, only when the adapter has an item there and the
     * service is connected, hands the list to the service and sends its play action with the
     * index; otherwise only the selection moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null  &&  audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // startService keeps the service running beyond this page's binding, and the
            // TRACK_INDEX extra tells it which row to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes updateSeekBar look it up again and write the new
            // now-playing text.
            trackTitleView = null;
            // Without a live binding the page binds with the same intent, and playerConnection
            // then refreshes the seek bar; with one, it refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Dispatches the control buttons by view id; Play, Pause and Stop need a connected service,
     * while Prev and Next move the local selection when the service holds another list.
     */
    public void onClick(View view) {
        if (view != null) {
            final Intent serviceIntent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the list's current row and falls back to row 0 only when
                    // there is no list.
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", startIndex);
                    serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio207708");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // The service moves tracks only when it holds this page's list; otherwise the page
                // just moves its own selection and redraws the rows, and with no list it shows an
                // error toast.
                if (isCurrentPlaylistPlaying()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other stored value also
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    @Override
    public final void onAudioItemClick(int index) {
        // Negative indexes, as a click on no particular row might give, are ignored.
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio207708");
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
     * the grant now holds and a request is pending, it moves on to the storage step, otherwise the
     * pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1  &&  pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The request code does double duty, as the runtime permission request code and as the sound
     * selector 1, 2 or 3 that onRequestPermissionsResult maps back; with storage already granted
     * the sound is set immediately.
     */
    private void requestStorageAndSetSound(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is checked here, after write-settings has been dealt with, so a
        // ringtone needs both grants before the service is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog runs first and its
            // OK sends the request with the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio207708.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the code picks the sound type, and the pending state is
            // cleared because no callback will follow.
            switch (requestCode) {
            case 1:
                setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context items carry the row position as item id and the action as group id; item id -1 and
     * any unknown group are passed to the base class, and every known group reports the event as
     * handled.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean isHandled;
        final int itemIndex = menuItem.getItemId();
        final int itemGroupId = menuItem.getGroupId();
        if (itemIndex != -1) {
            AudioItem selectedItem;
            switch (itemGroupId) {
            // Sound groups 1 to 3 first check the write-settings grant; without it the user is
            // sent to the system screen and the request resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Sharing a row falls back to the app name when describeTrack yields nothing,
                    // so the share intent never carries empty text.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 6 only records the item and shows the progress dialog; onPrepareDialog then
            // starts the matching lookup.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live row with the autoplay flag; with no bound
            // cache service it starts the service with a DOWNLOAD intent instead, and
            // AudioCacheServiceReceiver plays the row when a cache broadcast names its uri with
            // AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null  &&  selectedItem.isDownloadable() &&
                            !selectedItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        Analytics.trackEvent("Audio", "Play", "Audio207708");
                    }
                }
                break;
            // Group 12 is the same download with autoplay false and no analytics event.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null  &&  selectedItem.isDownloadable() &&
                            !selectedItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                if (playlist != null  &&  cacheService != null) {
                    selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
                playTrack(itemIndex);
                Analytics.trackEvent("Audio", "Play", "Audio207708");
                break;
            case 15:
                playTrack(itemIndex);
                Analytics.trackEvent("Audio", "Play", "Audio207708");
                break;
            case 16:
                if (audioService != null  &&  playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only on the row the service is on, and only while it
                    // holds this page's list; a menu raised on another row does nothing.
                    if (isSamePlaylist  &&  playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null  &&  playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist  &&  playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Restarts a row: the current track of this list is sought to 0 and its saved progress
            // reset, while any other row only has its saved progress reset; the rows are redrawn
            // only if something changed.
            case 18:
                if (audioService != null  &&  playlist != null) {
                    boolean done = false;
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist  &&  playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        done = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            isHandled = true;
        } else {
            isHandled = super.onContextItemSelected(menuItem);
        }
        return isHandled;
    }

    /**
     * Looks up and caches the label on first use; a missing label makes the call do nothing.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Builds the page: inflates the controls, wires their listeners, restores the track-info
     * state, then gets the playlist either directly from resources or through the playlist manager
     * service, and finally applies volume stream, ad and theme colours.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio207708_activity_title);
        // The controls must be inflated before the button lookups below, because the buttons live
        // in the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps whatever id the music_controls layout gives it.
            // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells the list that row changes never resize the list view itself.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 means the app name has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // Saved state restores the track-info fields and menu flags; a saved status text is
        // written back to the title at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay starts off and nothing in onCreate sets it.
        autoPlayPending = false;
        // While the manager is still loading, a recreated page waits for its broadcast and does
        // not start a second load.
        if (!Audio207708_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio207708_track_types,
                    R.array.Audio207708_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000;   // 24 hours.
                // A restored page with the info dialog open or a lookup pending asks for a max age
                // of 0 instead of the 24-hour default.
                if (showingTrackInfo  ||  pendingTrack != null) {
                    maxAge = 0;
                }
                loadPlaylistFromCache(maxAge);
            } else {
                // A list with nothing to expand is built synchronously from the four resource
                // arrays and shown at once; no service round trip or save is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio207708/playlist_683908_628627_207708";
                expander = expander.fromResources(this, R.array.Audio207708_track_files,
                        R.array.Audio207708_track_titles,
                        R.array.Audio207708_track_descriptions,
                        R.array.Audio207708_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags, since a restored page already read them
            // from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio207708_track_types,
                        R.array.Audio207708_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows progress until the EXPANDED or ERROR broadcast
            // hides it.
            if (Audio207708_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours are applied with -1 for now; onToolbarSwatchReady applies them again once
        // a swatch is known.
        applyThemeColors(-1);
    }

    /**
     * The list object is handed over through the manager's static setCurrentPlaylist, and the
     * intent carries only the action and file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.action.SAVE", null,
                this, Audio207708_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207708_playlist.json");
        Audio207708_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    // Hands a newly loaded playlist to the player service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newList) {
        // At both call sites the field playlist already holds newList, so the comparison below is
        // between the service's list and the new one.
        if (audioService != null  &&  newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a list this page did not produce is left alone, so loading
                    // this page never replaces another page's playback.
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service's own index is trusted only if its row still holds the playing
                    // item; otherwise the item is searched in the new list by identity and then by
                    // uri, and an item found at row 5 makes 5 the new list's current row.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1  ||  !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's selection unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets savePlaybackState store the service's real state
                // for this list.
                newList.playerState = audioService.getState();
            }
            // The service always ends up holding the new list, starting from position 0.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Cancelling the lookup here stops a late result from acting on this destroyed page; the
     * service reference is dropped as well.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True whenever the service holds a list isSameAs this page's, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isSamePlaylist = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            isSamePlaylist = true;
        }
        return isSamePlaylist;
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog refreshing them on
     * every show; both cases here end with the stored listeners keeping showingTrackInfo and
     * trackInfoTask in step.
     */
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int id) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_PROGRESS_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the lookup and removes the dialog, so the next
            // request builds a fresh one and onPrepareDialog starts a new task.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean isHandled;
        switch (item.getItemId()) {
        // Saving scroll position and state first keeps them when the expanded list arrives and
        // refreshList scrolls again.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            Analytics.trackEvent("Audio", "Refresh", "Audio207708");
            Analytics.trackDiagnostic("Audio", "Refresh", null);
            isHandled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
        // The shuffle items return false, so the base class also sees them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isHandled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isHandled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            } else {
                isHandled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            } else {
                isHandled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
            } else {
                isHandled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            isHandled = true;
            break;
        case R.id.share:
            String shareText = "";
            // Share text prefers the service's now-playing text plus a web uri when a track is
            // loaded, then this list's current row through describeTrack, and finally the app
            // name.
            if (audioService != null  &&  audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null  &&  trackTitle.length() > 0  &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText += getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null  &&  audioItem.isWebUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText += describeTrack(audioItem);
            }
            // The app-name fallback means the share intent never carries empty text.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            isHandled = true;
            break;
        default:
            isHandled = false;
            break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the page's list and the service's list, shuffling each when needed, then
     * redraws the indicator, persists the enum name under PLAYLIST_MODE and toasts only a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    sameList = svcPlaylist.sharesOrderWith(playlist);
                }
                // A service list that already shares its order with the page's list is not
                // shuffled again, so a list shared by both is reordered once.
                if (!sameList) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode called right after sees the new mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Keys in the named preferences file; the stored enum names are read back by valueOf in
     * getShuffleMode and getRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Pushes the mode to the service and the page's list, redraws the indicator, persists it under
     * REPEAT_MODE and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Scroll and player state are saved on every pause, so returning to the page restores them
     * through refreshList.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the list's player state and
     * current row, in this activity's own preferences, separate from the shared mode file.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private static final String PREFERENCE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_KEY_PLAYER_STATE = "playerState";

    /**
     * Runs on every show; for the info dialog it fills each section, and for the progress dialog
     * it starts the lookup that will later call showTrackInfo.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // A dialog restored without showingTrackInfo keeps whatever it showed before.
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView textView = (TextView) (trackInfoView.findViewById(R.id.title_text));
                if (textView != null) {
                    // An empty title still shows the R.string.track_has_no_title text, while the
                    // other sections below hide heading, rule and text together when empty.
                    if (trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) (trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) (trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) (trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) (trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_PROGRESS_TRACK_INFO) {
            // Without a pending item there is nothing to look up, so an error toast is posted and
            // a diagnostic is logged.
            if (pendingTrack != null) {
                final AudioItem pending = pendingTrack;
                if (pending.trackType.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml, or is null, skips the HTML
                    // loader. It opens the info dialog with StreamInfo.empty() instead, so only a
                    // uri not already recorded in lastBadHtml starts a network fetch.
                    if (isUnseenHtml(pending.uri)) {
                        pendingTrack = pending;
                        HtmlTrackInfoLoader.MetadataListener listener = new Audio207708_StreamInfoListener(this, pending);
                        HtmlTrackInfoLoader task  = new HtmlTrackInfoLoader(listener);
                        this.trackInfoTask = task;
                        String[] uris = new String[1];
                        uris[0] = pending.uri;
                        task.execute(uris);
                    } else {
                        showTrackInfo(pending, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = pending;
                    // Fills the dialog fields from the item and the tags the loader returns. The
                    // shoutcast text is emptied and the scroll position reset, so nothing from a
                    // previous stream shows.
                    TrackInfoListener listener = new Audio207708_TrackInfoListener(this, pending);

                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        // An asset uri is opened as a descriptor and handed to AssetInfoTask,
                        // which reads its tags.
                        try {
                            String filename = pending.uri;
                            String filePath = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3". A page recreated
                            // while its list still loads has no folder yet; the asset is then not
                            // found and the item is shown.
                            if (filePath != null  &&  !"".equals(filePath)) {
                                filename = filePath + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            // A failed open clears the task and item so no stale lookup remains,
                            // then posts the fallback to show the item's own data.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio207708_TrackInfoFallback(this, pending));
                            }
                        }
                    } else {
                        // Any other uri is handed to ArtworkTask, which reads its tags through the
                        // shared listener.
                        ArtworkTask task = new ArtworkTask(listener);
                        this.trackInfoTask = task;
                        String[] uris = new String[1];
                        uris[0] = pending.uri;
                        task.execute(uris);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio207708_TrackInfoErrorToast(this));
                }
                Analytics.trackDiagnostic("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    // Ends a lookup: no task or item is left in flight, and the dialog opens scrolled to the top.
    void resetTrackInfo() {
        pendingTrack = null;
        trackInfoTask = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the spinner and opens the
     * info dialog; any StreamInfo other than StreamInfo.empty() adds its song title and a
     * listener-statistics block.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable(){
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    // An info object identical to StreamInfo.empty() counts as no data, leaving
                    // only the item's title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line; item title
                        // "Radio" and song "Live" give "Radio", two line separators and "Live".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // streamStatus 0 reads as offline and any other value as online, followed
                        // by lines for current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast += info.streamStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // and nothing from a previous track shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The diagnostic label depends on whether the uri still differs from
                    // lastBadHtml.
                    if (isUnseenHtml(item.uri)) {
                        Analytics.trackDiagnostic("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackDiagnostic("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Checks the radio entries that match the stored modes, so the submenus reflect the
     * preferences every time the menu opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId;
                switch (mode) {
                case OFF:
                    modeItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    modeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeItemId = R.id.repeat_mode_all;
                    break;
                default:
                    modeItemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSetSound; an empty result array, as for an
     * interrupted request, sets nothing, and the pending state is cleared for every code after
     * setSoundFromMenu has read pendingTrackIndex.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0  &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0  &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0  &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only manager-driven lists react: an EXPANDED status expands again and a SAVED one
        // reloads the file with the same 24-hour age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio207708_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000);
            }
        }
    }

    /**
     * Asks the manager service to load the saved list file if no older than maxAge milliseconds;
     * the answer returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.action.LOAD", null, this,
                Audio207708_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207708_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager an empty list carrying path, modes and owner class through the static
     * setCurrentPlaylist, and passes the four resource-array ids in the intent; the manager saves
     * after expanding, and progress stays visible until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio207708_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio207708/playlist_683908_628627_207708";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio207708_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", R.array.Audio207708_track_files);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio207708_track_titles);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio207708_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio207708_track_types);
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207708_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this page as click and context-menu listener
            // and attaches the cache link if it is already known; later calls only swap in the
            // current list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio207708.this,
                        Audio207708.this, Audio207708.this, playlist,
                        R.layout.audio_list_row_audio207708));
                if (cacheLink != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheLink);
                }
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the row savePlaybackState stored, or to row 0 when none is stored.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay starts track 0 only when the service is stopped, or is paused on another
            // list; a pause on this list is respected, and the flag is cleared either way.
            if (autoPlayPending  &&
                    playlist != null  &&  audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playNow = false;
                if (audioService.isStopped()) {
                    playNow = true;
                } else if (audioService.isPaused()  &&  !isSamePlaylist) {
                    playNow = true;
                }
                if (playNow) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named file that holds shuffle and repeat modes, distinct from the activity-private file used
     * for scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev628627.app683908.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF when absent; valueOf throws for a name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default for a missing PLAYLIST_MODE
     * entry.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Looks the seek bar up again on every call, enables it only while the service holds this
     * list, syncs max, position, times and title from a loaded track, and installs the drag
     * listener.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar) (findViewById(R.id.seekbar)));
        if (seekBar != null) {
            // A service on another list, or none, leaves the bar disabled so dragging cannot seek
            // someone else's track.
            if (audioService != null  &&  isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The one-second updater is started only while playing; ProgressUpdater then
                    // keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this list;
                        // the label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility is brought in line with the service on every refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String titleText) {
        // The text is recorded even without a view, so onSaveInstanceState still carries it.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is read here, so a rotation reopens the description where
     * the user left it.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action unless a binding exists or is pending, binds the
     * cache service, registers the four receivers, and refreshes the seek bar, which stays
     * disabled until the connection arrives and calls updateSeekBar again.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app683908.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the binding was requested, which blocks a second bind
            // before the connection callback arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app683908.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(cacheReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves a manager-driven list unless a save is already running, cancels the cache task,
     * unbinds both services, unregisters the receivers, stops blinking and drops view references
     * so the next start looks them up again.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable  &&  !Audio207708_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still pending is unbound too, so its connection cannot arrive after the page
        // has stopped.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the control bar's background as it is; controlColor is passed to
     * applyThemeColors, where -1 means the theme colours.
     */
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Requires mounted external storage and a valid row; live streams are refused, a ringtone is
     * refused on a phone-less device, and otherwise SetRingtoneService receives item, folder and
     * type and reports back by broadcast.
     */
    private void setSoundFromMenu(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean allow = true;
                        if (!hasTelephony()  &&  soundType == RingtoneManager.TYPE_RINGTONE) {
                            allow = false;
                        }
                        if (allow) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Positive opens the system write-settings screen for this package with request code 50,
     * handled in onActivityResult; negative and cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean handled = false;
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    handled = true;
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev628627.app683908"));
                    startActivityForResult(settingsIntent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    break;
                }
                if (!handled) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio207708_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
            // The Toast is created once with empty text and reused, so later messages replace
            // earlier ones.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onCreateAudioItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                int menuItemGroupId = 6;
                contextMenu.add(menuItemGroupId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            int ringtoneGroupId = 1;
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(ringtoneGroupId, position, 0, R.string.audio_context_menu_ringtone);
            }
            int notificationGroupId = 2;
            if (notificationEnabled) {
                contextMenu.add(notificationGroupId, position, 0, R.string.audio_context_menu_notification_sound);
            }
            int alarmGroupId = 3;
            if (alarmEnabled) {
                contextMenu.add(alarmGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            int shareGroupId = 4;
            if (shareEnabled) {
                contextMenu.add(shareGroupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with what the service is playing, on a
     * background thread; it returns whether any record changed, and onPostExecute redraws the rows
     * only then.
     */
    final class CacheSyncTask extends AsyncTask{

        /**
         * Set before execute; the task reads the page's list and both services through it.
         */
        Audio207708 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked until both the list and the cache service exist; the result is
            // then false.
            if (activity.playlist != null  &&  activity.cacheService != null) {
                final boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThePlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // The playing item is taken only when the service holds this list; otherwise
                    // AudioItem.empty() matches no row here.
                    if (isThePlaylistPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() stands in for the playing item when another playlist
                        // is active, so isSameTrack() finds no current track in this one.
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // The loop also stops early once the task is cancelled, as onStop does.
                    for (int trackIndex = 0; trackIndex < trackCount  &&  !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackPath = audioItem.uri;
                            boolean isThisTheCurrentTrack = audioItem.isSameTrack(playingItem);
                            if (activity.cacheService.contains(trackPath)) {
                                CacheItem item = activity.cacheService.getItem(trackPath);
                                if (item.isComplete) {
                                    boolean fileExists = false;
                                    // With keep-downloads turned off the file check is skipped, so
                                    // fileExists stays false and every complete item is marked
                                    // incomplete.
                                    if (keepDownloads  &&  activity.cacheService != null) {
                                        if (trackPath != null  &&  trackPath.length() > 0) {
                                            File cachedFile = new File(activity.cacheService.getPath(trackPath));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(trackPath, false);
                                        changed = true;
                                    }
                                }
                                // Stale PLAYING or STREAMING marks are reset to STOPPED for every
                                // row except the service's current track on this list.
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, items left QUEUED are requested again.
                                // Live streams and non-cacheable items are skipped.
                                if (autoDownload
                                        &&  state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()  &&  !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (isThePlaylistPlaying && isThisTheCurrentTrack) {
                                        // Do nothing. It is where it belongs.
                                    } else {
                                        activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record then follows the live service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isThePlaylistPlaying) {
                                if (isThisTheCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the file check runs, so no row's playback status
                    // is touched.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount  &&  !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackPath = audioItem.uri;
                            if (activity.cacheService.contains(trackPath)) {
                                CacheItem item = activity.cacheService.getItem(trackPath);
                                if (item.isComplete) {
                                    boolean fileExists = false;
                                    if (keepDownloads  &&  activity.cacheService != null) {
                                        if (trackPath != null  &&  trackPath.length() > 0) {
                                            File cachedFile = new File(activity.cacheService.getPath(trackPath));
                                            if (cachedFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setComplete(trackPath, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        protected final void onPostExecute(Object changed) {
            Boolean haveChanged = (Boolean) changed;
            // A cancelled task skips the redraw, and an unchanged result leaves the rows as they
            // are.
            if (!isCancelled()  &&  haveChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Follows player broadcasts only while the service holds this page's list, so another page's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.STATE");
                    // A missing or unknown state name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                    // Preparing shows the new title, shows Pause, stops blinking and resets the
                    // bar to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null  &&  currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null  &&  currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused switches to Play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets bar and time, stops blinking and clears the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null  &&  currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Every state change redraws the rows so their play indicators follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar only when it is present.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev628627.app683908.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track; while the service is stopped, new text is
                    // replaced by "" unless the status already reads no_track.
                    String titleText = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.NOW_PLAYING_TEXT");
                    if (titleText != null  &&  titleText.length() != 0) {
                        if (audioService != null  &&
                                audioService.getState() == AudioService.PlaybackState.Stopped  &&
                                statusText != null  &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    } else {
                        titleText = getString(R.string.no_track);
                    }
                    setTrackTitle(titleText);
                } else if ("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app683908.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a null message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{

        // A track's download state changed, so the rows are redrawn.
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // "Download and play" on a row of this list plays it as the page's own Play does
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI")) : -1;
            // For example, a cache broadcast naming the uri at row 4 with AUTOPLAY true plays row
            // 4; an unknown uri gives -1 and nothing plays.
            if (index >= 0 && intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false)) {
                playTrack(index);
            }
        }
    }

    /**
     * Installs lists delivered by the manager service, re-expands when loading failed, and hides
     * progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Matching is decided before the list is replaced, against the old list; a service
                // with no list counts as matching, so it gets the new one.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null  ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        isSamePlaylist = true;
                    }
                }
                // Stored modes override whatever the delivered list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio207708_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once through the manager.
                    savePlaylist();
                    // isSamePlaylist can be true only when the service was non-null above, so
                    // audioService is set here.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A list arriving while this page's track is paused restarts blinking, as the
                    // connection callback does.
                    if (audioService != null  &&
                            isCurrentPlaylistPlaying()  &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing usable saved, the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is installed the same way as a loaded one, but not saved here,
                // since the manager was told to save after expanding.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null  ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        isSamePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio207708_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no list was delivered.
                hideRefreshProgress();
            } else if ("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING hides the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

}   // END Audio207708 class
