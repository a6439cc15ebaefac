/*
 * A playlist screen that shows tracks described by resource arrays and drives playback through a
 * bound AudioService. The list is built directly from the arrays, or loaded and expanded by the
 * playlist manager service. Controls, the seek bar and row states follow the player only while the
 * service plays a playlist that isSameAs the local one. Broadcasts from the player, the cache
 * service, the ringtone service and the playlist manager feed results back into the same fields.
 * After binding or loading, the local playlist may be the same object the service holds, so mode
 * changes are written to both lists and to preferences, and the mode getters read preferences
 * first. Context-menu actions set system sounds through a write-settings step and then a
 * storage-permission step, share text, fetch track details into dialog 2 behind progress dialog 3,
 * and control downloads. Binding and receiver registration happen in onStart and are undone in
 * onStop.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev628627.app683908.AudioService.PlaybackState;
import com.mivorio.dev628627.app683908.CacheItem.CacheState;
import com.mivorio.dev628627.app683908.Playlist.AdvanceReason;
import com.mivorio.dev628627.app683908.Playlist.PlaylistSource;
import com.mivorio.dev628627.app683908.Playlist.RepeatMode;
import com.mivorio.dev628627.app683908.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the screen, the activity is the click listener for the transport buttons and
 * indicators wired in onCreate. It is also the row click listener and row context-menu listener
 * given to PlaylistAdapter, which reports rows by their index into the playlist.
 */
