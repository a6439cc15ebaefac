/*
 * Runs soundboard clips on top of AudioService: the track, progress and playback callbacks are
 * overridden as empty final methods, so those events do nothing here, and the service reports the
 * system stream and its own action strings. onStartCommand maps each incoming intent action to a
 * playback call, and play first rewinds a clip that is already playing. When the player is
 * prepared, the state becomes Playing, the notification text is set and only then is the player
 * started.
 */
package com.mivorio.dev628627.app683908;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

// used for playing back the soundboard
public class SoundboardService extends AudioService {

    /**
     * Because these overrides are final and empty, neither this service nor any subclass reacts to
     * these base-class events.
     */
    @Override
    protected final void onTrackChanged(String url) {
        // do nothing
    }

    @Override
    protected final void onProgress(String url, long position) {
        // do nothing
    }

    @Override
    protected final void onPlaybackReset() {
        // do nothing
    }

    @Override
    protected final void onPlaybackStopped() {
        // do nothing
    }

    @Override
    protected final void onPlaybackPaused() {
        // do nothing
    }

    @Override
    protected final void onPlaybackCompleted() {
        // do nothing
    }

    // -- operation -----------------------------------------------------------
    @Override
    final void updateState() {
        // Focus is only requested when not already held and a player exists; if the request
        // returns false, soundMode is left unchanged, so the next updateState call tries again.
        if ((soundMode != SoundMode.Focused) && (player != null)) {
            if (player.requestFocus(AudioManager.STREAM_MUSIC)) {
                soundMode = SoundMode.Focused;
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // When a clip is already playing and the controls can seek, it is moved to position 0
        // before the base play runs, so pressing play again restarts the clip; controls without
        // SEEK_TO skip the seek.
        if ((state == PlaybackState.Playing) && (controls != null)) {
            if (controls.hasCapability(PlayerControls.PlayerCapability.SEEK_TO)) {
                // force soundboard to return to beginning
                controls.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    final int getSoundType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getPlayerType() {
        return 2;
    }

    // -- actions -------------------------------------------------------------
    @Override
    public final String getPlayAction() {
        // onStartCommand compares incoming intent actions with these getters using equals, so a
        // sender must use exactly these strings.
        return "com.mivorio.dev628627.app683908.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev628627.app683908.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev628627.app683908.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev628627.app683908.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev628627.app683908.soundboard.action.REWIND";
    }

    // -- service methods -----------------------------------------------------
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    // -- MediaPlayer -----------------------------------------------------------
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before startPlayer, so the state and the notification
        // already show playing when playback begins.
        setPlaybackState(PlaybackState.Playing);
        // For a title of Bell and a resource string of playing, this builds "Bell (playing)".
        String msg = getTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(msg);

        startPlayer();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and falls through to the return value.
        if (intent != null) {
            String action = intent.getAction();

            // The known action is the receiver of equals, so a null action matches nothing instead
            // of throwing; an unknown action is ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev628627.app683908.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev628627.app683908.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev628627.app683908.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system will not recreate the service after killing it unless further start intents
        // are pending.
        return START_NOT_STICKY;
    }
}
