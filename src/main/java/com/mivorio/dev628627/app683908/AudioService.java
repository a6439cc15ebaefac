/*
 * Foreground playback service built around one MediaPlayer. Start intents and bound pages drive
 * play, pause, stop, skip and rewind over a Playlist, and every state change is mirrored into the
 * playlist and broadcast. playCurrent loads the current item and calls prepareAsync. The prepared
 * listener then sets controls, which marks the track as loaded, and onPrepared starts playback and
 * posts the notification. Audio focus is requested whenever the state becomes Playing and
 * abandoned on stop, and autoResume decides whether a regained focus restarts playback.
 */
package com.mivorio.dev628627.app683908;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

// plays the playlist it is given; pages bind it and send it the actions below
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    enum SoundMode { Unfocused, Focused }

    // the media player and the audio focus it plays under
    static class PlayerControls {
        enum PlayerCapability { SEEK_TO }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        private final AudioManager audioManager;
        private final AudioManager.OnAudioFocusChangeListener focusListener;

        PlayerControls(AudioService service) {
            audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
            focusListener = service;
        }

        /**
         * Asks for long-lived focus (AUDIOFOCUS_GAIN) on the given stream. Any result other than
         * granted returns false, and updateState then leaves soundMode unfocused.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(focusListener);
        }

        boolean hasCapability(PlayerCapability capability) {
            // a live stream has no duration and cannot seek
            return (capability == PlayerCapability.SEEK_TO) && (mediaPlayer.getDuration() > 0);
        }

        void seekTo(int msec) {
            mediaPlayer.seekTo(msec);
        }
    }

    static final String EXTRA = "com.mivorio.dev628627.app683908.extra.";
    static final String BROADCAST = "com.mivorio.dev628627.app683908.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    // where the next prepared track starts (a seek made before the track was loaded)
    public int startPosition;

    PlaybackState state = PlaybackState.Stopped;
    SoundMode soundMode = SoundMode.Unfocused;
    PlayerControls player;
    // the player while a track is loaded, else null
    PlayerControls controls;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // resume when focus comes back after a pause the user did not ask for
    private boolean autoResume;

    // -- service methods -----------------------------------------------------
    public void onCreate() {
        super.onCreate();
        player = new PlayerControls(this);
        // controls is assigned only here, right before onPrepared, so isTrackLoaded, getDuration
        // and seekTo see a loaded track only after preparation has finished.
        player.mediaPlayer.setOnPreparedListener(mp -> {
            controls = player;
            onPrepared(mp);
        });
        player.mediaPlayer.setOnCompletionListener(this);
        player.mediaPlayer.setOnErrorListener(this);
    }

    public void onDestroy() {
        // stop resets the player and drops focus and foreground state before release, because the
        // MediaPlayer cannot be used again after release.
        stop();
        player.mediaPlayer.release();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unknown action falls through every branch and does
        // nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // A pause that arrives as an intent counts as a user pause, so regaining focus
                // will not restart playback.
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    // -- actions -------------------------------------------------------------
    public String getPlayAction() {
        return "com.mivorio.dev628627.app683908.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev628627.app683908.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev628627.app683908.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev628627.app683908.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev628627.app683908.audio.action.REWIND";
    }

    // next and previous are the skip and rewind actions, so a subclass's own strings serve both
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    // -- operation -----------------------------------------------------------
    // TRACK_INDEX picks the track (-1: the playlist's current one, or the first when none is)
    void play(Intent intent) {
        // With no playlist, or an empty one, the request is dropped without any broadcast.
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Example: in a 3-track playlist, TRACK_INDEX 5 falls back to track 0, as does -1 when the
        // playlist's current index is not valid.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);

        // the loaded track goes on where it is
        if ((controls != null) && playlist.getItem(index).isSameTrack(currentItem)) {
            // controls is non-null only after preparation, so the state here is Playing or Paused.
            // A track that is already playing is left alone.
            if (state == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
                startPlayer();
            }
            return;
        }
        playCurrent();
    }

    void pause(boolean byUser) {
        if (state == PlaybackState.Playing) {
            // Only a pause with byUser false lets a later focus gain restart playback; a user
            // pause clears autoResume.
            player.mediaPlayer.pause();
            autoResume = !byUser;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void stop() {
        // reset returns the player to idle and controls is cleared, so getDuration and
        // getCurrentPosition report -1 until the next track is prepared.
        player.mediaPlayer.reset();
        controls = null;
        setPlaybackState(PlaybackState.Stopped);
        player.abandonFocus();
        soundMode = SoundMode.Unfocused;
        // stopForeground(true) also removes the notification that setNotificationText posted.
        stopForeground(true);
        onPlaybackStopped();
    }

    void skip() {
        // A new track is loaded only when the playlist reports a move; otherwise the current one
        // continues untouched.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        if ((playlist != null) && playlist.previous()) {
            playCurrent();
        }
    }

    // the intent's data is the uri of a track in the playlist
    void handleUrl(Intent intent) {
        // Example: a uri not in the playlist, or no playlist at all, gives -1 and an error
        // broadcast naming that uri.
        int index = (playlist != null) ? playlist.indexOfUri(intent.getDataString()) : -1;
        if (index == -1) {
            sendError(intent.getDataString());
            return;
        }
        // The found index is written into the same intent, so play treats it like an explicit
        // TRACK_INDEX.
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        play(intent);
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    // loads the playlist's current item; onPrepared starts it
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        MediaPlayer mp = player.mediaPlayer;
        // The player is reset and controls cleared first, so no position, duration or seek reaches
        // the old track while the new one loads.
        mp.reset();
        controls = null;
        onPlaybackReset();
        // currentItem is set before the data source is opened, so getTitle in the error path names
        // the track that failed.
        currentItem = item;
        try {
            if (item.isAsset()) {
                // Example: folder music and uri a.mp3 give music/a.mp3, while an empty folder uses
                // the uri alone as the asset path.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // a track downloaded in full plays from its file
                String path = AudioCacheService.getDownloadedPath(item.uri);
                mp.setDataSource(path != null ? path : item.uri);
            }
        } catch (IOException e) {
            // Any failure to open the source stops playback entirely and broadcasts an error with
            // the track's title, or its uri when the title is empty.
            stop();
            sendError(getTitle());
            return;
        }
        // The stream type is set before prepareAsync, and it is the same stream that updateState
        // requests focus for.
        mp.setAudioStreamType(getSoundType());
        nowPlayingText = getTitle();
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item.uri);
        // prepareAsync comes last, so the Preparing broadcast and onTrackChanged go out before the
        // prepared callback can start playback.
        mp.prepareAsync();
    }

    void startPlayer() {
        // A seek saved while no track was loaded is applied once and then cleared, so the
        // following track starts from the beginning.
        if (startPosition > 0) {
            player.mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        player.mediaPlayer.start();
    }

    void setPlaybackState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Receivers get the state as its enum name, the player type, and the current item as a
        // Parcelable AudioItem, which is null before the first track.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getPlayerType())
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        updateState();
    }

    // takes audio focus while playing
    void updateState() {
        // Focus is requested only on entering Playing while unfocused, so repeated Playing states
        // do not ask again. A refused request leaves playback running unfocused.
        if ((state == PlaybackState.Playing) && (soundMode != SoundMode.Focused)) {
            if (player.requestFocus(getSoundType())) {
                soundMode = SoundMode.Focused;
            }
        }
    }

    // the stream the player plays on
    int getSoundType() {
        return AudioManager.STREAM_MUSIC;
    }

    // sent with each state change (pages bind with 0)
    int getPlayerType() {
        return 0;
    }

    private void sendError(String what) {
        // The message is the audio_error_playing text formatted with what, which is the track
        // title or the uri.
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, what)));
    }

    // pages listen with category DEFAULT
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    // -- hooks (a subclass may ignore them) -----------------------------------
    protected void onTrackChanged(String url) {
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    protected void onProgress(String url, long position) {
        // The position is cast to int for the SEEK_POSITION extra.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", (int) position));
    }

    // AudioService itself needs nothing more when the player is reset, stopped or paused
    protected void onPlaybackReset() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    // moves on by the playlist's repeat and shuffle order; stays stopped at the end
    protected void onPlaybackCompleted() {
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        }
    }

    // -- MediaPlayer -----------------------------------------------------------
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    public void onCompletion(MediaPlayer mp) {
        // onPlaybackCompleted starts the next track through playCurrent, which sets the state to
        // Preparing. A state still Playing therefore means the playlist did not advance, so the
        // service stops.
        onPlaybackCompleted();
        if (state == PlaybackState.Playing) {
            stop();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        sendError(getTitle());
        return true;
    }

    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            soundMode = SoundMode.Focused;
            // Only a pause made with byUser false restarts here; a user pause or a permanent loss
            // leaves playback paused.
            if (autoResume && (state == PlaybackState.Paused)) {
                setPlaybackState(PlaybackState.Playing);
                startPlayer();
            }
        } else {
            // A permanent loss (AUDIOFOCUS_LOSS) is passed to pause as a user pause, so autoResume
            // becomes false. Transient losses pass false and resume on the next gain. pause does
            // nothing unless the state is Playing.
            soundMode = SoundMode.Unfocused;
            // a short loss resumes by itself
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    // -- state -------------------------------------------------------------------
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && (currentItem.trackType != null) && currentItem.trackType.isLiveStream();
    }

    public boolean isTrackLoaded() {
        return controls != null;
    }

    public int getDuration() {
        // -1 means no track has been prepared yet.
        return (controls != null) ? player.mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return (controls != null) ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    // before the track is loaded the seek waits for it
    public void seekTo(int position) {
        if (controls == null) {
            startPosition = position;
        } else if (controls.hasCapability(PlayerControls.PlayerCapability.SEEK_TO)) {
            // A loaded track is seeked only when its duration is positive, so live streams ignore
            // the seek. The new position is then broadcast through onProgress.
            controls.seekTo(position);
            onProgress(currentItem.uri, position);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the uri.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    void setNotificationText(String text) {
        Notification.Builder builder;
        // On Android O and later a channel is required; creating it again on every call is allowed
        // and keeps the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text);
        // startForeground makes this a foreground service showing the notification, replacing any
        // earlier one posted with the same id.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are sequential order and repeat off.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new repeat mode is dropped without effect.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
