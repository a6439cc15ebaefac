/*
 * Shows one audio playlist in a RecyclerView, plays it through a bound AudioService and draws each
 * row's download state from a bound AudioCacheService. The list is either built directly from
 * resource arrays or, when those arrays hold expandable tracks, loaded and expanded by the
 * Audio207688_PlaylistManager service, which returns it through a static slot plus a broadcast.
 * onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them, so service and broadcast updates arrive only between those two calls. Shuffle
 * and repeat modes live in named SharedPreferences and override the modes of each new list.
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

public class Audio207688 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.AudioItemClickListener, PlaylistAdapter.AudioContextMenuListener
{
  private static boolean enabled = true;
  /**
   * One checker is shared by all instances of this screen; isParentReachable asks it about the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background colour last reported by onToolbarSwatchReady and applied to the music_controls bar;
   * it stays unset when the swatch reports -1.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing, saved as
   * "StatusText" and restored in onCreate. The Stopped and NOW_PLAYING_TEXT handling compare it
   * with the no_track string.
   */
  private String statusText;
  /**
   * Playback service reached through the binder in audioServiceConnection. onDestroy is the only
   * place in this class that sets it back to null, so code checks it for null rather than relying
   * on audioServiceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from a successful bindService call in onStart, or from onServiceConnected, until
   * onServiceDisconnected or onStop; onStart skips a new bind while it is set.
   */
  private boolean cacheServiceBound;
  /**
   * Download service used directly by the context menu and CacheSyncTask when set; when it is
   * null, the download and delete actions send intents to AudioCacheService instead.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Started each time the cache service connects and cancelled in onStop; its doInBackground reads
   * this activity's fields from a background thread.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the track info layout, inflated when dialog 2 is created; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll view.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of dialog 2. onSaveInstanceState reads it from the scroll view, onCreate
   * restores it and a posted scrollTo in onPrepareDialog applies it; showTrackInfo and
   * resetTrackInfo both set it back to 0.
   */
  int trackInfoScrollY;
  /**
   * Section texts of dialog 2, filled by fillTrackInfo and carried across recreation under the
   * "TrackInfo..." keys of the saved state; a null or empty text hides its whole section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. It is non-null from the start of a lookup until
   * showTrackInfo, resetTrackInfo, a cancel or a failed asset open clears it. onSaveInstanceState
   * stores it as "GettingTrackInfo" so that onCreate knows a lookup was under way.
   */
  AudioItem trackInfoItem;
  /**
   * Lookup started by onPrepareDialog for dialog 3; cancelling that dialog or destroying the
   * activity cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL whose 7.html lookup has failed, saved as "LastBad7Html"; isNewInfoHtml compares each live
   * stream URL with it before a new lookup.
   */
  volatile String lastBadHtml;
  /**
   * Set from Playlist.hasExpandableTracks over the track type and file arrays. When true, the list
   * goes through the PlaylistManager service (load, expand, save on stop, reload on restart)
   * instead of being built directly in onCreate.
   */
  private boolean playlistIsExpandable;
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action of the options menu, held so showRefreshSpinner and hideRefreshSpinner can
   * expand and collapse it; it is null until onCreateOptionsMenu runs, and also when the refresh
   * action is removed.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner request made before refreshItem existed, and onCreateOptionsMenu honours it.
   * It is saved across recreation so that an expansion still under way keeps its spinner.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Keeps the refresh action in the menu; it is set when the playlist is expandable and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen. showTrackInfo sets it, and the dialog's OK
   * button or cancel clears it; onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. After onServiceConnected adopts the service's matching list, this
   * field and the service hold the same instance, so changes made through one are seen by the
   * other.
   */
  private Playlist playlist;
  /**
   * Same object as audioCacheService, passed to the adapter for drawing cache state; unlike
   * audioCacheService, it is cleared on disconnect and in onStop.
   */
  private CacheServiceHandle cacheServiceHandle;
  /**
   * Views looked up on first use and then kept. onStop clears seekBar and trackTitleText so the
   * next start looks them up again, and playTrack clears trackTitleText so refreshSeekBar writes
   * the new title.
   */
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id of the app name, resolved once in onCreate; share texts fall back to
   * "listening to" this name.
   */
  int appNameId = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone action waiting
   * on a permission step. A value of -1 in both means nothing is pending, and every end of the
   * permission chain sets them back to -1.
   */
  private int pendingRequest = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused by showToast, so a new mode message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Tints for the transport buttons and the mode indicators; applyThemeColors replaces these
   * starting values in onCreate and again when the toolbar swatch arrives.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * audioServiceBound becomes true once connected. audioServiceBinding stays true from a
   * bindService call until onStop, so onStop unbinds even when the connection has not arrived yet.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * Gates for the context menu entries and the share action; nothing in this class changes them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Phase of the blink: the blinker runnable shows the time label when this is true, hides it when
   * false, and flips it on each run.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on its main thread, so runnables posted through it run there and may
   * touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service object itself, so the calls below go
      // straight to the service rather than through intents.
      Audio207688.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio207688.this.audioServiceBound = true;
      // Now that the service is known, the seek bar is enabled and filled, and the blink starts
      // when playback is already paused at connect time.
      Audio207688.this.refreshSeekBar();
      if (Audio207688.this.audioService.getState() == AudioService.PlaybackState.Paused)
        Audio207688.this.startBlinking();
      if (Audio207688.this.playlist != null && Audio207688.this.audioService != null)
      {
        Playlist servicePlaylist = Audio207688.this.audioService.getPlaylist();
        // Three cases follow. A non-empty service list that isSameAs ours replaces our instance,
        // so both sides share one object. A null or empty service list receives ours. A non-empty
        // list that is not the same is left playing untouched.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (Audio207688.this.playlist.isSameAs(servicePlaylist))
          {
            Audio207688.this.playlist = servicePlaylist;
            // Every hand-off of a playlist to the service in this class resets startPosition to 0,
            // and most also clear auto start. That keeps playback from starting only because the
            // list was replaced.
            Audio207688.this.audioService.startPosition = 0;
            Audio207688.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio207688.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Audio207688.this.audioService.setPlaylist(Audio207688.this.playlist);
          Audio207688.this.audioService.startPosition = 0;
          Audio207688.this.audioService.setAutoResume(false);
        }
        if (Audio207688.this.autoPlayPending)
        {
          Audio207688.this.playTrack(0);
          Audio207688.this.autoPlayPending = false;
        }
      }
      // Reads both modes back from SharedPreferences and tints the two indicators, whether or not
      // a playlist exists yet.
      Audio207688.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag changes here; the audioService reference is kept.
      Audio207688.this.audioServiceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Same binder pattern as the playback service: the service object is stored, and queueCache
      // is then given this screen's cache data file name.
      Audio207688.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio207688.this.cacheServiceBound = true;
      Audio207688.this.audioCacheService.queueCache("Audio207688_cache.dat");
      Audio207688.this.cacheServiceHandle = Audio207688.this.audioCacheService;
      // The adapter may already exist from onCreate, so it is handed the cache now; refreshList
      // passes the handle to an adapter created later.
      PlaylistAdapter adapter = (PlaylistAdapter) Audio207688.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCache(Audio207688.this.cacheServiceHandle);
      // Brings the list's cache states in line with the player and the files on disk.
      Audio207688.this.cacheSyncTask = new CacheSyncTask();
      // activity must be set before execute, because doInBackground reads the playlist, both
      // services and isCachedFile through it.
      Audio207688.this.cacheSyncTask.activity = Audio207688.this;
      Audio207688.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio207688.this.cacheServiceBound = false;
      Audio207688.this.cacheServiceHandle = null;
    }
  };

  // Toggles the current time label while playback is paused.
  private BlinkHelper blinker = new BlinkHelper(new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs only once currentTimeText has been looked up; before that, the blinker's ticks change
      // nothing.
      if (Audio207688.this.currentTimeText != null)
      {
        if (Audio207688.this.blinkVisible)
          Audio207688.this.currentTimeText.setVisibility(View.VISIBLE);
        else
          Audio207688.this.currentTimeText.setVisibility(View.INVISIBLE);
        Audio207688.this.blinkVisible = !Audio207688.this.blinkVisible;
      }
    }
  });

  // Updates the seek bar once a second while the service is playing.
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Stops rescheduling itself once the service is gone, the seek bar has been cleared in
      // onStop, or playback is no longer playing; refreshSeekBar and the Playing broadcast start
      // it again.
      if (Audio207688.this.audioService != null)
      {
        if (Audio207688.this.seekBar != null)
        {
          int position = Audio207688.this.audioService.getCurrentPosition();
          // A position of -1 is shown as "0:00", and setProgress(-1) is clamped by SeekBar to its
          // minimum.
          if (position != -1)
          {
            Audio207688.this.seekBar.setProgress(position);
            Audio207688.this.setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          else
          {
            Audio207688.this.seekBar.setProgress(position);
            Audio207688.this.setCurrentTimeText("0:00");
          }
          if (Audio207688.this.audioService.isPlaying())
            Audio207688.this.seekBar.postDelayed(Audio207688.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text. Example: title "Song", artist "Ann", year "1999" gives "Song (Ann,
   * 1999)", and a stream then gets " " plus its URL. With no title only the URL is used, and the
   * stream URL is not added again. A non-empty result goes through the listening_to format; an
   * empty one is returned as "".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if (text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details go in brackets in the order artist, album, year, with ", " between the parts
        // present. For example, no artist, album "Live" and year "2001" give "Song (Live, 2001)",
        // while a title with none of the three stays bare.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        // Only a titled web item gets its URL appended here; an untitled item already is its URL,
        // from the branch below.
        if (item.isWebUrl())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
          text = item.uri;
        else
          text = "";
      }
    }
    else
    {
      text = "";
    }
    // getString fills the listening_to format with the text, so callers get either a full sentence
    // or "". The share code tests for "" to fall back to the app name.
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }

  /**
   * The request code and track index are kept in fields, because the permission result and the
   * rationale dialog only hand back the code. Codes 1, 2 and 3 map to the RingtoneManager types
   * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the same types getTypeLabel accepts.
   */
  private void requestStoragePermission(int request, int trackIndex)
  {
    this.pendingRequest = request;
    this.pendingTrackIndex = trackIndex;
    // A result other than PERMISSION_GRANTED means storage has not been granted yet.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale branch runs when the user has refused before. The same listener handles both
      // buttons, and only OK goes on to the system request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only the positive button keeps the pending values, because onRequestPermissionsResult
            // still needs them.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio207688.this.pendingRequest = -1;
              Audio207688.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // The request code passed is pendingRequest, so onRequestPermissionsResult gets back
              // 1, 2 or 3 and reads the row from pendingTrackIndex.
              ActivityCompat.requestPermissions(Audio207688.this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio207688.this.pendingRequest);
              break;
            default:
              Audio207688.this.pendingRequest = -1;
              Audio207688.this.pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio207688.this.pendingRequest = -1;
            Audio207688.this.pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // No rationale is needed, so the system prompt is shown at once; its outcome arrives in
        // onRequestPermissionsResult, which clears the pending values.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
      }
    }
    else
    {
      // Permission is already held, so the action runs now and the pending values are cleared,
      // leaving nothing to wait on a later callback. A code outside 1 to 3 does nothing.
      switch (request)
      {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      this.pendingRequest = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the PlaylistManager service to load this screen's saved JSON playlist, passing maxAge in
   * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
   * makes PlaylistManagerReceiver rebuild the list from resources. onCreate and onRestart pass
   * 86400000, which is one day; onCreate passes 0 instead while track info is showing or being
   * fetched.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.action.LOAD", null, this, Audio207688_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207688_playlist.json");
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void fillTrackInfo(AudioItem item, StreamInfo info)
  {
    // StreamInfo.empty() is compared by reference, so only that exact object counts as no info.
    if (info != null && info != StreamInfo.empty())
    {
      String separator = System.getProperty("line.separator");
      // A non-empty song title from the stream goes under the item title after a blank line. For
      // example, "Radio" and "Tune" give "Radio", two line separators, then "Tune".
      if (info.getSongTitle().length() > 0)
        this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
      else
        this.trackInfoTitle = item.title;
      // Builds five lines: the online or offline status (any non-zero streamStatus counts as
      // online), then current and unique listeners, peak, max and bitrate.
      this.trackInfoShoutcast = new StringBuilder()
        .append(info.streamStatus != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline))
        .append(separator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared for every item, so their sections of dialog 2 stay hidden
    // after this call; the description is copied from the item as it is.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  // Clears the finished lookup and the dialog's scroll position, as showTrackInfo does.
  void resetTrackInfo()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    this.trackInfoScrollY = 0;
  }

  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // The lookup is marked finished at once, on the caller's thread. The dialog work is posted so
    // that it runs on the main thread that created handler.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing dialog 3 closes the progress spinner before dialog 2 opens. showDialog(2)
          // then runs onPrepareDialog, which reads the fields just filled.
          Audio207688.this.removeDialog(3);
          Audio207688.this.fillTrackInfo(item, info);
          Audio207688.this.trackInfoScrollY = 0;
          Audio207688.this.showingTrackInfo = true;
          Audio207688.this.showDialog(2);
          // The diagnostic label depends only on whether this URL is the one recorded in
          // lastBadHtml.
          if (Audio207688.this.isNewInfoHtml(item.uri))
            Analytics.trackDiagnostic("Audio", "Show Track Info", "Valid 7.html");
          else
            Analytics.trackDiagnostic("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  /**
   * SEQUENTIAL and unknown modes reset the icon and tint it with indicatorColor. SHUFFLE keeps the
   * current icon and tints it with controlColor, the same colour as the transport buttons.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Changes both our playlist and the service's playlist. The service's list is shuffled
   * separately only when it does not share our order, so a shared instance is not shuffled
   * twice.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      // Choosing SHUFFLE reshuffles our list every time, even when shuffle was already on.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // With no list of our own, the service's list is always shuffled when SHUFFLE is chosen.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
        && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getPlaylistMode, read right after by the indicators or
        // onPrepareOptionsMenu, sees the new mode.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
   * and differ only by tint: indicatorColor for OFF and controlColor for ALL_TRACKS.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        view.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies the mode to the service first, then to our list, then to the indicator and to the
   * "REPEAT_MODE" preference that getRepeatMode reads. A null or empty message, as the options
   * menu passes, shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument. Back or a touch
   * outside calls cancelListener instead, so callers clear pending state in both places.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button is shown only when playing and the service is on this playlist. Exactly one
    // of the two buttons is visible.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Asks the cache service for the file path of url and checks that the file exists, which touches
   * the disk; CacheSyncTask calls it from its background thread. It returns false while the cache
   * service is not set or url is null or empty.
   */
  private boolean isCachedFile(String url)
  {
    return this.audioCacheService != null && url != null && url.length() > 0
      && new File(this.audioCacheService.getPath(url)).exists();
  }

  /**
   * For example, with lastBadHtml "u1", the URL "u1" gives false and "u2" gives true; a null URL
   * always gives false.
   */
  private boolean isNewInfoHtml(String url)
  {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * OK opens the system screen where the user lets this package change settings, with request code
   * 50. onActivityResult then rechecks canWriteSettings and continues with
   * requestStoragePermission using the pending values. Cancel, back and a touch outside clear
   * those values.
   */
  private void requestWriteSettingsPermission(int request, int trackIndex)
  {
    this.pendingRequest = request;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio207688.this.pendingRequest = -1;
          Audio207688.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev628627.app683908"));
          Audio207688.this.startActivityForResult(intent, 50);
          break;
        default:
          Audio207688.this.pendingRequest = -1;
          Audio207688.this.pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio207688.this.pendingRequest = -1;
        Audio207688.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the service, keeping the current track where possible.
  private void applyPlaylist(Playlist newPlaylist)
  {
    // Does nothing until the service is known. The receivers call it with the list they have just
    // stored in playlist, so the isEqualTo test below compares the service's list with that new
    // list.
    if (this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.syncState();
        // When the service already holds an equal list, the index step is skipped and only the
        // player state is copied. Otherwise, a list that isSameAs the new one has its position
        // carried over, and any other list makes the method return, leaving the service alone.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // The service list's own current index is kept only if it still points at the track the
          // service is playing. Failing that, the playing item is searched for in the new list,
          // first as an item and then by URI. For example, if the service plays URI X and the new
          // list holds X at row 5, row 5 becomes current.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one past the end leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service had no list at all; in that case the new list goes over
      // without a copied player state.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty messages are ignored. The toast is created with empty text on first use and then
   * reused.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A colour of -1 means none was given, so the primary colour of the toolbar theme is used; if
   * that theme attribute is missing, controlColor keeps its previous value. indicatorColor is then
   * the theme's secondary colour derived from controlColor, or controlColor itself when there is
   * no toolbar theme.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
    {
      this.controlColor = color;
    }
    this.indicatorColor = this.controlColor;
    int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0)
      this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.controlColor);
    // The transport buttons and time labels take controlColor, and the shuffle and repeat
    // indicators take indicatorColor; any view missing from the layout is skipped.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.controlColor);
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(this.controlColor);
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(this.controlColor);
  }

  /**
   * Needs external storage in the "mounted" state. Live streams are refused for every type. A
   * ringtone is also refused on devices without telephony. The work itself is done by
   * SetRingtoneService.
   */
  private void setAsRingtone(int index, int type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        // An out-of-range index gives a null item and the "could not get selected item" toast.
        if (this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          if (item.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // SetRingtoneService does the work from the item, the playlist folder and the
            // RingtoneManager type; its RINGTONE_SET or ERROR broadcast reaches
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeText == null)
      this.totalTimeText = (TextView) findViewById(R.id.time_total);
    if (this.totalTimeText != null)
      this.totalTimeText.setText(text);
  }

  private void playTrack(int index)
  {
    // Our list's current index is set even when nothing plays afterwards, which happens when the
    // adapter has no item at that index or the service is not yet known.
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null)
    {
      // The service gets our list with start position 0 and no auto resume, then a play intent
      // naming the row; startService delivers the intent whether or not a bind is live.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next refreshSeekBar look it up again and write
      // the service's now playing text.
      this.trackTitleText = null;
      // When unbound, binding with the play intent lets onServiceConnected refresh the seek bar;
      // when already bound, the seek bar is refreshed now.
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        // The play intent is reused for the bind.
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeText == null)
      this.currentTimeText = (TextView) findViewById(R.id.time_current);
    if (this.currentTimeText != null)
      this.currentTimeText.setText(text);
  }

  /**
   * Returns "audio_event", the lowercased activity type followed by "_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int type)
  {
    String label;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      label = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      label = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      label = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  private void setTrackTitle(String text)
  {
    // statusText is written first, so the saved state holds the text even if the view cannot be
    // found.
    this.statusText = text;
    if (this.trackTitleText == null)
      this.trackTitleText = (TextView) findViewById(R.id.track_title);
    if (this.trackTitleText != null)
      this.trackTitleText.setText(text);
  }

  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio207688_PlaylistManager.class);
    // A playlist carrying the path, source, both saved modes and the owner class name is placed in
    // the manager's static slot before the EXPAND intent is sent. The extras name the four
    // resource arrays to expand from and the JSON file to save to afterwards.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio207688/playlist_683908_628627_207688";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio207688_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILES_RES_ID", R.array.Audio207688_track_files);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio207688_track_titles);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio207688_track_descriptions);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio207688_track_types);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207688_playlist.json");
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED, or an ERROR whose
    // status is ERROR_EXPANDING.
    showRefreshSpinner();
  }

  private void refreshList()
  {
    if (this.recyclerView != null)
    {
      // The first call creates the adapter, with this activity as click and context menu listener,
      // and attaches the cache handle if the cache service is already connected; later calls only
      // swap in the current list.
      if (this.recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio207688));
        if (this.cacheServiceHandle != null)
          ((PlaylistAdapter) this.recyclerView.getAdapter()).setCache(this.cacheServiceHandle);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(this.playlist);
      }
      // Scrolls to the row that savePlaybackState saved as "listIndex" in this activity's own
      // preferences, or to row 0 when none was saved.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(listIndex);
      }
      // The first row autoplays only when the service is stopped, or paused on a different list.
      // The flag is cleared either way, so this runs at most once per setting.
      if (this.autoPlayPending && this.playlist != null && this.audioService != null)
      {
        boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !matches)
          playTrack(0);
        this.autoPlayPending = false;
      }
    }
  }

  /**
   * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE". The scroll row and player
   * state go to getPreferences instead, which is private to this activity class.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev628627.app683908.AudioActivity", MODE_PRIVATE);
  }

  /**
   * With nothing stored, the default name gives OFF. A stored string that is not a RepeatMode name
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same lookup for "PLAYLIST_MODE", defaulting to SEQUENTIAL; onClick, onPrepareOptionsMenu and
   * the receivers all read the mode through here.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Called from onPause and before a refresh. findFirstCompletelyVisibleItemPosition returns -1
   * when no row is fully visible, which is stored as 0; refreshList later scrolls back to this
   * row.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Compares only list identity through isSameAs; the result says nothing about whether the
   * service is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  private void stopBlinking()
  {
    if (this.blinker != null && this.currentTimeText != null)
    {
      // After stopping, the label is made visible, because the blinker may have ended in its
      // hidden phase.
      this.blinker.stop();
      this.currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 (M), the WRITE_SETTINGS grant is not checked at runtime, so the result there is
   * true.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony. Only a phone type of PHONE_TYPE_NONE
   * reports none.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showRefreshSpinner()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.startProgressWhenActionReady = false;
    }
    else
    {
      // The menu is not ready yet; show the spinner once it is created.
      this.startProgressWhenActionReady = true;
    }
  }

  /**
   * Looks up the seek bar if needed, then puts it at 0 and the time label at "0:00"; the Stopped
   * broadcast uses this.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * The deferral flag is cleared too, so a menu created later does not restart a spinner that is
   * no longer wanted.
   */
  private void hideRefreshSpinner()
  {
    if (this.refreshItem != null)
      MenuItemCompat.collapseActionView(this.refreshItem);
    this.startProgressWhenActionReady = false;
  }

  private void refreshSeekBar()
  {
    // Always looks the seek bar up again, so this works after onStop has cleared the field.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      // The bar is usable only while the service holds our list; otherwise it is disabled and the
      // play and pause buttons are left as they are.
      if (this.audioService != null && isPlayingThisPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded())
        {
          // The bar's range is the track duration and its progress is the current position, both
          // in the units that getDuration and getCurrentPosition share; -1 from either is shown as
          // "0:00".
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleText == null)
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.formatTime(duration));
          else
            setTotalTimeText("0:00");
          // The updater starts only while playing; when paused or stopped, the bar stays still
          // until a broadcast changes it.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user touches seek, and only on our list. setProgress calls from the updater and
            // from broadcasts arrive with fromUser false and are ignored here.
            if (fromUser && Audio207688.this.audioService != null)
            {
              if (Audio207688.this.isPlayingThisPlaylist())
                Audio207688.this.audioService.seekTo(progress);
              Audio207688.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Publishes our list in the manager's static slot, then asks the manager to save it to the same
   * JSON file that loadPlaylist reads; the PLAYLIST_SAVED reply needs no handling here.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.action.SAVE", null, this, Audio207688_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.FILENAME", "Audio207688_playlist.json");
    Audio207688_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Both modes are read back from preferences rather than taken from the list.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onAudioItemClick(int index)
  {
    // Negative row indexes are ignored; any other index plays that row and records a Play event.
    if (index >= 0)
    {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Audio", "Play", "Audio207688");
    }
  }

  /**
   * The group id of each entry names the action, and the item id carries the row index, which
   * onContextItemSelected reads back; groups 1 to 3 also serve as the permission request codes.
   * The track info entry appears only for a non-null item, and the ringtone entry only on devices
   * with telephony.
   */
  @Override
  public final void onCreateAudioItemContextMenu(ContextMenu menu, int index)
  {
    if (this.playlist != null && this.playlist.isValidIndex(index))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasTelephony())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareTrackEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio207688_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the return from the write-settings screen. resultCode is not used; the grant
    // is checked again instead. With a grant the chain goes on to the storage permission step, and
    // without one the pending action is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingRequest != -1 && this.pendingTrackIndex != -1)
          requestStoragePermission(this.pendingRequest, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands our list to the service and starts its current row, or row 0 when there is no
        // list, with player type 0. Unlike playTrack, it leaves the service's auto resume setting
        // as it is.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev628627.app683908.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Audio", "Play", "Audio207688");
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        // When the service holds our list, previous and next are service actions. Otherwise only
        // our list's current index moves and the rows are redrawn, so nothing starts playing.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle flips between its two modes. Repeat steps from OFF to ONE_TRACK to ALL_TRACKS
        // and back to OFF, with a toast at each step.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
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
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    // An item id of -1 carries no row and goes to the superclass, as do unknown groups. Every
    // listed group returns true, even when its checks let nothing happen.
    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
      case 1:
        if (this.ringtoneEnabled)
        {
          // Ringtone, notification and alarm all need write-settings permission first; when that
          // is already held, the chain starts at the storage permission step.
          if (canWriteSettings())
          {
            requestStoragePermission(1, itemId);
            break;
          }
          requestWriteSettingsPermission(1, itemId);
        }
        break;
      case 2:
        if (this.notificationSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(2, itemId);
            break;
          }
          requestWriteSettingsPermission(2, itemId);
        }
        break;
      case 3:
        if (this.alarmSoundEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(3, itemId);
            break;
          }
          requestWriteSettingsPermission(3, itemId);
        }
        break;
      case 4:
        if (this.shareTrackEnabled)
        {
          Intent intent;
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null)
            {
              // Sharing a row uses buildNowPlayingText; an empty result falls back to "listening
              // to" the app name.
              String text = buildNowPlayingText(audioItem);
              String shareText = text.length() == 0
                ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            // Dialog 3 is the progress dialog, and onPrepareDialog(3) starts the lookup for
            // trackInfoItem.
            audioItem.trackType.isLiveStream();
            this.trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
          {
            if (this.audioCacheService != null)
            {
              // The last download argument is true here and false in group 12, mirroring the
              // AUTOPLAY extra that each fallback intent sends and that AudioCacheServiceReceiver
              // reads.
              this.audioCacheService.download(audioItem.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio207688");
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(audioItem.uri, false, false);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback.
        if (this.playlist != null && this.audioCacheService != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
            this.audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 14:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio207688");
        break;
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio207688");
        break;
      case 16:
        // Pause and stop act only when the service holds our list and the row is its current one;
        // start position and auto resume are cleared first.
        if (this.audioService != null && this.playlist != null
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.startPosition = 0;
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if (this.audioService != null && this.playlist != null
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.startPosition = 0;
          this.audioService.setAutoResume(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        if (this.audioService != null && this.playlist != null)
        {
          boolean changed;
          // Reset to start: for the current row, the service seeks to 0 and the cached progress is
          // zeroed; for any other row, only the cached progress is zeroed, which needs the cache
          // service. The rows are redrawn when anything changed.
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null)
              this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            if (this.audioCacheService != null)
            {
              // Deleting goes to the bound service when it is set, and otherwise to a DELETE
              // intent for AudioCacheService.
              this.audioCacheService.deleteItem(audioItem.uri);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev628627.app683908.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev628627.app683908.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio207688_activity_title);
    // The music_controls stub is replaced by the controls layout; if inflate returns null, the
    // stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root with the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    // The result is used without a null check, so the content layout must contain R.id.recycler.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1)
      this.appNameId = AppInfo.getNameResId(this);
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      // Track info counts as pending when a lookup was under way (a saved item exists) or dialog 2
      // was open; that choice later gives a maxAge of 0 for the load.
      boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = this.trackInfoItem != null ? true : showing;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    this.autoPlayPending = false;
    // When the manager is idle, an expandable list is loaded from its JSON file, with a max age of
    // one day unless track info is pending, and shown when the broadcast arrives. A plain list is
    // built here from the four resource arrays and shown at once.
    if (!Audio207688_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio207688_track_types, R.array.Audio207688_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio207688/playlist_683908_628627_207688";
        Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio207688_track_files,
          R.array.Audio207688_track_titles, R.array.Audio207688_track_descriptions, R.array.Audio207688_track_types);
        tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksExpander.shuffleMode = getPlaylistMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClassName = getClass().getName();
        this.playlist = tracksExpander.build();
        refreshList();
      }
    }
    else
    {
      // When the manager is busy, for example after recreation mid-load, the list arrives later by
      // broadcast. The flags are worked out only on a fresh start, and the spinner is shown again
      // if an expansion is running.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio207688_track_types, R.array.Audio207688_track_files);
      if (Audio207688_PlaylistManager.isExpanding(this))
        showRefreshSpinner();
    }
    // The volume keys on this screen change media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.rotation = display.getRotation();
    // Passing -1 makes applyThemeColors use the toolbar theme colours until onToolbarSwatchReady
    // supplies its own.
    applyThemeColors(-1);
  }

  /**
   * Managed dialog ids: 2 is the track info dialog and 3 is the indeterminate "getting track info"
   * spinner. Each is built once here and then refilled by onPrepareDialog every time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio207688.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio207688.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling while a lookup runs stops the task and removes the dialog, so the next
          // showDialog(3) builds a new one; with no task, cancel changes nothing here.
          if (Audio207688.this.trackInfoTask != null)
          {
            Audio207688.this.trackInfoTask.cancel(true);
            Audio207688.this.trackInfoTask = null;
            Audio207688.this.trackInfoItem = null;
            Audio207688.this.removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // When the refresh action is kept, a spinner requested before the menu existed starts now.
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady)
        showRefreshSpinner();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The running lookup is cancelled and the service reference dropped once the activity is going
    // away.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.share:
    {
      String text = "";
      // The share text prefers the service's now playing text for a loaded track, skipping the
      // no_track placeholder, and then adds the URL of a web item. Without a loaded track it
      // describes our list's current row, and with neither it says "listening to" the app name.
      if (this.audioService != null && this.audioService.isTrackLoaded())
      {
        String title = this.audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          text = getString(R.string.listening_to, title);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null && currentItem.isWebUrl())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
        ? getString(R.string.listening_to, AppInfo.getName(this, this.appNameId)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    case R.id.refresh:
      // The scroll row is saved before the expansion replaces the list, so refreshList can return
      // to it.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Audio", "Refresh", "Audio207688");
      Analytics.trackDiagnostic("Audio", "Refresh", null);
      handled = true;
      break;
    // The shuffle entries return false after acting, so super.onOptionsItemSelected also runs for
    // them. The repeat entries act only when a list exists.
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll row and list state are saved every time the screen leaves the foreground.
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section is shown only when its text is non-empty. Otherwise its heading, divider and
      // text are all set to GONE.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after this method has set the description text,
            // restoring the position saved across recreation.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio207688.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams query the stream's 7.html page unless that URL failed before; in that case
        // dialog 2 opens at once with no stream info.
        if (item.trackType.isLiveStream())
        {
          if (isNewInfoHtml(item.uri))
          {
            this.trackInfoItem = item;
            // A failed fetch of 7.html records the URL in lastBadHtml; isNewInfoHtml then skips it.
            HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(new Audio207688_StreamInfoListener(this, item));
            this.trackInfoTask = loader;
            loader.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, StreamInfo.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          TrackInfoListener callback = new Audio207688_TrackInfoListener(this, item);
          // Other tracks go to an asset task when the item is an app asset, and to an artwork task
          // otherwise; both report to Audio207688_TrackInfoListener.
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            this.trackInfoTask = assetTask;
            try
            {
              String url = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Assets are opened relative to the playlist folder when one is set. For example,
              // folder "audio" and url "a.mp3" give "audio/a.mp3". A page recreated while its list
              // still loads has no folder yet, so the asset is not found and the item is shown.
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the lookup state is cleared and a fallback
              // runnable for the item is posted.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null)
              {
                this.handler.post(new Audio207688_TrackInfoFallback(this, item));
              }
            }
          }
          else
          {
            ArtworkTask artworkTask = new ArtworkTask(callback);
            this.trackInfoTask = artworkTask;
            artworkTask.execute(new String[] { item.uri });
          }
        }
      }
      else
      {
        // With no item there is nothing to fetch. The progress dialog is removed, with a toast, on a
        // later pass of the main loop and not inside onPrepareDialog.
        if (this.handler != null)
        {
          this.handler.post(new Audio207688_TrackInfoErrorToast(this));
        }
        Analytics.trackDiagnostic("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entry that matches each mode read from preferences; an unknown repeat
    // mode checks "off".
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId;
        switch (repeatMode)
        {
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
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // An empty grantResults, which the system may deliver when the request is interrupted,
      // counts as refused.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending values are cleared for every request code, including codes handed to the
    // superclass.
    this.pendingRequest = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable list is refreshed on return. A saved status of EXPANDED expands again,
    // SAVED reloads with a one-day max age, and any other status leaves the list as it is.
    if (this.playlistIsExpandable)
    {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio207688_PlaylistManager.getSavedStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The live scroll offset is read only while dialog 2 is showing; otherwise no
    // "TrackInfoScrollY" is written and onCreate reads 0.
    if (this.showingTrackInfo && this.trackInfoView != null)
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // audioServiceBinding keeps a second bind from being issued while the first is still pending.
    if (!this.audioServiceBound && !this.audioServiceBinding)
    {
      this.audioServiceBinding = true;
      // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent intent = new Intent("com.mivorio.dev628627.app683908.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev628627.app683908.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound)
      this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is registered at most once per start, because its field is null only on the
    // first start or after onStop.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev628627.app683908.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev628627.app683908.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, filter);
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app683908.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev628627.app683908.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(this.audioCacheServiceReceiver, filter);
    }
    // If the service connection has not arrived yet, this leaves the seek bar disabled, and
    // onServiceConnected enables it later.
    refreshSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is written back to its JSON file unless the manager is already saving or
    // expanding.
    if (this.playlistIsExpandable && !Audio207688_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinds even while a bind is still pending, so the connection no longer delivers to this
    // stopped screen.
    if (this.audioServiceBound || this.audioServiceBinding)
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.cacheServiceHandle = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    if (this.blinker != null)
      this.blinker.stop();
    // Cached views are dropped so the next start looks them up afresh.
    this.trackTitleText = null;
    this.seekBar = null;
    hideRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 leaves the controls bar as it is, while the foreground colour, -1
    // included, goes to applyThemeColors.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev628627.app683908.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev628627.app683908.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service is updated after the load only when it is known and either has no list or
        // holds one that isSameAs the list this screen had before the load; a service playing some
        // other list keeps it.
        if (Audio207688.this.audioService == null
          || Audio207688.this.audioService.getPlaylist() != null
          && !Audio207688.this.audioService.getPlaylist().isSameAs(Audio207688.this.playlist))
          updateService = false;
        // The saved modes are read before the swap and then override whatever modes the loaded
        // list carries.
        Playlist.RepeatMode repeatMode = Audio207688.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio207688.this.getPlaylistMode();
        Playlist loadedPlaylist = Audio207688_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio207688.this.playlist = loadedPlaylist;
          Audio207688.this.playlist.repeatMode = repeatMode;
          Audio207688.this.playlist.shuffleMode = shuffleMode;
          Audio207688.this.applyPlaylist(Audio207688.this.playlist);
          Audio207688.this.refreshList();
          Audio207688.this.updateModeIndicators();
          // The loaded list, now carrying the current modes, is saved back to the file at once.
          Audio207688.this.savePlaylist();
          if (updateService)
          {
            Audio207688.this.audioService.setPlaylist(Audio207688.this.playlist);
            Audio207688.this.audioService.startPosition = 0;
          }
          Audio207688.this.refreshSeekBar();
          if (Audio207688.this.audioService != null && Audio207688.this.isPlayingThisPlaylist()
            && Audio207688.this.audioService.getState() == AudioService.PlaybackState.Paused)
            Audio207688.this.startBlinking();
        }
      }
      else if ("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // There is no usable saved list, so the list is rebuilt from resources, and that rebuild
        // also saves it.
        Audio207688.this.expandPlaylist();
      }
      else if ("com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same service rule as for a load. The spinner is hidden even when the manager's slot
        // holds no list.
        if (Audio207688.this.audioService == null
          || Audio207688.this.audioService.getPlaylist() != null
          && !Audio207688.this.audioService.getPlaylist().isSameAs(Audio207688.this.playlist))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio207688.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio207688.this.getPlaylistMode();
        Playlist expandedPlaylist = Audio207688_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio207688.this.playlist = expandedPlaylist;
          Audio207688.this.playlist.repeatMode = repeatMode;
          Audio207688.this.playlist.shuffleMode = shuffleMode;
          Audio207688.this.applyPlaylist(Audio207688.this.playlist);
          Audio207688.this.refreshList();
          Audio207688.this.updateModeIndicators();
          if (updateService)
          {
            Audio207688.this.audioService.setPlaylist(Audio207688.this.playlist);
            Audio207688.this.audioService.startPosition = 0;
          }
        }
        Audio207688.this.hideRefreshSpinner();
      }
      else if (!"com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only an ERROR broadcast with status ERROR_EXPANDING changes anything here, by hiding the
        // spinner; PLAYLIST_SAVED falls through with nothing to do.
        String statusExtra = intent.getStringExtra("com.mivorio.dev628627.app683908.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_EXPANDING:
            Audio207688.this.hideRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A track's download state changed, so its row is redrawn.
      RecyclerView.Adapter adapter = Audio207688.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      // "Download and play" on a row of this list plays it as the page's own Play does
      int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app683908.extra.FROM_URI")) : -1;
      // A URI not in the list, or no list at all, gives -1, and a missing AUTOPLAY extra reads as
      // false; in either case the broadcast only redraws the rows.
      if (index >= 0 && intent.getBooleanExtra("com.mivorio.dev628627.app683908.extra.AUTOPLAY", false))
        playTrack(index);
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service holds our list, so playback of another list
      // never changes this screen's controls.
      if (Audio207688.this.isPlayingThisPlaylist())
      {
        if ("com.mivorio.dev628627.app683908.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.STATE");
          // The STATE extra must hold a PlaybackState constant name; valueOf throws for anything
          // else, including a missing extra.
          switch (AudioService.PlaybackState.valueOf(state))
          {
          case Preparing:
            // Preparing shows the pause button, stops the blink and zeroes the bar before the
            // track starts.
            if (Audio207688.this.audioService != null)
              Audio207688.this.setTrackTitle(Audio207688.this.audioService.getNowPlayingText());
            Audio207688.this.updatePlayPauseButtons(true);
            Audio207688.this.stopBlinking();
            if (Audio207688.this.seekBar != null)
              Audio207688.this.seekBar.setProgress(0);
            Audio207688.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Audio207688.this.resetProgress();
            Audio207688.this.updatePlayPauseButtons(false);
            Audio207688.this.stopBlinking();
            // On stop, a real title is cleared to "", while the no_track placeholder is kept.
            if (Audio207688.this.statusText != null
              && !Audio207688.this.statusText.equals(Audio207688.this.getString(R.string.no_track)))
              Audio207688.this.setTrackTitle("");
            break;
          case Playing:
            // Playing goes through refreshSeekBar, which sets the bar range for the new track and
            // restarts the one-second updater.
            Audio207688.this.refreshSeekBar();
            Audio207688.this.updatePlayPauseButtons(true);
            Audio207688.this.stopBlinking();
            break;
          case Paused:
            Audio207688.this.updatePlayPauseButtons(false);
            Audio207688.this.startBlinking();
            break;
          default:
            break;
          }
          // The rows are redrawn after any state change so the adapter can show the new state.
          RecyclerView.Adapter adapter = Audio207688.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev628627.app683908.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio207688.this.seekBar != null)
          {
            int position = intent.getIntExtra("com.mivorio.dev628627.app683908.extra.SEEK_POSITION", 0);
            Audio207688.this.seekBar.setProgress(position);
            Audio207688.this.setCurrentTimeText(TimeFormatter.formatTime(position));
          }
        }
        else if ("com.mivorio.dev628627.app683908.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.NOW_PLAYING_TEXT");
          // An empty or missing text becomes the no_track placeholder. A real text is replaced by
          // "" while the service is stopped and a real title is showing.
          if (text != null && text.length() != 0)
          {
            if (Audio207688.this.audioService != null
              && Audio207688.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio207688.this.statusText != null
              && !Audio207688.this.statusText.equals(Audio207688.this.getString(R.string.no_track)))
              text = "";
          }
          else
          {
            text = Audio207688.this.getString(R.string.no_track);
          }
          Audio207688.this.setTrackTitle(text);
        }
        else if (!"com.mivorio.dev628627.app683908.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev628627.app683908.broadcast.ERROR".equals(action))
        {
          // An ERROR message replaces the title; TRACK_CHANGED needs nothing here.
          String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app683908.extra.ERROR_MESSAGE");
          if (errorMessage != null)
            Audio207688.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the player and the files on disk.
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    /**
     * Set by the caller before execute; everything reached through it is read and changed from the
     * background thread.
     */
    Audio207688 activity;

    @Override
    protected final Boolean doInBackground(Object[] params)
    {
      boolean changed;
      if (this.activity.playlist != null && this.activity.audioCacheService != null)
      {
        // keepDownloads decides whether complete flags survive, and autoDownload decides whether
        // queued items start downloading.
        boolean keepDownloads = CachePreferences.isKeepDownloadsEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          // When the service plays another list, playingThis is false, so every row marked PLAYING
          // or STREAMING is set to STOPPED and the current-row step is skipped.
          boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked before each row, so the cancel in onStop ends the loop early.
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (this.activity.audioCacheService.contains(url))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                // A complete flag is cleared unless keeping downloads is on and the cached file
                // still exists on disk. For example, with keepDownloads false, every complete item is
                // reset to incomplete.
                if (cacheItem.isComplete && !(keepDownloads && this.activity.isCachedFile(url)))
                {
                  this.activity.audioCacheService.setComplete(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A QUEUED row starts downloading only when auto download is on and the row is
                // downloadable and not live. With auto download off, a QUEUED row goes on to the
                // stop check, which does not match it.
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.trackType.isLiveStream())
                    this.activity.audioCacheService.download(item.uri, false, false);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                {
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row then takes its state from the service, even when the cache does
              // not hold it: STREAMING or PLAYING while playing, PAUSED while paused, and nothing
              // when stopped. For example, with row 1 current and streaming and row 2 marked
              // PLAYING, row 2 becomes STOPPED and row 1 STREAMING.
              if (playingThis && isCurrent)
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the playback service, only complete flags are checked, by the same
          // keepDownloads rule as above.
          int size = this.activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (this.activity.audioCacheService.contains(url)
                && this.activity.audioCacheService.getItem(url).isComplete
                && !(keepDownloads && this.activity.isCachedFile(url)))
              {
                this.activity.audioCacheService.setComplete(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (this.activity.playlist != null)
        {
          AudioCacheService cacheService = this.activity.audioCacheService;
        }
        changed = false;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // The list is redrawn only for a run that finished without being cancelled and changed
      // something.
      if (!isCancelled() && changed && this.activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
