/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar. From a row the user can share a track, view its info, download or delete its cached
 * copy, or set it as a ringtone, notification or alarm sound. onStart binds the playback service
 * and the cache service and registers four broadcast receivers, and onStop undoes all of that, so
 * service updates reach the screen only through those receivers and the bound references. The
 * playlist is either built at once from resource arrays or, when it has expandable tracks, loaded,
 * expanded and saved by a separate playlist manager service that answers with broadcasts. Shuffle
 * and repeat modes live in shared preferences and are pushed to both this page's playlist and the
 * service's playlist.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter that refreshList creates.
 */
public class Audio207690 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {
  /**
   * These four switches gate both the entries that onCreateAudioItemContextMenu adds and their
   * handling in onContextItemSelected. All start true, and no code in this class assigns them
   * again.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true, onCreateOptionsMenu pins the share action to the toolbar; when false, the share
   * item is removed from the menu.
   */
  private boolean shareVisible = true;
  /**
   * Holds a pending ringtone-type request across permission callbacks: the menu group (1 ringtone,
   * 2 notification, 3 alarm) here and the playlist row index in the next field. -1 in either one
   * means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Each receiver is null while unregistered. onStart creates and registers one only when it is
   * null, and onStop unregisters it and nulls it, so a receiver is never registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * A single Toast reused by showToast, so repeated shuffle or repeat taps replace the shown text
   * instead of queuing new toasts.
   */
  private Toast toast = null;
  /**
   * Placeholder colours until applyTheme runs. The accent tints the main controls and time labels,
   * and the dimmed colour tints shuffle and repeat while they are off.
   */
  private int accentColor = 0xdfffffff;
  private int dimmedColor = 0xdfffffff;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStop unbinds if either is set, because a bind request must be released even when the
   * connection has not arrived yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Toggled on every blinker tick to flash the current-time label while playback is paused.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so posted runnables run on the main thread; the track-info results
   * and fallbacks are posted here so they can touch dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView, so the
   * next update looks them up again.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private int toolbarColor;
  /**
   * The last text written to the track title. It is saved in the instance state, and the Stopped
   * and now-playing handlers compare it against the no_track string.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the service
   * between onStop and the next bind.
   */
  private AudioService audioService;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * True while the track info dialog is open. It is saved across recreation and decides whether
   * onCreate reloads the playlist with a zero age limit.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * The same object as audioCacheService, held as the handle type that the adapter accepts. It is
   * null until the cache service connects and again after it disconnects.
   */
  private CacheServiceHandle cacheLink;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Refreshed from the podcast preferences at every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio207690_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared static checker whether the parent screen can be reached under the "material"
    // key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareVisible the share item is pinned to the toolbar with its icon and text; the flags
    // set here replace those set just above.
    if (shareVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only when the playlist can be expanded. If an expand began before
    // the menu existed, startProgressWhenReady is true and the spinner is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      // A null refreshMenuItem makes startRefreshAnimation and stopRefreshAnimation only record
      // the flag, with no menu item to expand or collapse.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;

    switch (itemId) {
      case R.id.share:
        // The shared text comes from the first source that gives a non-empty result: the service's
        // now-playing text plus a web URI, then the playlist's current item, then the app name.
        // For example, now-playing text "Song A" on a web-URI track gives listening_to("Song A")
        // followed by a space and the URI.
        String massagedText = "";

        if (audioService != null && audioService.isTrackLoaded()) {
          String playerText = audioService.getNowPlayingText();

          // The no_track placeholder is never put into the shared text; it leaves the text empty
          // so that a later fallback can apply.
          if (playerText != null && playerText.length() > 0 && !playerText.equals(getString(R.string.no_track))) {
            massagedText = getString(R.string.listening_to, playerText);
          }

          // Add the current track URL if there is one
          AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null && audioItem.isWebUrl()) {
            if (massagedText.length() > 0) {
              massagedText += " ";
            }

            massagedText += audioItem.uri;
          }
        } else {
          // A current index of -1 means no row is selected, and the text then falls through to the
          // app-name fallback.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            massagedText = Audio207690.this.formatNowPlaying(playlist.getCurrentItem());
          }
        }

        if (massagedText.length() == 0) {
          massagedText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, massagedText);
        startActivity(shareIntent);
        handled = true;
        break;