public class Audio207682 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener {
  /**
   * A single checker is shared by all instances of this screen; isParentReachable passes it this
   * activity and the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Vertical offset of the scroll view in dialog 2. onSaveInstanceState reads it from the live
   * view and onCreate restores it. updateTrackInfoViews sets it to 0 for a fresh result, and
   * onPrepareDialog applies it after layout.
   */
  int trackInfoScrollY;
  /**
   * Texts for dialog 2, one per section. onPrepareDialog hides a section whose text is null or
   * empty, and a missing title shows track_has_no_title instead. All six are written to and read
   * back from instance state under the TrackInfo keys.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line stream status that showTrackInfo builds from a StreamInfo. It is "" when no usable
   * info was returned.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. It is saved in instance state so a recreated activity
   * can restart the fetch.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Lookup currently running for dialog 3: an HtmlTrackInfoLoader, AssetInfoTask or ArtworkTask
   * started by onPrepareDialog. The progress dialog's cancel listener and onDestroy cancel it with
   * interruption. Null means nothing is running.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile, so a value written on another thread is seen by the UI thread that reads it in
   * isNewTrackInfoHtml. The value survives recreation under the LastBad7Html key, even when it is
   * null.
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * True from just before dialog 2 is shown until its OK button or cancel. onPrepareDialog fills
   * the view only while it is true, and onSaveInstanceState saves the scroll offset only then. A
   * recreated activity with this flag set loads the playlist with maximum age 0.
   */
  boolean showingTrackInfo;
  /**
   * -1 until onCreate stores AppInfo.getNameResId; used to get the app name for share text.
   */
  int appNameResId = -1;
  /**
   * Assigned in onCreate and dereferenced without a null check by playTrack, onClick, the cache
   * connection and the broadcast receivers. None of those may therefore run before onCreate.
   */
  protected RecyclerView recyclerView;
  /**
   * savePlaybackState asks it for the first fully visible row, and refreshList scrolls it back to
   * the stored row.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls.
   */
  private int toolbarColor;
  /**
   * Null until onCreate builds it from resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED
   * broadcast supplies it. After binding it may be the very object the service holds. Changes to
   * its modes or index made here then reach the service's list as well.
   */
  private Playlist playlist;
  /**
   * A sound request waiting for a permission answer: the menu group (1 to 3) here and the track
   * index in pendingPermissionTrack. -1 in both means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;
  private Toast toast = null;
  /**
   * Start values only. applyThemeColors, which onCreate calls last, replaces both before any
   * control is tinted.
   */
  private int accentColor = -536870913;
  private int normalColor = -536870913;
  /**
   * True between onServiceConnected and either onServiceDisconnected or onStop. audioService is
   * not cleared along with it. playTrack checks this flag to choose between binding again and just
   * refreshing the seek bar.
   */
  private boolean serviceBound = false;
  /**
   * True from bindService until onStop, so onStart does not bind again while a connection is in
   * progress.
   */
  private boolean serviceBinding = false;
  /**
   * Switches for the optional context menu entries and the share action. They start true and no
   * code in this class changes them. Every entry is therefore offered unless another check, such
   * as hasTelephony, removes it.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowInfoMenu = true;
  private boolean allowShare = true;
  /**
   * True when the resource arrays hold expandable tracks. In that case the playlist comes from the
   * manager service and the refresh action is kept. onStop saves the list, and onRestart reloads
   * or re-expands it. The flag survives recreation under PlaylistIsExpandable.
   */
  private boolean playlistExpandable;
  private boolean refreshPending;
  /**
   * startProgressOnReady remembers that refresh progress should show once the menu exists.
   * needRefreshAction keeps the refresh item in the menu. Both survive recreation through instance
   * state.
   */
  private boolean startProgressOnReady;
  private boolean needRefreshAction;
  /**
   * Refresh entry of the menu last built by onCreateOptionsMenu. It is null when the menu has no
   * such entry or has not been built yet. updateRefreshAction and hideRefreshAction expand and
   * collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Visibility that the next blink tick applies: true shows the elapsed time and false hides it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts to the looper of the thread that constructed it.
   * showTrackInfo and onPrepareDialog use it to run dialog work later on that thread, after the
   * current call returns.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Set on connection and kept after unbinding until onDestroy. Methods that only test it for null
   * may therefore still call a service this activity is no longer bound to.
   */
  private AudioService audioService;
  /**
   * Set from bindService's return value in onStart and again on connection. It is cleared on
   * disconnect and in onStop before unbinding.
   */
  private boolean cacheBound;
  /**
   * Set on connection. The download, cancel, delete and progress actions in onContextItemSelected
   * call it directly when it is non-null, and the download and delete actions fall back to intents
   * otherwise.
   */
  private AudioCacheService cacheService;
  /**
   * The cache service as handed to PlaylistAdapter. refreshList also passes it to an adapter
   * created after the connection, so rows get the cache whichever of the two happens first.
   */
  private CacheServiceHandle cacheConnectionTarget;
  /**
   * Last task started by the cache connection. onStop cancels it and drops the reference.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset. It stays null until dialog 2 has been created
   * once.
   */
  private View trackInfoView;
  /**
   * Null until setTrackTitle first runs. A null value skips the restore in onCreate and the
   * title-blanking checks in AudioServiceReceiver.
   */
  private String statusText;
  /**
   * Each receiver is non-null exactly while it is registered. onStart creates and registers one
   * only when the field is null. onStop unregisters it and sets the field back to null, so neither
   * side acts twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Control views are looked up lazily and cached. The play and pause buttons also receive their
   * click listener in onCreate.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Time label views cached by setTotalTimeText and setCurrentTimeText. currentTimeView is also
   * the view the blink helper toggles.
   */
  private TextView totalTimeView;
  /**
   * Dropped in onStop and in playTrack, so that updateSeekBar writes the now-playing text again on
   * its next pass.
   */
  private TextView trackTitleView;
  /**
   * Flashes the elapsed time while paused. Each tick applies the current blinkVisible value and
   * then flips it, so the view alternates between VISIBLE and INVISIBLE. Code that stops blinking
   * also sets the view back to VISIBLE, except onStop.
   */
  private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
    public final void run() {
      // Before setCurrentTimeText has cached the label, a tick changes nothing, not even the flag.
      if (Audio207682.this.currentTimeView != null) {
        if (Audio207682.this.blinkVisible) {
          Audio207682.this.currentTimeView.setVisibility(TextView.VISIBLE);
        } else {
          Audio207682.this.currentTimeView.setVisibility(TextView.INVISIBLE);
        }

        // This flips the flag; it runs only after the current value has been applied to the view.
        Audio207682.this.blinkVisible = !Audio207682.this.blinkVisible ? true : false;
      }

    }
  });
  /**
   * Binding result for AudioService. Playlist ownership is settled here. If the service already
   * holds a non-empty playlist that isSameAs the local one, the activity adopts the service's
   * object, and both share one instance from then on. If the service has no playlist or an empty
   * one, it receives the local playlist. A different non-empty playlist in the service is left
   * alone, and the local list stays separate.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder must be a ServiceBinder, whose serviceRef yields the AudioService instance. A
      // binder of any other type would fail this cast.
      Audio207682.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Audio207682.this.serviceBound = true;
      // The seek bar and buttons are drawn as soon as the service is known, because the player may
      // already be playing this playlist.
      Audio207682.this.updateSeekBar();
      // A player that is already paused gets the blinking elapsed time at once, just as the Paused
      // broadcast would start it.
      if(Audio207682.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio207682.this.blinkHandler != null) {
        Audio207682.this.blinkHandler.start();
      }

      if(Audio207682.this.playlist != null && Audio207682.this.audioService != null) {
        Playlist servicePlaylist = Audio207682.this.audioService.getPlaylist();
        // Example: the service holds 10 tracks from the same source, so the local list is replaced
        // by the service's object and the adapter points at it. With 0 tracks in the service, the
        // local list is handed to the service instead.
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          if(Audio207682.this.playlist.isSameAs(servicePlaylist)) {
            Audio207682.this.playlist = servicePlaylist;
            // Adopting or handing over a playlist resets startPosition and turns auto-resume
            // off, as playTrack does.
            Audio207682.this.audioService.startPosition = 0;
            Audio207682.this.audioService.setAutoResume(false);
            // The adapter is switched to the adopted object, so the rows and the service read the
            // same list.
            PlaylistAdapter adapter = (PlaylistAdapter)Audio207682.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio207682.this.audioService.setPlaylist(Audio207682.this.playlist);
          Audio207682.this.audioService.startPosition = 0;
          Audio207682.this.audioService.setAutoResume(false);
        }

        // A refresh that was pending before the service was bound starts track 0 now.
        if(Audio207682.this.refreshPending) {
          Audio207682.this.playTrack(0);
          Audio207682.this.refreshPending = false;
        }
      }

      // Indicators are redrawn from the stored preferences, which take priority over the playlist
      // and service values.
      Audio207682.this.updateShuffleIndicator(Audio207682.this.getShuffleMode());
      Audio207682.this.updateRepeatIndicator(Audio207682.this.getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    public final void onServiceDisconnected(ComponentName className) {
      // serviceBinding stays true here. onStop therefore still unbinds this connection, and
      // onStart does not start a second bind.
      Audio207682.this.serviceBound = false;
    }
  };
  /**
   * Refreshes the seek bar and the elapsed time once a second. It reposts itself only while the
   * service is playing, so pausing ends the loop. A position of -1 means none is available, and
   * the time shows 0:00.
   */
  private Runnable seekBarUpdater = new Runnable() {
    public final void run() {
      // The runnable is posted through the seek bar, so it runs on the UI thread. Once onDestroy
      // has cleared audioService, the next tick ends the loop.
      if(Audio207682.this.audioService != null) {
        if(Audio207682.this.seekBar != null) {
          int pos = Audio207682.this.audioService.getCurrentPosition();
          if(pos != -1) {
            Audio207682.this.seekBar.setProgress(pos);
            Audio207682.this.setCurrentTimeText(com.mivorio.dev628627.app683908.TimeFormatter.formatTime(pos));
          } else {
            Audio207682.this.seekBar.setProgress(pos);
            Audio207682.this.setCurrentTimeText("0:00");
          }

          if(Audio207682.this.audioService.isPlaying()) {
            Audio207682.this.seekBar.postDelayed(Audio207682.this.seekBarUpdater, 1000L);
          }
        }

      }
    }
  };
  /**
   * On connect the cache service is asked to queue this screen's cache file. On disconnect
   * cacheConnectionTarget is dropped as well.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // As with the player, the instance is taken from the binder's serviceRef.
      Audio207682.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio207682.this.cacheBound = true;
      // The file is queued on every connection, including the one made after each onStart.
      Audio207682.this.cacheService.queueCache("Audio207682_cache.dat");
      // The rows show each track's cache state, and the records are checked against the player.
      Audio207682.this.cacheConnectionTarget = Audio207682.this.cacheService;
      PlaylistAdapter adapter = (PlaylistAdapter)Audio207682.this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setCache(Audio207682.this.cacheConnectionTarget);
      }
      // A new task is made each time because an AsyncTask can execute only once. onStop cancels
      // and drops the latest one.
      Audio207682.this.cacheRefreshTask = new CacheRefreshTask();
      Audio207682.this.cacheRefreshTask.activity = Audio207682.this;
      Audio207682.this.cacheRefreshTask.execute();
    }

    public final void onServiceDisconnected(ComponentName className) {
      Audio207682.this.cacheBound = false;
      Audio207682.this.cacheConnectionTarget = null;
    }
  };

  /**
   * Builds the share text for an item. With a title the text is "title (artist, album, year)",
   * keeping only the non-empty parts, or just the title when all three are empty. Streams get
   * their URL appended after a space. Without a title the URL alone is used. Example: title
   * "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". A non-empty result is
   * passed through the listening_to format; an empty one (e.g. a null item) is returned as "".
   */
  private String buildListeningToText(AudioItem currentTrackItem) {
    // Built piece by piece. It stays "" when the item is null or has neither a title nor a URI.
    String listeningToText = "";
    if(currentTrackItem != null) {
      String str = currentTrackItem.title;
      if(str != null && str.length() > 0) {
        String artist = currentTrackItem.artist;
        String album = currentTrackItem.album;
        String year = currentTrackItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if(hasArtist || hasAlbum || hasYear) {
          // Example: title "Song", artist "A", album "B" and no year. "Song (" is followed by "A",
          // ", B" and ")", giving "Song (A, B)".
          listeningToText = listeningToText + str + " (";
          if(hasArtist) {
            listeningToText = listeningToText + artist;
            if(hasAlbum) {
              listeningToText = listeningToText + ", " + album;
            }

            if(hasYear) {
              listeningToText = listeningToText + ", " + year;
            }
          } else if(hasAlbum) {
            listeningToText = listeningToText + album;
            if(hasYear) {
              listeningToText = listeningToText + ", " + year;
            }
          } else if(hasYear) {
            listeningToText = listeningToText + year;
          }

          listeningToText = listeningToText + ")";
        } else {
          // With no artist, album or year, the bare title is used, for example "Song".
          listeningToText = listeningToText + str;
        }

        // Example: a stream titled "Radio" with no other fields gives "Radio", then a space, then
        // its URL.
        if(currentTrackItem.isWebUrl()) {
          if(listeningToText.length() > 0) {
            listeningToText = listeningToText + " ";
          }

          listeningToText = listeningToText + currentTrackItem.uri;
        }
      } else {
        str = currentTrackItem.uri;
        if(str != null && str.length() > 0) {
          listeningToText = currentTrackItem.uri;
        }
      }
    }

    return listeningToText.length() == 0 ? "" : this.getString(R.string.listening_to, listeningToText);
  }

  /**
   * requestCode is the context menu group (1 ringtone, 2 notification sound, 3 alarm sound) and is
   * also the permission request code. track is the track index, which setRingtoneOfType takes as
   * its first argument. Both values wait in the pending
   * fields until the permission answer arrives. They are reset to -1 once the request is done or
   * refused.
   */
  private void handleStoragePermission(int requestCode, int track) {
    // Stored before any branch, so the rationale dialog's listener and onRequestPermissionsResult
    // can read both values later.
    this.pendingPermissionType = requestCode;
    this.pendingPermissionTrack = track;
    // This branch runs only while the permission is still missing.
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the user has refused before, an explanation is shown first, and the request is made
      // again only after a positive answer.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog's two buttons share one listener, which tells them apart by the
        // which argument.
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
              // Any answer other than the positive button counts as a refusal.
              case DialogInterface.BUTTON_NEGATIVE:
                Audio207682.this.pendingPermissionType = -1;
                Audio207682.this.pendingPermissionTrack = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The pending request code is reused so onRequestPermissionsResult can tell which
                // sound type was asked for.
                ActivityCompat.requestPermissions(Audio207682.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio207682.this.pendingPermissionType);
                break;
              default:
                Audio207682.this.pendingPermissionType = -1;
                Audio207682.this.pendingPermissionTrack = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            // Back or a tap outside the dialog drops the request, the same as a refusal.
            Audio207682.this.pendingPermissionType = -1;
            Audio207682.this.pendingPermissionTrack = -1;
          }
        });
      } else {
        // No rationale is due, either because this is the first request or because the user chose
        // not to be asked again. The system request is made at once, and its answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Group codes map to the values getTypeName accepts: 1 to 1 (ringtone), 2 to 2
      // (notification), 3 to 4 (alarm).
      switch(requestCode) {
        case 1:
          this.setRingtoneOfType(track, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setRingtoneOfType(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setRingtoneOfType(track, RingtoneManager.TYPE_ALARM);
      }

      // The sound was requested synchronously above, so nothing is left pending.
      this.pendingPermissionType = -1;
      this.pendingPermissionTrack = -1;
    }

  }

  /**
   * Asks the manager service to load the saved JSON playlist. onCreate and onRestart pass 24
   * hours; onCreate passes 0 while track info is showing or being fetched. PlaylistManagerReceiver
   * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that follow.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent i = new Intent("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.LOAD", null, this, Audio207682_PlaylistManager.class);
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207682_playlist.json");
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(i);
  }

  /**
   * Called when a track info task finishes. The work is posted to uiHandler so the dialogs are
   * touched on the UI thread. trackInfoTask and pendingTrackInfoItem are cleared first, so a later
   * cancel of the progress dialog finds no task. Info that is non-null and not the
   * StreamInfo.empty() instance (compared by reference) adds the stream's song title under the
   * track title, plus a status block. Otherwise only the item title shows. Artist, album and year
   * are always blanked here, so those sections stay hidden.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    this.resetTrackInfo();
    if(this.uiHandler != null) {
      this.uiHandler.post(new Runnable() {
        public final void run() {
          // Dialog 3 is the progress dialog. Removing it closes it and discards its state.
          Audio207682.this.removeDialog(3);
          if(info != null && info != StreamInfo.empty()) {
            // The platform line separator is used twice to leave a blank line. Example: item
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            String sep = System.getProperty("line.separator");
            // An empty song title leaves just the item title.
            if(info.getSongTitle().length() > 0) {
              Audio207682.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
              Audio207682.this.trackInfoTitle = item.title;
            }

            // The status block has one line each for: online or offline, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate.
            Audio207682.this.trackInfoShoutcast = (info.streamStatus != 0?Audio207682.this.getString(R.string.metadata_status_online):Audio207682.this.getString(R.string.metadata_status_offline)) + sep + Audio207682.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + sep + Audio207682.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + sep + Audio207682.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + sep + Audio207682.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
          } else {
            Audio207682.this.trackInfoTitle = item.title;
            Audio207682.this.trackInfoShoutcast = "";
          }

          Audio207682.this.trackInfoArtist = "";
          Audio207682.this.trackInfoAlbum = "";
          Audio207682.this.trackInfoYear = "";
          // The description comes from the item on both paths; a null or empty one hides its
          // section.
          Audio207682.this.trackInfoDescription = item.description;
          Audio207682.this.updateTrackInfoViews();
          // Set before showDialog, because onPrepareDialog fills the view only while this flag is
          // true.
          Audio207682.this.showingTrackInfo = true;
          Audio207682.this.refreshTrackInfoDialog();
          Audio207682.this.showDialog(2);
          // The diagnostic label depends on whether the item's URL is currently recorded as giving
          // bad HTML.
          if(Audio207682.this.isNewTrackInfoHtml(item.uri)) {
            Analytics.trackDiagnostic("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.trackDiagnostic("Audio", "Show Track Info", "Invalid 7.html");
          }

        }
      });
    }

  }

  // Clears the finished lookup, so a later cancel of the progress dialog finds no task.
  void resetTrackInfo() {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
  }

  // A fresh dialog starts at the top; only a restored one reuses a saved offset.
  void updateTrackInfoViews() {
    this.trackInfoScrollY = 0;
  }

  // Dialog 2 is built anew, so onPrepareDialog fills it with the new track's info.
  void refreshTrackInfoDialog() {
    this.removeDialog(2);
  }

  /**
   * SHUFFLE only retints the current image; the other modes also reset it to the plain shuffle
   * drawable.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    // The view is looked up on each call; if the controls layout lacks it, nothing is drawn.
    ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      switch(shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * Applies the mode to the local playlist and to the service's copy. It then stores the enum name
   * under PLAYLIST_MODE, which getShuffleMode reads back with valueOf. Switching to SHUFFLE
   * reshuffles. A null or empty toastMessage shows nothing.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
    if(this.playlist != null) {
      // The local list and the service's list get the mode separately, because they may be
      // different objects.
      this.playlist.shuffleMode = shuffleMode;
      if(shuffleMode == ShuffleMode.SHUFFLE) {
        // A reshuffle happens on every switch to SHUFFLE, including a menu choice while the mode
        // is already SHUFFLE.
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }

    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is shuffled only when it does not hold the same tracks as the local list.
      // This keeps a playlist shared with the service since onServiceConnected from being shuffled
      // twice.
      if(shuffleMode == ShuffleMode.SHUFFLE) {
        if(this.playlist != null) {
          if(!servicePlaylist.sharesOrderWith(this.playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }

    this.updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the getShuffleMode calls in onClick and
        // onPrepareOptionsMenu see the new name at once.
        editor.commit();
      }
    }

    // The menu entries pass null, so only the indicator button shows a toast.
    if(toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }

  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. OFF uses the normal tint, and the other modes
   * use the accent tint.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      switch(repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(com.mivorio.dev628627.app683908.ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  /**
   * Sets the mode on the service and on the local playlist, and stores the enum name under
   * REPEAT_MODE, which getRepeatMode reads first.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if(this.audioService != null) {
      // The service gets the mode through its setter, while the local list's field is set
      // directly.
      this.audioService.setRepeatMode(repeatMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    this.updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Only the indicator cycle passes a message; the menu entries pass null.
    if(toastMessage != null && toastMessage.length() > 0) {
      this.showToast(toastMessage);
    }

  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument. Back or a tap
   * outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only while this activity's own playlist is playing; in every other case
   * the play button shows, so exactly one of the two is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Example: the service plays a different playlist, so isPlaying is true but the play button is
    // still shown.
    boolean toggleSwitchedToPlay = isPlaying && this.isPlayingPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(toggleSwitchedToPlay) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(toggleSwitchedToPlay) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Returns false for a null URL and for the URL recorded in lastBadTrackInfoHtml, so the HTML
   * fetch is skipped for those.
   */
  private boolean isNewTrackInfoHtml(String uri) {
    return uri != null && !uri.equals(this.lastBadTrackInfoHtml);
  }

  /**
   * From API 23 the user must grant write-settings access in a system screen before a sound can be
   * set. The pending fields keep the request so that onActivityResult (request code 50) can resume
   * it with handleStoragePermission. Any answer other than the positive button drops it.
   */
  private void handleSettingsPermission(int requestCode, int track) {
    this.pendingPermissionType = requestCode;
    this.pendingPermissionTrack = track;
    // Callers reach this only after canWriteSettings returned false, so the explanation is shown
    // without a second check.
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio207682.this.pendingPermissionType = -1;
            Audio207682.this.pendingPermissionTrack = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The MANAGE_WRITE_SETTINGS screen opens for the package named in this URI, which must
            // be this app's own package.
            intent.setData(Uri.parse("package:com.mivorio.dev628627.app683908"));
            Audio207682.this.startActivityForResult(intent, 50);
            break;
          default:
            Audio207682.this.pendingPermissionType = -1;
            Audio207682.this.pendingPermissionTrack = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        Audio207682.this.pendingPermissionType = -1;
        Audio207682.this.pendingPermissionTrack = -1;
      }
    });
  }

  // Points the service at the newly loaded playlist, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a bound service or a new playlist. When the service plays a playlist
    // other than the local one, the new playlist replaces it only if isSameAs holds. Otherwise the
    // method returns and the service keeps its own list.
    if(this.audioService != null && newPlaylist != null) {
      // When the service has no playlist, the new list is handed over directly, with no index or
      // player state carried over.
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.syncState();
        // When the service still plays the old local list, no index is carried over; the new list
        // simply replaces it below.
        if(!servicePlaylist.isEqualTo(this.playlist)) {
          if(!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's own index is trusted only while it still points at the item the service
          // reports as current. Otherwise the track is looked up in the new list, first by item
          // and then by URL. An index of -1, or one invalid in the new list, leaves the new list's
          // current index as it was.
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service reports index 3, but its current item is no longer at 3 in its
          // list. indexOf then finds that item at 5 in the new list, and the new list's current
          // index becomes 5.
          if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                // URL fallback for an item that indexOf does not find but whose address is in the
                // new list.
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes over the player state, so the value stored by savePlaybackState
        // reflects the service.
        newPlaylist.playerState = this.audioService.getState();
      }

      // Every path that reaches this line hands the new list to the service and resets its start
      // position to 0.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it. Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        // Created once with empty text; setText then swaps the message on each call.
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * Tints the player controls. -1 means no colour was supplied, so the accent comes from the
   * toolbar theme; if that theme resource is 0, the accent keeps its previous value. normalColor
   * starts as the accent and is derived from the toolbar theme when one exists. Transport buttons
   * and time labels take the accent. The shuffle and repeat indicators take normalColor until
   * their update methods retint them.
   */
  private void applyThemeColors(int currentThemeColor) {
    // onCreate passes -1, and onToolbarSwatchReady passes the swatch's body text colour.
    if(currentThemeColor == -1) {
      int toolbarTheme = com.mivorio.dev628627.app683908.ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
        // The primary colour is read from a context themed with the toolbar theme, not from the
        // activity's own theme.
        this.accentColor = com.mivorio.dev628627.app683908.ThemeUtils.getPrimaryColor(com.mivorio.dev628627.app683908.ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      this.accentColor = currentThemeColor;
    }

    this.normalColor = this.accentColor;
    int toolbarTheme = com.mivorio.dev628627.app683908.ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0) {
      // The secondary colour of the toolbar theme, with the accent passed to getSecondaryColor.
      this.normalColor = com.mivorio.dev628627.app683908.ThemeUtils.getSecondaryColor(com.mivorio.dev628627.app683908.ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
    }

    // The same local variables are reused for each lookup, and views missing from the layout are
    // skipped.
    ImageView playButtonImage = (ImageView)this.findViewById(R.id.play);
    if(playButtonImage != null) {
      playButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    playButtonImage = (ImageView)this.findViewById(R.id.pause);
    if(playButtonImage != null) {
      playButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleTextView = (TextView)this.findViewById(R.id.track_title);
    if(trackTitleTextView != null) {
      trackTitleTextView.setTextColor(this.accentColor);
    }

    trackTitleTextView = (TextView)this.findViewById(R.id.time_current);
    if(trackTitleTextView != null) {
      trackTitleTextView.setTextColor(this.accentColor);
    }

    ImageView prevButtonImage = (ImageView)this.findViewById(R.id.prev);
    if(prevButtonImage != null) {
      prevButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    prevButtonImage = (ImageView)this.findViewById(R.id.next);
    if(prevButtonImage != null) {
      prevButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    prevButtonImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(prevButtonImage != null) {
      prevButtonImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }

    prevButtonImage = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(prevButtonImage != null) {
      prevButtonImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }

    trackTitleTextView = (TextView)this.findViewById(R.id.time_total);
    if(trackTitleTextView != null) {
      trackTitleTextView.setTextColor(this.accentColor);
    }

  }

  /**
   * Asks SetRingtoneService to install the track at trackIndex as the sound of the given type (1,
   * 2 or 4, see getTypeName). Checks run in this order, and each failure ends with a long toast:
   * external storage mounted, a playlist loaded, a valid index, the track is not a live stream,
   * and for ringtones a device with telephony. The outcome comes back through SetRingtoneReceiver.
   */
  private void setRingtoneOfType(int trackIndex, int type) {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if(this.playlist != null) {
        AudioItem selectedItem;
        // An out-of-range index gives null and the could-not-get-item toast, not an exception.
        if(this.playlist.isValidIndex(trackIndex)) {
          selectedItem = this.playlist.getItem(trackIndex);
        } else {
          selectedItem = null;
        }

        if(selectedItem != null) {
          if(selectedItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
          } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item, the playlist folder and the type travel as extras. SetRingtoneReceiver
            // listens for the service's RINGTONE_SET and ERROR broadcasts.
            intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * The total time label is looked up on first use and then cached.
   */
  private void setTotalTimeText(String totalTimeText) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(totalTimeText);
    }

  }

  /**
   * Starts the track at position through the service. The local current index moves first, but the
   * item check goes through the adapter, so nothing is sent when the adapter is missing or has no
   * item there. Requires recyclerView, which onCreate sets.
   */
  private void playTrack(int position) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null?(AudioItem)adapter.getItem(position):null;
    if(item != null) {
      if(this.audioService != null) {
        // The service is given the local list each time, replacing whatever list it was playing.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        // The intent uses the service's own play action and class, so it targets the class that
        // was bound.
        Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        i.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", position);
        this.startService(i);
        // Dropping the cached title view makes updateSeekBar look it up again and write the new
        // now-playing text.
        this.trackTitleView = null;
        // audioService can still be set after onStop has unbound it. Binding again with the play
        // intent lets onServiceConnected refresh the seek bar.
        if(!this.serviceBound) {
          // Marked as binding first, so onStart does not start a second bind before this
          // connection arrives.
          this.serviceBinding = true;
          this.bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          this.updateSeekBar();
        }
      }

    }
  }

  private void setCurrentTimeText(String currentTimeText) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(currentTimeText);
    }

  }

  /**
   * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException.
   */
  private String getTypeName(int type) {
    String name;
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = this.getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = this.getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = this.getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /**
   * statusText keeps the text for instance state and for the no_track comparisons in the service
   * broadcasts.
   */
  private void setTrackTitle(String new_text) {
    this.statusText = new_text;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(new_text);
    }

  }

  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Class names of the screens that count as parents, read from a string array resource.
   */
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio207682_activity_title);
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager is
   * seeded through the static setCurrentPlaylist with a playlist carrying the cache key, the
   * stored modes and the activity class. It saves to the same JSON file after expanding, and
   * answers with PLAYLIST_EXPANDED or ERROR. The refresh item shows progress until then.
   */
  private void expandPlaylist() {
    // The intent is built with the application context rather than the activity.
    Intent i = new Intent("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio207682_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    // Same cache key as the playlist built in onCreate.
    builder.path = "Audio207682/playlist_683908_628627_207682";
    // The builder carries only the list's metadata; the track arrays travel as resource ids in the
    // intent extras.
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio207682_PlaylistManager.setCurrentPlaylist(builder.build());
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", R.array.Audio207682_track_files);
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio207682_track_titles);
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio207682_track_descriptions);
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio207682_track_types);
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207682_playlist.json");
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(i);
    // Shows refresh progress now, or defers it until the menu exists.
    this.updateRefreshAction();
  }

  /**
   * Creates the adapter on first use and later swaps the playlist into it. It then scrolls to the
   * row stored by savePlaybackState, or 0 if none. A pending refresh starts track 0 when the
   * service is stopped, or paused on a different playlist. A service playing another playlist is
   * left alone.
   */
  private void refreshList() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio207682));
        // The cache target may have arrived before the adapter existed; in that case it is handed
        // over here.
        if(this.cacheConnectionTarget != null) {
          ((PlaylistAdapter)this.recyclerView.getAdapter()).setCache(this.cacheConnectionTarget);
        }
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences prefs1 = this.getPreferences(MODE_PRIVATE);
      if(prefs1 != null) {
        // The default is 0 when nothing was saved, so a first visit starts at the top of the list.
        int listIndex = prefs1.getInt("listIndex", 0);
        if(this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      if(this.refreshPending && this.playlist != null && this.audioService != null) {
        // Example: with a stopped player, track 0 starts. With a player paused on another
        // playlist, track 0 also starts. A player paused on this playlist, or any playing player,
        // is left alone, but the flag is still cleared.
        boolean playlistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
        boolean startPlayback = this.audioService.isStopped();
        if(!startPlayback && this.audioService.isPaused() && !playlistSame) {
          startPlayback = true;
        }

        if(startPlayback) {
          this.playTrack(0);
        }

        this.refreshPending = false;
      }
    }

  }

  /**
   * The modes live in this named file. listIndex, playerState and currentTrack go to the
   * activity's own preferences from getPreferences. Each key must be read from the file it was
   * written to.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mivorio.dev628627.app683908.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name must be a RepeatMode constant, because valueOf throws IllegalArgumentException
   * otherwise. The playlist, service and OFF fallbacks are used only when no preferences object is
   * available.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if(repeatMode == null) {
      if(this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same rules as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    if(shuffleMode == null) {
      if(this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, plus the playlist's player state and current index.
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, for example on
   * an empty list. 0 is stored instead, so scrollToPosition later gets a usable index.
   */
  private void savePlaybackState() {
    if(this.layoutManager != null) {
      int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstPosition == -1) {
        firstPosition = 0;
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", firstPosition);
          if(this.playlist != null) {
            // playerState must be non-null here, since name() is called on it.
            editor.putString("playerState", this.playlist.playerState.name());
            // The index is stored as is, including -1 when the list has no current track.
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }

    }
  }

  /**
   * True only when the service is bound and plays a playlist that isSameAs the local one. Controls
   * and broadcasts act on the service only in that case.
   */
  private boolean isPlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Write-settings access is a runtime grant only from API 23. Earlier releases return true here.
   */
  private boolean canWriteSettings() {
    boolean permission = true;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permission = Settings.System.canWrite(this);
    }

    return permission;
  }

  /**
   * A missing telephony manager counts as having telephony. PHONE_TYPE_NONE means
   * no voice radio, and then the ringtone entry is hidden and ringtone requests are refused.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before onCreateOptionsMenu has run there is no menu item. The request is then remembered in
   * startProgressOnReady and applied when the menu is built.
   */
  private void updateRefreshAction() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressOnReady = false;
    } else {
      this.startProgressOnReady = true;
    }

  }

  /**
   * Clears the remembered request too, so a menu built later does not show progress.
   */
  private void hideRefreshAction() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressOnReady = false;
  }

  /**
   * The seek bar view is looked up again on each call, since onStop drops the cached one. The bar
   * is enabled only while the service plays this activity's playlist. Before the player is
   * prepared the bar sits at 0 and the duration is not read. A position or duration of -1 shows
   * 0:00. The once-a-second updater is started only while playing.
   */
  private void updateSeekBar() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.isTrackLoaded()) {
          // The bar's range is the duration the service reports, and the progress values below use
          // the same unit.
          this.seekBar.setMax(this.audioService.getDuration());
          // The now-playing text is written again only after the cached title view was dropped,
          // which onStop and playTrack do.
          if(this.trackTitleView == null) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int pos = this.audioService.getCurrentPosition();
          if(pos != -1) {
            this.seekBar.setProgress(pos);
            this.setCurrentTimeText(TimeFormatter.formatTime(pos));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTimeText("0:00");
          }

          int dur = this.audioService.getDuration();
          if(dur != -1) {
            this.setTotalTimeText(TimeFormatter.formatTime(dur));
          } else {
            this.setTotalTimeText("0:00");
          }

          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
          }
        } else {
          // When the track is not yet prepared, the bar sits at 0 and the time labels keep their
          // previous text.
          this.seekBar.setProgress(0);
        }

        // Only drags by the user seek, and only if the service still plays this playlist when the
        // drag happens. The elapsed time follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            if(fromUser && Audio207682.this.audioService != null) {
              if(Audio207682.this.isPlayingPlaylist()) {
                Audio207682.this.audioService.seekTo(progress);
              }

              Audio207682.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
            }

          }

          public final void onStartTrackingTouch(SeekBar s) {
          }

          public final void onStopTrackingTouch(SeekBar s) {
          }
        });
        // The buttons follow the player only in this branch. With another playlist playing, the
        // bar is disabled and the buttons keep their last state.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }

  }

  /**
   * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE intent,
   * since the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent i = new Intent("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.action.SAVE", null, this, Audio207682_PlaylistManager.class);
    i.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207682_playlist.json");
    Audio207682_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(i);
  }

  /**
   * Negative indexes are ignored.
   */
  @Override
  public final void onAudioItemClick(int index) {
    if(index >= 0) {
      this.playTrack(index);
      Analytics.trackEvent("Audio", "Play", "Audio207682");
    }

  }

  /**
   * The group id selects the action in onContextItemSelected, and the item id is the track index.
   * Groups: 6 track info, 1 ringtone (only on devices with telephony), 2 notification sound, 3
   * alarm sound, 4 share. Share is controlled by allowInfoMenu.
   */
  @Override
  public final void onCreateAudioItemContextMenu(ContextMenu menu, int index) {
    if(this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if(item != null) {
        // Track info is offered only when the item exists; without one, the menu gets the generic
        // header.
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // hasTelephony is checked on each menu build, so a device without voice service never shows
      // the ringtone entry.
      if(this.allowRingtone && this.hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.allowNotificationSound) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.allowAlarmSound) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.allowInfoMenu) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * Play hands the local playlist to the service and starts it at the playlist's current index, or
   * 0 without a playlist. Prev and next go to the service only while it plays this playlist.
   * Otherwise they move the local cursor and redraw the list.
   */
  public void onClick(View view) {
    if(view != null) {
      int viewId = view.getId();
      Intent i;
      if(viewId == R.id.play) {
        if(this.audioService != null) {
          // Unlike playTrack, the play button leaves auto-resume untouched and adds PLAYER_TYPE 0,
          // the same value onStart binds with.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Example: a list whose current index is 4 starts at track 4. A current index of -1 is
          // sent unchanged.
          int playIndex = 0;
          if(this.playlist != null) {
            playIndex = this.playlist.getCurrentIndex();
          }

          i.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", playIndex);
          i.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
          this.startService(i);
          Analytics.trackEvent("Audio", "Play", "Audio207682");
        }
      } else if(viewId == R.id.pause) {
        if(this.audioService != null) {
          // Pause and stop go to the service whichever playlist it is playing.
          i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(i);
        }
      } else if(viewId == R.id.stop) {
        if(this.audioService != null) {
          i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(i);
        }
      } else if(viewId == R.id.prev) {
        if(this.isPlayingPlaylist()) {
          i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(i);
        } else if(this.playlist != null) {
          // Nothing is sent to the service. Only the local index moves, and the list is redrawn.
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(viewId == R.id.next) {
        if(this.isPlayingPlaylist()) {
          i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(i);
        } else if(this.playlist != null) {
          this.playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode switches to SEQUENTIAL.
        ShuffleMode shuffleMode = this.getShuffleMode();
        if(shuffleMode == ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if(viewId == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        RepeatMode repeatMode1 = this.getRepeatMode();
        switch(repeatMode1) {
          case OFF:
            this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
          default:
        }
      }
    }

  }

  /**
   * The item id is the track index and the group id is the action. Groups 1 to 3 check
   * write-settings access first and storage permission second. Pause, stop and restart act only
   * when the chosen track is the service's current track in this playlist. Otherwise restart only
   * resets the saved progress, and only if the cache service is bound. Download and delete fall
   * back to an intent when the cache service is not bound; cancel needs it bound.
   */
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int trackIndex = item.getItemId();
    // -1 means the item carries no track index, so the superclass handles it.
    if(trackIndex != -1) {
      int i;
      // Groups 1 to 4 and 6 come from onCreateAudioItemContextMenu. Groups 11 to 19 are handled
      // here too whenever a menu item carries them.
      switch(item.getGroupId()) {
        case 1:
          if(this.allowRingtone) {
            // Write-settings access comes first. After the settings screen returns,
            // onActivityResult continues with the storage step.
            if(this.canWriteSettings()) {
              this.handleStoragePermission(1, trackIndex);
            } else {
              this.handleSettingsPermission(1, trackIndex);
            }
          }
          break;
        case 2:
          if(this.allowNotificationSound) {
            if(this.canWriteSettings()) {
              this.handleStoragePermission(2, trackIndex);
            } else {
              this.handleSettingsPermission(2, trackIndex);
            }
          }
          break;
        case 3:
          if(this.allowAlarmSound) {
            if(this.canWriteSettings()) {
              this.handleStoragePermission(3, trackIndex);
            } else {
              this.handleSettingsPermission(3, trackIndex);
            }
          }
          break;
        case 4:
          if(this.allowInfoMenu) {
            Intent shareIntent;
            if(this.playlist != null) {
              AudioItem shareItem = this.playlist.getItem(trackIndex);
              if(shareItem != null) {
                String text = this.buildListeningToText(shareItem);
                if(text.length() == 0) {
                  // An item with neither a title nor a URL still shares a sentence that names the
                  // app.
                  text = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }

            if(shareIntent != null) {
              this.startActivity(shareIntent);
            }
          }
          break;
        case 6:
          if(this.playlist != null) {
            AudioItem downloadItem = this.playlist.getItem(trackIndex);
            if(downloadItem != null) {
              // Dialog 3 is the progress dialog; preparing it starts the fetch for
              // pendingTrackInfoItem.
              this.pendingTrackInfoItem = downloadItem;
              this.showDialog(3);
            }
          }
          break;
        case 11:
          if(this.playlist != null) {
            AudioItem downloadItem = this.playlist.getItem(trackIndex);
            // Only downloadable tracks that are not live streams are fetched; other tracks are
            // ignored without feedback.
            if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
              if(this.cacheService != null) {
                // The third argument mirrors the AUTOPLAY extra sent when the service is not
                // bound.
                this.cacheService.download(downloadItem.uri, false, true);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", downloadItem.uri);
                downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", true);
                this.startService(downloadIntent);
              }

              // Only this group, which downloads with AUTOPLAY set, logs a Play event.
              Analytics.trackEvent("Audio", "Play", "Audio207682");
            }
          }
          break;
        case 12:
          if(this.playlist != null) {
            AudioItem downloadItem = this.playlist.getItem(trackIndex);
            if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
              if(this.cacheService != null) {
                // Plain download: autoplay is false on both the direct path and the intent path.
                this.cacheService.download(downloadItem.uri, false, false);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", downloadItem.uri);
                downloadIntent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
              }
            }
          }
          break;
        case 13:
          if(this.playlist != null && this.cacheService != null) {
            AudioItem downloadItem = this.playlist.getItem(trackIndex);
            if(downloadItem != null) {
              this.cacheService.cancelDownload(downloadItem.uri);
            }
          }
          break;
        case 14:
          // Groups 14 and 15 both play the track through the same path as a row click.
          this.playTrack(trackIndex);
          Analytics.trackEvent("Audio", "Play", "Audio207682");
          break;
        case 15:
          this.playTrack(trackIndex);
          Analytics.trackEvent("Audio", "Play", "Audio207682");
          break;
        case 16:
          if(this.audioService != null && this.playlist != null) {
            // i serves as a flag here. It becomes 1 when the chosen track is the service's current
            // track in this playlist.
            i = 0;
            // Example: the service plays this list at index 2. Choosing row 2 pauses playback, and
            // choosing row 5 does nothing.
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
              i = 1;
            }

            if(i != 0) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              this.startService(pauseIntent);
            }
          }
          break;
        case 17:
          if(this.audioService != null && this.playlist != null) {
            i = 0;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
              i = 1;
            }

            if(i != 0) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              this.startService(stopIntent);
            }
          }
          break;
        case 18:
          if(this.audioService != null && this.playlist != null) {
            i = 0;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
              i = 1;
              // On the current track, the player jumps back to 0 and the cached progress is reset
              // as well.
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              this.audioService.seekTo(0);
              if(this.cacheService != null) {
                this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
              }
            } else if(this.cacheService != null) {
              i = 1;
              // Any other track only loses its saved progress, and the list is redrawn so its row
              // reflects that.
              this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
            }

            if(i != 0) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if(adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if(this.playlist != null) {
            AudioItem downloadItem2 = this.playlist.getItem(trackIndex);
            if(downloadItem2 != null) {
              if(this.cacheService != null) {
                // Delete goes straight to the bound cache service or, without one, through a
                // DELETE intent.
                this.cacheService.deleteItem(downloadItem2.uri);
              } else {
                Intent deleteIntent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", downloadItem2.uri);
                this.startService(deleteIntent);
              }
            }
          }
          break;
        default:
          // Unknown groups return the superclass result directly.
          return super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Restored state is read before the playlist load decides its maximum age. If the manager is
   * already loading, no second load starts. Otherwise a saved playlist is loaded from JSON, or,
   * when none exists, one is built straight from the resource arrays.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setToolbarTitle(R.string.Audio207682_activity_title);
    // The music controls are a stub inflated here, before any control view is looked up.
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if(inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    // Play and pause both get the listener; updatePlayPauseButtons shows only one of them at a
    // time.
    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    prevButton = (ImageButton)this.findViewById(R.id.next);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    prevButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    prevButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    // Tells RecyclerView that changes to the adapter's contents do not change the list's own size.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Looked up once per instance; -1 marks it as not yet known.
    if(this.appNameResId == -1) {
      this.appNameResId = AppInfo.getNameResId(this);
    }

    boolean needPlaylistRefresh = false;
    if(savedInstanceState != null) {
      // The keys match those written in onSaveInstanceState. Missing keys give false, null or 0.
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingTrackInfoItem != null) {
        // An interrupted track info fetch forces a fresh playlist load below.
        needPlaylistRefresh = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        // The title view is filled from the saved text before the service connects.
        this.setTrackTitle(this.statusText);
      }

      this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Cleared on every creation, so no refresh request carries over from a previous instance.
    this.refreshPending = false;
    if(!Audio207682_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decided from the type and file arrays on each check.
      this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio207682_track_types, R.array.Audio207682_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours, passed as the load's maximum age. 0 is used while the track
        // info dialog is showing or being fetched.
        long maxAgeMillis = 86400000L;
        if(this.showingTrackInfo || needPlaylistRefresh) {
          maxAgeMillis = 0L;
        }

        this.startPlaylistLoad(maxAgeMillis);
      } else {
        // Non-expandable tracks: the playlist is built synchronously from the resource arrays and
        // shown at once, with no manager service involved.
        Playlist.PlaylistExpander builder1 = new Playlist.PlaylistExpander(this);
        builder1.path = "Audio207682/playlist_683908_628627_207682";
        Playlist.PlaylistExpander builder2 = builder1.fromResources(this, R.array.Audio207682_track_files, R.array.Audio207682_track_titles, R.array.Audio207682_track_descriptions, R.array.Audio207682_track_types);
        builder2.source = PlaylistSource.AUTOMATIC;
        // The stored modes are applied to the built list, so it starts in the user's last shuffle
        // and repeat settings.
        builder2.shuffleMode = this.getShuffleMode();
        builder2.repeatMode = this.getRepeatMode();
        builder2.ownerClassName = this.getClass().getName();
        this.playlist = builder2.build();
        this.refreshList();
      }
    } else {
      // On a fresh start during a running load the flags are recomputed; a recreated activity
      // keeps the restored ones.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio207682_track_types, R.array.Audio207682_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // Only an expansion in progress shows refresh progress; a plain load does not.
      if(Audio207682_PlaylistManager.isExpanding(this)) {
        this.updateRefreshAction();
      }
    }

    // The volume keys change media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    // -1 makes applyThemeColors take the accent from the toolbar theme.
    this.applyThemeColors(-1);
  }
  /**
   * Unbinding and receiver cleanup happen in onStop. Here the running track info task is cancelled
   * and the references are dropped.
   */
  protected void onDestroy() {
    super.onDestroy();
    if(this.trackInfoTask != null) {
      // cancel(true) may interrupt a task that is still reading.
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.pendingTrackInfoItem = null;
    // The service reference is dropped only here. seekBarUpdater ends at its next tick, and later
    // clicks find no service.
    this.audioService = null;
  }

  /**
   * The refresh item is kept only when a saved playlist can
   * be refreshed. Its reference is stored so that progress deferred by updateRefreshAction can be
   * applied now.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is allowed, the share entry always sits in the toolbar with its text and icon;
    // otherwise it is removed.
    if(this.allowShare) {
      MenuItem item = menu.findItem(R.id.share);
      if(item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.needRefreshAction) {
      // Kept only while a refresh action is needed. A progress request deferred by
      // updateRefreshAction is applied now.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressOnReady) {
        this.updateRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Share prefers the service's now-playing text when the player is prepared. It ignores the
   * no_track placeholder and appends the URL for streams. Otherwise it describes the local current
   * track, and as a last resort it uses the app name.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch(item.getItemId()) {
      case R.id.share:
        String text = "";
        // A prepared player's now-playing text is preferred. Example: "Song" becomes the
        // listening_to sentence with "Song", followed by a space and the URL when the track is a
        // stream.
        if(this.audioService != null && this.audioService.isTrackLoaded()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, nowPlaying);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.isWebUrl()) {
            if(text.length() > 0) {
              text = text + " ";
            }

            text = text + currentItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          // Without a prepared player, the local current track is described by
          // buildListeningToText. A current index of -1 skips this step.
          text = this.buildListeningToText(this.playlist.getCurrentItem());
        }

        if(text.length() == 0) {
          text = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        this.startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if(this.audioService != null) {
          Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(i);
        }

        // Stop counts as handled even when there is no service.
        handled = true;
        break;
      case R.id.refresh:
        // Position and state are saved first, so refreshList can restore the scroll position after
        // the expanded list arrives.
        this.savePlaybackState();
        this.expandPlaylist();
        Analytics.trackEvent("Audio", "Refresh", "Audio207682");
        Analytics.trackDiagnostic("Audio", "Refresh", null);
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        // The shuffle entries do not set handled, so the superclass also receives them.
        this.setShuffleMode(ShuffleMode.SHUFFLE, (String)null);
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(ShuffleMode.SEQUENTIAL, (String)null);
        break;
      case R.id.repeat_mode_off:
        // Repeat entries act only with a playlist; without one, they fall through to the
        // superclass.
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.OFF, (String)null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        // This entry always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  protected void onPause() {
    super.onPause();
    // Runs on every pause, so the scroll row and player state are stored before the screen can be
    // stopped or destroyed.
    this.savePlaybackState();
  }

  /**
   * Dialog 2 fills the track info view. Each optional section (heading, divider, text) is shown
   * only when its value is non-empty, and is set to GONE otherwise. Dialog 3 starts the fetch
   * that ends in showTrackInfo (streams) or TrackInfoDisplayListener (tags).
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      TextView tv;
      // Without the flag or a built view, the dialog is left as it was.
      if(this.showingTrackInfo && this.trackInfoView != null) {
        tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(tv != null) {
          if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            tv.setText(this.trackInfoTitle);
          } else {
            tv.setText(this.getString(R.string.track_has_no_title));
          }
        }

        // Each section's heading, line and text are looked up fresh. Any of them may be missing
        // from the layout and is then skipped.
        View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
        View lineView = this.trackInfoView.findViewById(R.id.artist_line);
        TextView trackInfoTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setText(this.trackInfoArtist);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        headerView = this.trackInfoView.findViewById(R.id.album_heading);
        lineView = this.trackInfoView.findViewById(R.id.album_line);
        trackInfoTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setText(this.trackInfoAlbum);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        headerView = this.trackInfoView.findViewById(R.id.year_heading);
        lineView = this.trackInfoView.findViewById(R.id.year_line);
        trackInfoTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setText(this.trackInfoYear);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        // The stream status section, which showTrackInfo fills only for a usable StreamInfo.
        headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
        trackInfoTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setText(this.trackInfoShoutcast);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        headerView = this.trackInfoView.findViewById(R.id.description_heading);
        lineView = this.trackInfoView.findViewById(R.id.description_line);
        trackInfoTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setText(this.trackInfoDescription);
            trackInfoTextView.setVisibility(View.VISIBLE);
            // The saved offset is applied only in this branch; without a description, no scroll
            // position is restored.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // Posted so the saved scroll offset is applied after the description has been laid
              // out.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, Audio207682.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(headerView != null) {
            headerView.setVisibility(View.GONE);
          }

          if(lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if(trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      // Read once into a final local, so the callbacks below keep this item even if the field
      // changes.
      final AudioItem pendingTrack = this.pendingTrackInfoItem;
      if(pendingTrack != null) {
        // Live streams read track info from HTML, unless their URL is recorded as giving bad HTML.
        // In that case the dialog opens at once with empty info.
        if(pendingTrack.trackType.isLiveStream()) {
          if(this.isNewTrackInfoHtml(pendingTrack.uri)) {
            // The loader reports through TrackInfoMetadataListener. trackInfoTask holds it so that
            // a cancel can stop it.
            HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(new TrackInfoMetadataListener(this, pendingTrack));
            this.trackInfoTask = loader;
            loader.execute(new String[]{pendingTrack.uri});
          } else {
            // StreamInfo.empty() makes showTrackInfo show only the item title and description.
            this.showTrackInfo(pendingTrack, StreamInfo.empty());
          }
        } else {
          // Non-live tracks show the embedded tags (artist, album, year) the task reads.
          TrackInfoListener listener2 = new TrackInfoDisplayListener(this, pendingTrack);
          if(pendingTrack.isAsset()) {
            // Asset tracks are read through a file descriptor opened from the app's assets.
            AssetInfoTask assetTask = new AssetInfoTask(listener2);
            this.trackInfoTask = assetTask;

            try {
              String path = pendingTrack.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Asset URLs are relative to the playlist folder when one is set. For example,
              // folder "audio" and URL "a.mp3" open "audio/a.mp3". A page recreated while its list
              // still loads has no folder yet; the asset is then not found and the item is shown.
              if(folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }

              // openFd throws IOException when the asset is missing, and also when the asset is
              // stored compressed.
              AssetFileDescriptor fd = this.getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException ex) {
              ex.printStackTrace();
              // Clears the asset task just stored, since it was never executed.
              this.resetTrackInfo();
              if(this.uiHandler != null) {
                // Posted so the progress dialog is removed after this prepare call returns, not
                // while it is being prepared.
                this.uiHandler.post(new TrackInfoFallbackTask(this, pendingTrack));
              }
            }
          } else {
            // Other non-live tracks are read by URL through ArtworkTask.
            ArtworkTask artworkTask = new ArtworkTask(listener2);
            this.trackInfoTask = artworkTask;
            artworkTask.execute(new String[]{pendingTrack.uri});
          }
        }
      } else {
        if(this.uiHandler != null) {
          // With no item to look up, only the error toast is shown. It is posted, so it runs after
          // this prepare call returns.
          this.uiHandler.post(new TrackInfoErrorToast(this));
        }

        Analytics.trackDiagnostic("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }

  }

  /**
   * Checks the submenu entries that match the stored modes; any shuffle mode other than SEQUENTIAL
   * shows as on.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if(shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if(shuffleSubMenu != null) {
        ShuffleMode shuffleMode = this.getShuffleMode();
        int checkedId = R.id.shuffle_mode_on;
        if(shuffleMode == ShuffleMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        }

        MenuItem checkedItem = shuffleSubMenu.findItem(checkedId);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem1 = menu.findItem(R.id.repeat_mode);
    if(repeatMenuItem1 != null) {
      SubMenu repeatMenu = repeatMenuItem1.getSubMenu();
      if(repeatMenu != null) {
        RepeatMode repeatMode = this.getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch(repeatMode) {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
        }

        MenuItem checkedItem = repeatMenu.findItem(checkedId);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read. Closing
   * it by button or by cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
   * dialog. Cancelling it stops the task and removes the dialog, so the next showDialog(3) builds
   * and prepares a fresh one.
   */
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2:
        // Inflated without a parent, because the dialog hosts the view through setView.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int whichButton) {
            // OK and cancel both clear the flag, so onSaveInstanceState stops saving the scroll
            // offset.
            Audio207682.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            Audio207682.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        // Dialogs are cancelable by default, so back triggers the cancel listener below.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            // Without a running task, nothing is cleared and the dialog is not removed.
            if(Audio207682.this.trackInfoTask != null) {
              Audio207682.this.trackInfoTask.cancel(true);
              Audio207682.this.trackInfoTask = null;
              Audio207682.this.pendingTrackInfoItem = null;
              Audio207682.this.removeDialog(3);
            }

          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Counterpart of onStart: unbinds the player and unregisters the three receivers. Each step is
   * null-checked, so a repeated stop does nothing. An expandable playlist is saved unless a save
   * is already running. Cached views are dropped so the next updateSeekBar and setTrackTitle look
   * them up again.
   */
  protected void onStop() {
    super.onStop();
    // Skipped while the manager already reports a save or an expansion in progress.
    if(this.playlistExpandable && !Audio207682_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheRefreshTask != null) {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }

    // A bind that is still under way is unbound as well, releasing its connection.
    if(this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if(this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if(this.audioCacheServiceReceiver != null) {
      this.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }

    if(this.audioServiceReceiver != null) {
      this.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null) {
      this.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null) {
      this.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    if(this.blinkHandler != null) {
      // The elapsed time keeps whatever visibility the last tick left.
      this.blinkHandler.stop();
    }

    this.trackTitleView = null;
    this.seekBar = null;
    // Progress is collapsed and any deferred request is forgotten; onRestart may start a new
    // expansion.
    this.hideRefreshAction();
  }

  /**
   * Keys must match the reads in onCreate. The track info scroll offset is stored only while the
   * dialog is showing; otherwise the key is absent and restores as 0.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so that a restored progress dialog can restart the fetch in onPrepareDialog.
    if(this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }

    // Saved even when null, and restored as null.
    outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        // Read from the live view, so the restored dialog opens at the same place.
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Only expandable playlists are refreshed on return. An expanded one is expanded again, and a
   * saved one is reloaded with the 24-hour maximum age.
   */
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      // Reached only for expandable playlists.
      AdManager.onActivityRestart();
      // Any status other than EXPANDED or SAVED starts nothing.
      PlaylistStatus currentStatus = Audio207682_PlaylistManager.getStatus(this);
      if(currentStatus == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(currentStatus == PlaylistStatus.SAVED) {
        long defaultMaxAge = 86400000L;
        this.startPlaylistLoad(defaultMaxAge);
      }
    }

  }

  /**
   * Answer to the storage permission request made with codes 1 to 3. grantResults can be empty
   * when the request is interrupted, hence the length check.
   * pendingPermissionTrack holds the track index here. The pending request is cleared whatever the
   * outcome.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        // Example: code 2 with PERMISSION_GRANTED sets the pending track as the notification
        // sound. A denial or an empty result only clears the pending fields below.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneOfType(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneOfType(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setRingtoneOfType(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        // Request codes other than 1 to 3 are passed on, and the pending fields are still cleared
        // afterwards.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingPermissionType = -1;
    this.pendingPermissionTrack = -1;
  }

  /**
   * Return from the write-settings screen opened with request code 50. canWriteSettings is checked
   * directly, and resultCode is not used. If access is now granted and a request is pending, the
   * flow continues with the storage permission step. Otherwise the pending request is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        // Both fields must still be set; a request already dropped by the dialog leaves nothing to
        // resume.
        if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
          this.handleStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
        }
      } else {
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
      }
    }

    // Every request code, including 50, still reaches the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Binds the player unless it is already bound or a binding is in progress.
   * Each receiver is registered once here and unregistered in onStop.
   */
  protected void onStart() {
    super.onStart();
    if(!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      // Bound with the START action and PLAYER_TYPE 0, the same player type that the play button
      // sends.
      Intent i = new Intent("com.mivorio.dev628627.app683908.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
      this.bindService(i, this.playerConnection, Context.BIND_AUTO_CREATE);
    }

    if(!this.cacheBound) {
      // A failed bind leaves cacheBound false, so the next onStart tries again.
      this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if(this.audioCacheServiceReceiver == null) {
      // Cache broadcasts: status changes, finished downloads, and items already in the cache.
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.registerReceiver(this.audioCacheServiceReceiver, filter);
    }

    if(this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter();
      // Player broadcasts: state, now-playing text, position, track change and errors.
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if(this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if(this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter();
      // Answers from this screen's playlist manager: loaded, not loaded, saved, expanded and
      // error.
      filter.addAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Redraws the seek bar from a service reference kept from before onStop, ahead of the new
    // connection.
    this.updateSeekBar();
  }

  /**
   * -1 means no swatch: the controls keep their background, but the tint still follows
   * bodyTextColor.
   */
  protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
    if(swatchRgb != -1) {
      this.toolbarColor = swatchRgb;
      LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if(musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColors(bodyTextColor);
  }

  /**
   * Every broadcast is ignored unless the service plays this activity's playlist. The STATE extra
   * must be a PlaybackState name, because valueOf throws on anything else.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(Audio207682.this.isPlayingPlaylist()) {
        if("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.STATE");
          switch(PlaybackState.valueOf(state)) {
            case Preparing:
              if(Audio207682.this.audioService != null) {
                // Preparing shows the new track's text before playback starts.
                Audio207682.this.setTrackTitle(Audio207682.this.audioService.getNowPlayingText());
              }

              // Preparing already shows the pause button and resets the elapsed time to 0:00.
              Audio207682.this.updatePlayPauseButtons(true);
              if(Audio207682.this.blinkHandler != null && Audio207682.this.currentTimeView != null) {
                Audio207682.this.blinkHandler.stop();
                Audio207682.this.currentTimeView.setVisibility(TextView.VISIBLE);
              }

              if(Audio207682.this.seekBar != null) {
                Audio207682.this.seekBar.setProgress(0);
              }

              Audio207682.this.setCurrentTimeText("0:00");
              break;
            case Stopped:
              // onStop dropped the cached bar, so it is looked up again here.
              if(Audio207682.this.seekBar == null) {
                Audio207682.this.seekBar = (SeekBar)Audio207682.this.findViewById(R.id.seekbar);
              }

              if(Audio207682.this.seekBar != null) {
                Audio207682.this.seekBar.setProgress(0);
              }

              Audio207682.this.setCurrentTimeText("0:00");
              Audio207682.this.updatePlayPauseButtons(false);
              if(Audio207682.this.blinkHandler != null && Audio207682.this.currentTimeView != null) {
                Audio207682.this.blinkHandler.stop();
                Audio207682.this.currentTimeView.setVisibility(TextView.VISIBLE);
              }

              // On stop the title is blanked unless it already shows the no_track text.
              if(Audio207682.this.statusText != null && !Audio207682.this.statusText.equals(Audio207682.this.getString(R.string.no_track))) {
                Audio207682.this.setTrackTitle("");
              }
              break;
            // Paused starts the blink. Playing, Preparing and Stopped stop it and make the time
            // visible again.
            case Paused:
              Audio207682.this.updatePlayPauseButtons(false);
              if(Audio207682.this.blinkHandler != null) {
                Audio207682.this.blinkHandler.start();
              }
              break;
            case Playing:
              // updateSeekBar restarts the once-a-second updater, which stops by itself while
              // paused.
              Audio207682.this.updateSeekBar();
              Audio207682.this.updatePlayPauseButtons(true);
              if(Audio207682.this.blinkHandler != null && Audio207682.this.currentTimeView != null) {
                Audio207682.this.blinkHandler.stop();
                Audio207682.this.currentTimeView.setVisibility(TextView.VISIBLE);
              }
          }

          // Rows are redrawn after every state change so their indicators follow the player.
          RecyclerView.Adapter recyclerViewAdapter1 = Audio207682.this.recyclerView.getAdapter();
          if(recyclerViewAdapter1 != null) {
            recyclerViewAdapter1.notifyDataSetChanged();
          }
        } else {
          int position;
          if("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio207682.this.seekBar != null) {
              // A missing SEEK_POSITION extra counts as 0.
              position = intent.getIntExtra("com.mivorio.dev628627.app683908.extra.SEEK_POSITION", 0);
              Audio207682.this.seekBar.setProgress(position);
              Audio207682.this.setCurrentTimeText(TimeFormatter.formatTime(position));
            }
          } else {
            String text;
            if("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              text = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.NOW_PLAYING_TEXT");
              if(text != null && text.length() != 0) {
                // While stopped, a new non-empty text is blanked unless the title shows no_track,
                // matching the Stopped case above.
                if(Audio207682.this.audioService != null && Audio207682.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio207682.this.statusText != null && !Audio207682.this.statusText.equals(Audio207682.this.getString(R.string.no_track))) {
                  text = "";
                }
              } else {
                // A missing or empty text shows the no_track string.
                text = Audio207682.this.getString(R.string.no_track);
              }

              Audio207682.this.setTrackTitle(text);
            } else if(!"com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED".equals(action)) {
              if("com.mivorio.dev628627.app683908.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");
                // A null ERROR_MESSAGE leaves the title unchanged.
                if(text != null) {
                  Audio207682.this.setTrackTitle(text);
                }
              }
            }
          }
        }

      }
    }
  }

  /**
   * Brings the cache service's per-track records in line with the playlist and the player, on a
   * worker thread. activity must be set before execute, because its fields are read from that
   * thread. The task returns whether anything changed, and onPostExecute redraws the list only in
   * that case and only if the task was not cancelled.
   */
  final class CacheRefreshTask extends AsyncTask {
    Audio207682 activity;

    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      AudioItem playingTrack;
      if(this.activity.playlist != null && this.activity.cacheService != null) {
        // Both settings are read once per run.
        boolean verifyComplete = CachePreferences.isKeepDownloadsEnabled();
        boolean preloadEnabled = CachePreferences.isAutoDownloadEnabled();
        if(this.activity.audioService != null) {
          boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          if(samePlaylist) {
            // With the same playlist, the service's current item is the one each row is matched
            // against.
            playingTrack = this.activity.audioService.getCurrentItem();
          } else {
            // AudioItem.empty() stands in for the playing track when the service plays another
            // playlist, so no item matches it.
            playingTrack = AudioItem.empty();
          }

          int size1 = this.activity.playlist.size();
          // The loop checks isCancelled on every row, so the cancel in onStop ends it early.
          for(int j = 0; j < size1 && !this.isCancelled(); ++j) {
            AudioItem verifyThis = this.activity.playlist.getItem(j);
            if(verifyThis != null) {
              String uri = verifyThis.uri;
              boolean playingThis = verifyThis.isSameTrack(playingTrack);
              if(this.activity.cacheService.contains(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // Example: with keep-downloads off, every complete item is marked incomplete. With
                // it on, only items whose cache file is missing are marked.
                if(cacheItem.isComplete && !(verifyComplete && this.activity.cacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.cacheService.getPath(uri))).exists())) {
                  this.activity.cacheService.setComplete(uri, false);
                  changed = true;
                }

                // The state read here is from before any setStatus call made later in this
                // iteration.
                CacheState cacheState = cacheItem.state;
                // With prefetch enabled, queued tracks start downloading, except live streams and
                // items that cannot be downloaded.
                if(preloadEnabled && cacheState == CacheState.QUEUED) {
                  if(verifyThis.isDownloadable() && !verifyThis.trackType.isLiveStream()) {
                    this.activity.cacheService.download(verifyThis.uri, false, false);
                  }
                } else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !playingThis)) {
                  this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track gets STREAMING, PLAYING or PAUSED from the player. A stopped
              // player leaves its mark unchanged.
              if(samePlaylist && playingThis) {
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(uri, CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheState.PLAYING);
                    changed = true;
                  }
                } else if(this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(uri, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the completion flags are checked.
          int size2 = this.activity.playlist.size();
          for(int j = 0; j < size2 && !this.isCancelled(); ++j) {
            AudioItem verifyThis = this.activity.playlist.getItem(j);
            if(verifyThis != null) {
              String uri = verifyThis.uri;
              if(this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).isComplete && !(verifyComplete && this.activity.cacheService != null && uri != null && uri.length() > 0 && (new File(this.activity.cacheService.getPath(uri))).exists())) {
                this.activity.cacheService.setComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      }

      // Autoboxed to a Boolean, which onPostExecute unboxes.
      return changed;
    }

    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * Ringtone results arrive here; neither outcome changes the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET".equals(action)) {
        ;
      } else if("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR".equals(action)) {
        ;
      }

    }
  }

  /**
   * Applies the playlist manager's answers. A loaded or expanded list replaces the local one, a
   * failed load triggers an expansion, and an expansion error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service follows this screen is decided before this.playlist is replaced, so
        // the comparison is made against the old list. A service with no playlist also follows.
        boolean allFollowing = false;

        if(Audio207682.this.audioService != null && (Audio207682.this.audioService.getPlaylist() == null || Audio207682.this.audioService.getPlaylist().isSameAs(Audio207682.this.playlist))) {
          allFollowing = true;
        }

        RepeatMode repeatMode = Audio207682.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio207682.this.getShuffleMode();
        // The new list is passed through the manager's static slot, not inside the broadcast.
        Playlist playlist = Audio207682_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
          Audio207682.this.playlist = playlist;
          // The stored modes win over the ones saved with the loaded playlist.
          Audio207682.this.playlist.repeatMode = repeatMode;
          Audio207682.this.playlist.shuffleMode = shuffleMode;
          // The service is synced before refreshList runs, so that method's isSameAs check sees
          // the service's new list.
          Audio207682.this.syncServicePlaylist(Audio207682.this.playlist);
          Audio207682.this.refreshList();
          Audio207682.this.updateShuffleIndicator(Audio207682.this.getShuffleMode());
          Audio207682.this.updateRepeatIndicator(Audio207682.this.getRepeatMode());
          // The loaded playlist is saved back with the stored modes applied.
          Audio207682.this.savePlaylist();
          if(allFollowing) {
            // A service that followed the old local list, or had no list, is given the new one
            // directly.
            Audio207682.this.audioService.setPlaylist(Audio207682.this.playlist);
            Audio207682.this.audioService.startPosition = 0;
          }

          // Redraws the bar and buttons for the new list, and a paused player starts blinking
          // again.
          Audio207682.this.updateSeekBar();
          if(Audio207682.this.audioService != null && Audio207682.this.isPlayingPlaylist() && Audio207682.this.audioService.getState() == PlaybackState.Paused && Audio207682.this.blinkHandler != null) {
            Audio207682.this.blinkHandler.start();
          }
        }
      } else if("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        Audio207682.this.expandPlaylist();
      } else if("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as the loaded case, except that the manager already saved the list after
        // expanding.
        boolean allFollowing = false;

        if(Audio207682.this.audioService != null && (Audio207682.this.audioService.getPlaylist() == null || Audio207682.this.audioService.getPlaylist().isSameAs(Audio207682.this.playlist))) {
          allFollowing = true;
        }

        RepeatMode repeatMode = Audio207682.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio207682.this.getShuffleMode();
        Playlist playlist = Audio207682_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
          Audio207682.this.playlist = playlist;
          Audio207682.this.playlist.repeatMode = repeatMode;
          Audio207682.this.playlist.shuffleMode = shuffleMode;
          Audio207682.this.syncServicePlaylist(Audio207682.this.playlist);
          Audio207682.this.refreshList();
          Audio207682.this.updateShuffleIndicator(Audio207682.this.getShuffleMode());
          Audio207682.this.updateRepeatIndicator(Audio207682.this.getRepeatMode());
          if(allFollowing) {
            Audio207682.this.audioService.setPlaylist(Audio207682.this.playlist);
            Audio207682.this.audioService.startPosition = 0;
          }
        }

        // The refresh progress ends even when no expanded playlist is available.
        Audio207682.this.hideRefreshAction();
      } else if("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        ;
      } else if("com.mivorio.dev628627.app683908.Audio207682.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS");
        if(status != null) {
          // STATUS must be a PlaylistStatus name, because valueOf throws on anything else. Only an
          // expansion error ends the refresh progress.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus) {
            case ERROR_EXPANDING:
              Audio207682.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }

    }
  }

  // A track's download state changed: its row is redrawn.
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      // Every cache broadcast redraws the whole list, whatever its action.
      RecyclerView.Adapter adapter = Audio207682.this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.notifyDataSetChanged();
      }
      // "Download and play" on a row of this list plays it as the page's own Play does
      int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI")) : -1;
      // AUTOPLAY defaults to false, so only downloads started with autoplay set begin playing on
      // arrival. A URI that is not in the list gives -1, and nothing plays.
      if(index >= 0 && intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false)) {
        playTrack(index);
      }
    }
  }
}