      // Stop is sent as a start command to the service's own class with the service's stop action,
      // not called on the bound object.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio207690.this, audioService.getClass());
          startService(stopIntent);
        }

        handled = true;
        break;

      // Saves the list position and state first, then asks the playlist manager to rebuild the
      // list from resources, which also starts the refresh spinner.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Refresh", "Audio207690");
        Analytics.trackDiagnostic("Audio", "Refresh", null);
        handled = true;
        break;

      // The shuffle cases leave handled false, so the superclass also receives the item.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // The repeat cases report handled only when a playlist exists. Without one nothing changes,
      // and the item goes to the superclass.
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

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The item id is the playlist row index given to menu.add, and the group id selects the
    // action. An id of -1 goes straight to the superclass.
    if (id != -1) {
      int groupId = item.getGroupId();
      boolean handled = true;

      switch (groupId) {
        case 1:
          // On API 23 and later, setting a system sound needs the write-settings grant. Without
          // it, requestWriteSettings stores the group and row and opens the system screen, and
          // onActivityResult resumes the request when the user returns.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestSavePermission(1, id);
            } else {
              requestWriteSettings(1, id);
            }
          }
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestSavePermission(2, id);
            } else {
              requestWriteSettings(2, id);
            }
          }
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestSavePermission(3, id);
            } else {
              requestWriteSettings(3, id);
            }
          }
          break;

        case 4:
          // Shares the text for the long-pressed row, not the playing track. It falls back to the
          // app name when formatNowPlaying returns an empty string, and shows a toast when the row
          // or the playlist is missing.
          if (shareEnabled) {
            String massagedText;
            Intent shareIntent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);

              if (audioItem != null) {
                massagedText = this.formatNowPlaying(audioItem);

                if (massagedText.length() == 0) {
                  massagedText = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, massagedText);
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

        // Stores the row's item and shows progress dialog 3; onPrepareDialog for that id starts
        // the lookup that later fills dialog 2.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              audioItem.trackType.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;

        // Groups 14 and 15 both play the row and log a play event.
        case 14:
          playTrackAt(id);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Audio", "Play", "Audio207690");
          break;

        case 15:
          playTrackAt(id);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Audio", "Play", "Audio207690");
          break;

        case 16:
          // Pauses only when the service plays this very playlist and the row is its current
          // track. The start position and auto-resume are cleared before the pause command is
          // sent.
          if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio207690.this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case 17:
          if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio207690.this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        // Rewinds a row. For the service's current track in this playlist, the player seeks to 0
        // and any cached progress is zeroed. For any other row, only the cached progress is
        // zeroed, which needs the cache service. The list is redrawn only when something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean displayUpdated = false;

            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              displayUpdated = true;

              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(id), 0);
              }
            } else {
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                displayUpdated = true;
              }
            }

            if (displayUpdated) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached copy directly when the cache service is bound; otherwise the delete
        // is sent as an intent, which starts that service.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;

        // Download-and-play; live streams and items that are not downloadable are ignored.
        // AudioCacheServiceReceiver plays a row when a cache broadcast carries AUTOPLAY true for
        // its URI.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", true);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio207690");
              }
            }
          }
          break;

        // Download only: the same path as group 11, with autoplay false and no play event logged.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, false);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }
          break;

        case 13:
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }

      return handled;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio207690_activity_title);
    // Inflates the music controls into the stub. NO_ID lets the inflated root keep its own id
    // instead of taking one from the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(android.view.View.NO_ID);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause may already be cached, because updatePlayPauseButtons also looks them up.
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means no app name id has been resolved yet.
    if (appNameId == -1) {
      appNameId = AppInfo.getNameResId(this);
    }

    boolean startTrackInfo;

    // Restores the track-info state. startTrackInfo is true when a lookup was running or the
    // dialog was open, and it stops onCreate from loading a playlist with the one-day age limit.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      startTrackInfo = trackInfoItem != null || showingTrackInfo;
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
    } else {
      startTrackInfo = false;
    }

    // Reset on every creation; onServiceConnected and refreshList act on this flag only while it
    // is true.
    pendingExpand = false;

    // If the manager is already loading or expanding, which is the case when the page is recreated
    // mid-operation, no new request is sent. The expandable flag is recomputed only on a fresh
    // start, and the spinner resumes if an expand is running.
    if (Audio207690_PlaylistManager.isLoadingOrExpanding(Audio207690.this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasExpandableTracks(Audio207690.this, R.array.Audio207690_track_types, R.array.Audio207690_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio207690_PlaylistManager.isExpanding(Audio207690.this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio207690_track_types, R.array.Audio207690_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as MAX_AGE_MILLISECS. While
        // track info is shown or loading, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !startTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
      } else {
        // A playlist without expandable tracks is built at once from the four resource arrays,
        // with the stored shuffle and repeat modes, and shown without the manager.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio207690.this);
        playlistExpander.path = "Audio207690/playlist_683908_628627_207690";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(Audio207690.this, R.array.Audio207690_track_files, R.array.Audio207690_track_titles, R.array.Audio207690_track_descriptions, R.array.Audio207690_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = Audio207690.this.getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }

    // Makes the hardware volume keys control the music stream while this page is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupContentAd(Audio207690.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 tells applyTheme to read the accent from the toolbar theme rather than from a given
    // colour.
    applyTheme(-1);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // The guard stops a second bind while the first is still pending. bindService hands this
    // intent to the service's onBind and does not deliver it as a start command.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playIntent = new Intent("com.mivorio.dev628627.app683908.audio.action.START", null, Audio207690.this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
      bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      // The flag takes bindService's return value, so a failed bind leaves it false and onStop
      // skips the unbind.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(audioCacheServiceReceiver, intentFilter);
    }

    // Runs before the service may be connected. onServiceConnected calls updateSeekBar again once
    // the service arrives.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves the expandable playlist unless the manager is already saving or expanding, so two
    // writes to the same file are not started together.
    if (playlistExpandable && !Audio207690_PlaylistManager.isSavingOrExpanding(Audio207690.this)) {
      savePlaylist();
    }

    // Stops the background cache reconciliation; its onPostExecute also skips the redraw once it
    // is cancelled.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both unbinds happen here, so the services are never bound while the page is stopped. The
    // receivers are removed too, so no broadcast reaches a stopped page.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (blinker != null) {
      blinker.stop();
    }

    // Dropping these views makes the next updateSeekBar and setTrackTitle look them up again, and
    // it lets updateSeekBar rewrite the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the list scroll position and the playlist state on every pause. retainingInstance is
    // cleared here and set again only by onRetainCustomNonConfigurationInstance.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to an expandable list, reads the manager's last status. EXPANDED starts a new
    // expand, SAVED reloads the file with the one-day age limit, and any other status sends
    // nothing.
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio207690_PlaylistManager.readStatus(Audio207690.this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int theme) {
    // A swatch of -1 means no toolbar colour is available, and the controls background is left as
    // it is.
    if (swatch != -1) {
      toolbarColor = swatch;
      LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);

      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyTheme(theme);
  }

  private void applyTheme(int theme) {
    // Determine the appropriate text color for the current theme
    if (theme == -1) {
      int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (themeRes != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
      }
    } else {
      accentColor = theme;
    }

    dimmedColor = accentColor;
    int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (themeRes != 0) {
      dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
    }

    // The accent tints play, pause, previous, next, the title and both time labels; the dimmed
    // colour tints shuffle and repeat, and updateShuffleIcon and updateRepeatIcon later change
    // those two to match the mode.
    ImageView imageView = (ImageView) this.findViewById(R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) this.findViewById(R.id.track_title);

    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    textView = (TextView) this.findViewById(R.id.time_current);

    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView) this.findViewById(R.id.prev);

    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.next);

    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);

    if (imageView != null) {
      imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) this.findViewById(R.id.time_total);

    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Reconciles this page's playlist with the service's once the binding completes.
   */
  private final ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      Audio207690.this.updateSeekBar();

      // A service that is already paused starts the time-label blink at once, without waiting for
      // a state broadcast.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // If the service holds the same playlist, the page adopts the service's object so both
        // share one current index, and the adapter is pointed at it. If the service holds none or
        // an empty one, it is given ours. A different non-empty playlist is left in place.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // A pending expand starts playback at row 0 once the service is available.
        if (pendingExpand) {
          playTrackAt(0);
          pendingExpand = false;
        }
      }

      // The icons are refreshed here because the mode fallbacks can depend on the service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Once the cache service connects, its cache file is queued, the adapter gets the cache handle,
   * and a sync task reconciles row states in the background.
   */
  private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.queueCache("Audio207690_cache.dat");
      cacheLink = audioCacheService;

      if (recyclerView != null && recyclerView.getAdapter() != null) {
        ((PlaylistAdapter) recyclerView.getAdapter()).setCache(cacheLink);
      }

      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio207690.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      cacheServiceBound = false;
      cacheLink = null;
    }
  };

  /**
   * The display rotation recorded in onCreate; -1 until it has been read.
   */
  private int rotation = -1;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the dialog only while it is shown. Otherwise the last stored
    // value is kept in the field but is not put in the bundle.
    if (showingTrackInfo && trackInfoView != null) {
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the page is being kept across a configuration change; onPause clears the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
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
  protected void onUserLeaveHint() {
  }

  /**
   * Reconciles each playlist row's cache entry with the files on disk and with the player. It
   * reads the owner's fields from a background thread and returns true when any entry changed, so
   * the list is redrawn on the main thread.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio207690 owner;

    @Override
    protected final Boolean doInBackground(final Void... voids) {
      boolean refreshView = false;

      if (owner.playlist != null && owner.audioCacheService != null) {
        final boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
        final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        AudioItem currentItem;

        if (owner.audioService != null) {
          Playlist audioServicePlaylist = owner.audioService.getPlaylist();
          boolean playingThisPlaylist = owner.playlist.isSameAs(audioServicePlaylist);

          if (playingThisPlaylist) {
            currentItem = owner.audioService.getCurrentItem();
          } else {
            // The empty item is a placeholder. Every later use of match is combined with
            // playingThisPlaylist, so the match result has no effect when another playlist is
            // playing.
            currentItem = AudioItem.empty();
          }

          int count = owner.playlist.size();

          for (int i = 0; i < count && !isCancelled(); ++i) {
            final AudioItem item = owner.playlist.getItem(i);

            if (item != null) {
              final String fromUri = item.uri;
              boolean match = item.isSameTrack(currentItem);

              if (owner.audioCacheService.contains(fromUri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);

                // A complete entry is marked incomplete unless keep-downloads is on and the file
                // still exists. With keep-downloads off, every complete entry is reset on each
                // sync.
                if (cacheItem.isComplete && !(keepDownloads && owner.isCachedFileAvailable(fromUri))) {
                  owner.audioCacheService.setComplete(fromUri, false);
                  refreshView = true;
                }

                CacheItem.CacheState status = cacheItem.state;

                // With auto-download on, queued rows start downloading in the background, skipping
                // live streams and items that are not downloadable.
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    owner.audioCacheService.download(item.uri, false, false);
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  // A row still marked playing or streaming is set to STOPPED unless it is the
                  // service's current track in this same playlist.
                  if (!playingThisPlaylist || !match) {
                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                    refreshView = true;
                  }
                }
              }

              // The service's current row gets STREAMING or PLAYING while it plays and PAUSED
              // while it is paused; it is left unchanged in any other state.
              if (playingThisPlaylist && match) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                    refreshView = true;
                  } else {
                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                    refreshView = true;
                  }
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  refreshView = true;
                }
              }
            }
          }
        } else {
          // Without the playback service, only the complete-flag check runs, since no row can be
          // playing.
          int count = owner.playlist.size();

          for (int i = 0; i < count && !isCancelled(); ++i) {
            final AudioItem item = owner.playlist.getItem(i);

            if (item != null) {
              final String fromUri = item.uri;

              if (owner.audioCacheService.contains(fromUri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);

                if (cacheItem.isComplete && !(keepDownloads && owner.isCachedFileAvailable(fromUri))) {
                  owner.audioCacheService.setComplete(fromUri, false);
                  refreshView = true;
                }
              }
            }
          }
        }
      }

      return refreshView;
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
      // The redraw is skipped when the task was cancelled, when nothing changed, or when the list
      // view is gone.
      if (!(isCancelled() || !result.booleanValue() || owner.recyclerView == null)) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Cancels any running track-info lookup and drops the service reference, so nothing later
    // reaches a destroyed page.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;
  }

  /**
   * -1 means the app name resource has not been resolved yet; onCreate fills it.
   */
  int appNameId = -1;

  // Handle click events
  @Override
  public void onClick(final View v) {
    if (v != null) {
      int id = v.getId();

      if (id == R.id.play) {
        // Play hands the service this page's playlist and plays its current row. The index is 0
        // when there is no playlist, and it is the playlist's -1 when no row is selected.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          int trackIndex = 0;

          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }

          Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio207690.this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Audio", "Play", "Audio207690");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio207690.this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio207690.this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next become service commands.
        // Otherwise only the local selection moves and the rows are redrawn, with no audio.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio207690.this, audioService.getClass());
          startService(prevIntent);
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
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio207690.this, audioService.getClass());
          startService(nextIntent);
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
        // Shuffle toggles between the two modes, and any value other than SEQUENTIAL counts as on.
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();

        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each change
        // shows a toast.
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
        }
      }
    }
  }

  @Override
  public final void onAudioItemClick(int id) {
    // Negative row ids are ignored.
    if (id >= 0) {
      playTrackAt(id);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Audio", "Play", "Audio207690");
    }
  }

  @Override
  public final void onCreateAudioItemContextMenu(ContextMenu menu, int id) {
    // Nothing is added for an invalid row. The track-info entry appears only when the row has an
    // item, and the ringtone entry also needs telephony.
    if (playlist != null && playlist.isValidIndex(id)) {
      AudioItem audioItem = playlist.getItem(id);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, id, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, id, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Selects the row, then starts it on the service only when both the adapter's item and the
   * service exist. The TRACK_INDEX extra carries the row.
   */
  private void playTrackAt(int id) {
    if (playlist != null) {
      playlist.setCurrentIndex(id);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;

    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(id);
    }

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio207690.this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", id);
      startService(playIntent);
      // Nulling the title view makes the next updateSeekBar write the new track's title.
      trackTitleView = null;

      // If the service is not bound yet, the play intent is also used to bind it, and
      // onServiceConnected refreshes the seek bar once the binding completes.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!"com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev628627.app683908.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
    // Clears the lookup fields at once, then switches to the main thread to remove the progress
    // dialog and open the info dialog.
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            String playTitle = trackInfo.getSongTitle();

            if (playTitle.length() > 0) {
              // With a song title from the stream, the item title and the song are separated by a
              // blank line; for example "Station" and "Song" give "Station", an empty line, then
              // "Song".
              trackInfoTitle = audioItem.title + newline + newline + playTitle;
            } else {
              trackInfoTitle = audioItem.title;
            }

            // A streamStatus of 0 reads as offline, and any other value reads as online.
            trackInfoShoutcast = (trackInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            // With no stream info, only the item title is shown and the stream section is hidden.
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Year, artist and album are always empty here, so onPrepareDialog hides those three
          // sections.
          trackInfoYear = "";
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          // The logged diagnostic depends on whether the item URI equals lastBadHtml.
          if (isNewTrackHtml(audioItem.uri)) {
            Analytics.trackDiagnostic("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackDiagnostic("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /** Clears the lookup state and the info dialog's scroll position. */
  void resetTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
    trackInfoScrollY = 0;
  }

  private boolean isNewTrackHtml(String uri) {
    // lastBadHtml holds the URI last recorded as bad. A null URI is never new, so live-stream
    // lookups skip such items.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private boolean isCachedFileAvailable(String uri) {
    // True only when the cache service is bound, the URI is non-empty and the file at the
    // service's path for that URI exists.
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its fields. Both OK and cancel clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int i) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;

      case 3:
        // The indeterminate progress dialog shown while a lookup runs. Cancelling it aborts the
        // task and removes the dialog, so the next showDialog(3) creates a fresh one.
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              Audio207690.this.removeDialog(3);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each section is shown only when its text is non-empty, and its heading, rule line and text
    // are all hidden otherwise. An empty title shows the track_has_no_title string instead.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View headingView;
        View lineView;
        TextView contentView;
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (contentView != null) {
            contentView.setText(trackInfoArtist);
            contentView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (contentView != null) {
            contentView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        contentView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (contentView != null) {
            contentView.setText(trackInfoAlbum);
            contentView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (contentView != null) {
            contentView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        contentView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (contentView != null) {
            contentView.setText(trackInfoYear);
            contentView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (contentView != null) {
            contentView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (contentView != null) {
            contentView.setText(trackInfoShoutcast);
            contentView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (contentView != null) {
            contentView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        contentView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (contentView != null) {
            contentView.setText(trackInfoDescription);
            contentView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // earlier would be clamped to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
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

          if (contentView != null) {
            contentView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // The lookup runs each time dialog 3 is prepared, and its result comes back through a
      // listener bound to this item.
      final AudioItem audioItem = trackInfoItem;

      if (audioItem != null) {
        if (audioItem.trackType.isLiveStream()) {
          // Live streams are read as a stream status page. A URI equal to lastBadHtml skips the
          // request and shows the info at once with empty stream data.
          if (isNewTrackHtml(audioItem.uri)) {
            trackInfoItem = audioItem;
            HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(new Audio207690_StreamInfoListener(this, audioItem));
            trackInfoTask = loader;
            loader.execute(new String[]{audioItem.uri});
          } else {
            this.showTrackInfo(audioItem, StreamInfo.empty());
          }
        } else {
          trackInfoItem = audioItem;
          TrackInfoListener callback = new Audio207690_TrackInfoListener(this, audioItem);

          // Assets are read from an opened file descriptor; any other URI goes to the remote
          // artwork task.
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;

            try {
              String path = audioItem.uri;
              // A non-empty playlist asset folder is put in front of the asset path, for example
              // folder "audio" and uri "a.mp3" give "audio/a.mp3". A page recreated while its list
              // still loads has no folder yet; the asset is then not found and the item is shown.
              String folder = playlist != null ? playlist.folder : null;

              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }

              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;

              if (handler != null) {
                handler.post(new Audio207690_TrackInfoFallback(this, audioItem));
              }
            }
          } else {
            ArtworkTask remoteTask = new ArtworkTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // Without an item the progress dialog is dismissed with a toast through the handler, and the
        // failure is logged.
        if (handler != null) {
          handler.post(new Audio207690_TrackInfoErrorToast(this));
        }

        Analytics.trackDiagnostic("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  private void savePlaybackState() {
    // Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
    // name and the current index. commit writes synchronously before the page goes away.
    if (layoutManager != null) {
      int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
        firstVisibleItemIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItemIndex);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the shuffle mode
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

      if (shuffleSubMenu != null) {
        int shuffleId;

        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleId = R.id.shuffle_mode_off;
        } else {
          shuffleId = R.id.shuffle_mode_on;
        }

        MenuItem checkItem = shuffleSubMenu.findItem(shuffleId);

        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    // Set the repeat mode
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();

      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        int repeatId;

        switch (repeatMode) {
          case OFF:
            repeatId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;

          // Any mode outside the three known values shows as repeat off.
          default:
            repeatId = R.id.repeat_mode_off;
            break;
        }

        MenuItem checkItem = repeatSubMenu.findItem(repeatId);

        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code that requestWriteSettings uses for the system settings screen. If the
    // grant is still missing on return, the pending pair is cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both fields must still hold the pair stored by requestWriteSettings, which is the menu
        // group in pendingRequestCode and the row index in pendingPermissionTrack. A dismissed dialog
        // sets them to -1, and then nothing is resumed.
        if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
          requestSavePermission(pendingRequestCode, pendingPermissionTrack);
        }
      } else {
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the menu group (1, 2 or 3), so a grant sets the stored row as the
    // matching sound type. An empty result array, as when the request is interrupted, changes
    // nothing.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is cleared for every request code, including ones handled by the
    // superclass.
    pendingRequestCode = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Each tick flips the current-time label between visible and invisible. Starting and stopping
   * the blinker is done by the state handlers, which make the label visible again when they stop
   * it.
   */
  private BlinkHelper blinker = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private boolean isPlayingThisPlaylist() {
    // The service counts as playing this page only when its playlist isSameAs the local one. Most
    // controls and broadcasts use this check to decide whether they apply.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void updateSeekBar() {
    // The seek bar is looked up on every call, since onStop drops the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // The bar is enabled only when the service plays this playlist. Its maximum is the track
      // duration, and a position or duration of -1 shows as "0:00".
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();

          if (duration != -1) {
            setTotalTime(TimeFormatter.formatTime(duration));
          } else {
            setTotalTime("0:00");
          }

          // While playing, the progress updater is scheduled one second later and keeps
          // rescheduling itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(final SeekBar seekBar,
                                        final int progress,
                                        final boolean fromUser) {
            // Only user drags seek, and only when this playlist is playing; the time label follows
            // the drag either way.
            if (fromUser && audioService != null) {
              if (Audio207690.this.isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.formatTime(progress));
            }
          }
        });

        Audio207690.this.updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Moves the bar and the time label once a second and reschedules itself only while the service
   * is playing, so the chain ends when playback stops or pauses.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * The track-info dialog content, kept in fields so that onSaveInstanceState can carry it across
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * volatile, so a write on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private boolean playlistExpandable;

  /**
   * Asks the manager to load the saved JSON playlist. The age limit is passed along, and the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent loadIntent = new Intent("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.LOAD", null, Audio207690.this, Audio207690_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207690_playlist.json");
    loadIntent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * Builds an empty playlist shell with the current modes and owner, parks it in the manager's
   * static slot, and sends the four resource array ids. The expanded list is saved afterwards, and
   * PLAYLIST_EXPANDED later stops the spinner.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio207690_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio207690.this);
    playlistExpander.path = "Audio207690/playlist_683908_628627_207690";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = Audio207690.this.getClass().getName();
    Playlist playlist = playlistExpander.build();
    Audio207690_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", R.array.Audio207690_track_files);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio207690_track_titles);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio207690_track_descriptions);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio207690_track_types);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207690_playlist.json");
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * The intent carries only the file name; the playlist itself travels through the manager's
   * static slot, which is set before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.action.SAVE", null, Audio207690.this, Audio207690_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207690_playlist.json");
    Audio207690_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * The first call creates the adapter with the cache handle; later calls only swap its playlist.
   * The list then scrolls to the row saved by savePlaybackState.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter newAdapter = new PlaylistAdapter(Audio207690.this, Audio207690.this, Audio207690.this, playlist, R.layout.audio_list_row_audio207690);
        newAdapter.setCache(cacheLink);
        recyclerView.setAdapter(newAdapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        int firstVisibleItemIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(firstVisibleItemIndex);
        }
      }

      if (pendingExpand && playlist != null && audioService != null) {
        boolean isForThisActivity = playlist.isSameAs(audioService.getPlaylist());

        // Reads as isStopped() || (isPaused() && !isForThisActivity): a pending expand auto-plays
        // row 0 when the service is stopped or paused on another playlist, but not when it is
        // paused on this one.
        if (audioService.isStopped() || audioService.isPaused() && !isForThisActivity) {
          playTrackAt(0);
        }

        pendingExpand = false;
      }
    }
  }

  /**
   * Null before the menu exists and whenever the list has no refresh action.
   */
  private MenuItem refreshMenuItem;

  /**
   * Without a menu item yet, the request is remembered in startProgressWhenReady, and
   * onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A track's cache state changed: redraw the rows.
      if (recyclerView != null && recyclerView.getAdapter() != null) {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
      // "Download and play" on a row of this list plays it as the page's own Play does
      int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI")) : -1;
      // indexOfUri returns -1 for a URI that is not in the list, so broadcasts for other lists
      // never start playback here.
      if (index >= 0 && intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false)) {
        playTrackAt(index);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Every playback broadcast is ignored unless the service is playing this page's playlist.
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.STATE");
          // The STATE extra must hold a PlaybackState name; a missing or unknown name makes
          // valueOf throw.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            case Stopped:
              // Stopped resets the bar and the time label, shows play, stops the blink, and clears
              // a title unless it is already the no_track text.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime("0:00");
              Audio207690.this.updatePlayPauseButtons(false);

              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            // Preparing shows the new title and the pause button, and resets progress until the
            // track is loaded.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              Audio207690.this.updatePlayPauseButtons(true);

              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime("0:00");
              break;

            // Playing runs updateSeekBar, which sets the duration and restarts the once-a-second
            // updates.
            case Playing:
              updateSeekBar();
              Audio207690.this.updatePlayPauseButtons(true);

              if (blinker != null && currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            // Paused shows play and starts the time-label blink.
            case Paused:
              Audio207690.this.updatePlayPauseButtons(false);

              if (blinker != null) {
                blinker.start();
              }
              break;
          }
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int currentPosition = intent.getIntExtra("com.mivorio.dev628627.app683908.extra.SEEK_POSITION", 0);
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.formatTime(currentPosition));
          }
        } else if ("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.NOW_PLAYING_TEXT");
          boolean ignoreMessage = false;

          // An empty text becomes no_track. Non-empty text that arrives while the service is
          // stopped and a title is shown clears the title to "" instead.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              ignoreMessage = true;
            }
          }

          if (ignoreMessage) {
            nowPlayingText = "";
          }

          setTrackTitle(nowPlayingText);
        } else if ("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        } else if ("com.mivorio.dev628627.app683908.broadcast.ERROR".equals(action)) {
          String errorMsg = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");

          if (errorMsg != null) {
            setTrackTitle(errorMsg);
          }
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // At most one of play and pause is visible, and pause shows only while this playlist is
    // playing.
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setCurrentTime(String timeStr) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeStr);
    }
  }

  private void setTotalTime(String timeStr) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(timeStr);
    }
  }

  /**
   * Joins the title with any artist, album and year, then appends a web URI. For example, title
   * "Song", artist "A" and album "B" give "Song (A, B)". An item with no title uses its URI alone,
   * with no details added.
   */
  private String formatNowPlaying(AudioItem audioItem) {
    String massagedText;

    if (audioItem != null) {
      massagedText = audioItem.title;

      if (massagedText == null || massagedText.length() <= 0) {
        massagedText = audioItem.uri;

        if (massagedText != null && massagedText.length() > 0) {
          massagedText = audioItem.uri;
        } else {
          massagedText = "";
        }
      } else {
        boolean artistPresent = false;
        boolean albumPresent = false;
        boolean yearPresent = false;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        if (artist != null && artist.length() > 0) {
          artistPresent = true;
        }

        if (album != null && album.length() > 0) {
          albumPresent = true;
        }

        if (year != null && year.length() > 0) {
          yearPresent = true;
        }

        if (artistPresent || albumPresent || yearPresent) {
          massagedText += " (";

          if (artistPresent) {
            massagedText += artist;

            if (albumPresent) {
              massagedText += ", " + album;
            }

            if (yearPresent) {
              massagedText += ", " + year;
            }
          } else {
            if (albumPresent) {
              massagedText += album;

              if (yearPresent) {
                massagedText += ", " + year;
              }
            } else {
              if (yearPresent) {
                massagedText += year;
              }
            }
          }

          massagedText += ")";
        }

        if (audioItem.isWebUrl()) {
          if (massagedText.length() > 0) {
            massagedText += " ";
          }

          massagedText += audioItem.uri;
        }
      }
    } else {
      massagedText = "";
    }

    // A non-empty result is wrapped in the listening_to string; an empty one stays "" so callers
    // can fall back to the app name.
    return massagedText.length() == 0 ? "" : getString(R.string.listening_to, massagedText);
  }

  private void setTrackTitle(String text) {
    // statusText is updated even when the title view is missing, so the saved state still holds
    // the latest text.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The id argument is a playlist index and type is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   * External storage must be mounted, live streams are refused, and a ringtone is refused on devices
   * without telephony.
   */
  private void setAsRingtone(int id, int type) {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem = null;

        if (playlist.isValidIndex(id)) {
          audioItem = playlist.getItem(id);
        }

        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // The service receives the item, the playlist's asset folder and the sound type, and
              // reports back through the ringtone broadcasts.
              Intent audioIntent = new Intent(this, SetRingtoneService.class);
              audioIntent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", audioItem);
              audioIntent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              audioIntent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", type);
              startService(audioIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three types that setAsRingtone is called with. Any other value throws
   * IllegalArgumentException, including from inside a toast message.
   */
  private String getTypeName(int type) {
    String typeName;

    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  private void showToast(String message) {
    // Empty or null messages show nothing.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio207690.this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static String getEventName() {
    // Always returns "audio_event".
    return ("Audio".toLowerCase() + "_event");
  }

  private static boolean firstRun = true;
  /**
   * Shared by every instance and used only by isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


  private SharedPreferences getPrefs() {
    // A named preference file that holds the shuffle and repeat modes, separate from the
    // per-activity file used by savePlaybackState and refreshList.
    return getSharedPreferences("com.mivorio.dev628627.app683908.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a mode makes
      // valueOf throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    // Reached only when getPrefs returns null; the mode is then taken from the playlist, then the
    // service, then SEQUENTIAL.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // Defaults to OFF when nothing is stored, with the same fallback order as getShuffleMode.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // The local playlist is reshuffled whenever SHUFFLE is set. The service's playlist gets the
    // mode too, but is shuffled only when it does not already share an order with the local one,
    // so it is not shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }

    // The icon, the stored mode and the optional toast are updated even when neither playlist
    // exists.
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // The service gets the mode through its setter and the local playlist through its field. The
    // mode is then stored so the next getRepeatMode returns it.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();

      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      // ONE_TRACK uses the repeat-one icon. OFF and any unknown mode use the dimmed tint, and the
      // other two modes use the accent.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Stores the menu group in pendingRequestCode and the row index in pendingPermissionTrack, then asks
   * the user to allow system-settings writes. Every path other than the positive button resets
   * both fields to -1.
   */
  private void requestWriteSettings(final int type, int id) {
    pendingRequestCode = type;
    pendingPermissionTrack = id;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system write-settings screen for this package; its result returns to
            // onActivityResult with request code 50.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev628627.app683908"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  private void requestSavePermission(int requestCode, int id) {
    // Stores the pair first, so both the permission callback and the rationale dialog can read it.
    pendingRequestCode = requestCode;
    pendingPermissionTrack = id;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // After an earlier refusal, a rationale dialog asks first, and only its positive button
      // requests the permission. Otherwise the system prompt is shown at once. Either way the
      // group is the request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio207690.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // With storage already granted, the sound is set at once and the pair is cleared.
      switch (requestCode) {
        case 1:
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          // Group 3 (alarm) maps to TYPE_ALARM, matching onRequestPermissionsResult and getTypeName.
          setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingPermissionTrack = -1;
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    // One listener serves both buttons, and each caller tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (imageView != null) {
      // SHUFFLE keeps the current drawable and only switches to the accent tint; every other mode
      // resets the icon and dims it.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWriteSettings;

    // Below API 23, no runtime grant is needed to write settings, so this is always true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    } else {
      canWriteSettings = true;
    }

    return canWriteSettings;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a manager that reports
   * PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track selected
  private void applyPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.syncState();

        // When the service's playlist equals the local one, the index is not searched. An
        // unrelated service playlist returns early, without the new list being handed over.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // When the service's index no longer points at its playing item, the item is found in
          // the new list by identity and then by URI. For example, a track at row 3 that moved to
          // row 5 selects row 5.
          if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes the service's playback state before it replaces the service's
        // playlist.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the local playlist is replaced. It is true when the service is connected
        // and holds either no playlist or the same one as the old local list.
        boolean applyToService = !(audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio207690_PlaylistManager.getCurrentPlaylist();

        if (localPlaylist != null) {
          // The loaded list takes the stored modes, goes to the service and the adapter, and is
          // saved again. A paused service playing it restarts the blink.
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();

          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          Audio207690.this.updateSeekBar();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too-old saved list falls back to a fresh expand.
        expandPlaylist();
      } else if ("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // An expand applies the new list the same way as a load but does not save it, since the
        // expand request asked the manager to save; the spinner stops even when no list came back.
        boolean applyToService = !(audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio207690_PlaylistManager.getCurrentPlaylist();

        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No need to do anything
      } else if ("com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusValue = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS");

        if (statusValue != null) {
          // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
          // spinner, and other errors leave it as it is.
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  /**
   * pendingExpand starts row 0 once both the list and the service are ready; retainingInstance is
   * true only between a configuration-change retain and the next pause.
   */
  private boolean pendingExpand;
  private boolean retainingInstance;
}
