/*
 * Tests AudioService and SoundboardService directly under Robolectric, with the media player
 * shadowed so each track prepares at once with a 10-second duration. setUp records every state,
 * position, text, track and error broadcast in order and builds a three-track playlist. Each test
 * builds a service, hands it that playlist, and sends play, pause, next and stop commands through
 * onStartCommand. Assertions read the shadow player's data source and state, the broadcast
 * sequence, and the service's own state and position, covering transport controls, completion
 * under repeat and shuffle, errors, audio focus and the soundboard's replay and URL actions.
 */
package com.mivorio.dev628627.app683908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys the services read from commands and put into their broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev628627.app683908.extra.";
    /**
     * Three distinct addresses that playing() maps the player's data source back to.
     */
    private static final String[] URIS = {"http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3", "http://127.0.0.1:1/c.mp3"};

    /**
     * Filled in send order, so states() can check sequences and last() can read the latest value.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() {
        // Any data source prepares with a duration of 10000 ms, which getDuration reports below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev628627.app683908.broadcast." + action);
        }
        // A broadcast that carries the DEFAULT category matches only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Titles A to C, empty descriptions and type web for the three addresses.
        playlist = new Playlist.PlaylistExpander("test", "Test").expand(URIS,
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"web", "web", "web"}).build();
    }

    private <T extends AudioService> T start(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        // The playlist object is kept by the test, so its playerState, mode and current index can
        // be read and set after commands.
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        // -1 is passed when no track is chosen; a play command then starts from the first track,
        // as the first test shows.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        // Runs the broadcasts and callbacks the command posted before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer shadowPlayer(AudioService service) {
        return shadowOf(service.player.mediaPlayer);
    }

    private String playing(AudioService service) {
        for (String uri : URIS) {
            // Compared as DataSource values because the shadow player holds its source in that
            // form.
            if (DataSource.toDataSource(uri).equals(shadowPlayer(service).getDataSource())) {
                return uri;
            }
        }
        // Null when none of the known tracks is loaded.
        return null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        // Null when no broadcast with that action was sent.
        return found;
    }

    private void complete(AudioService service) {
        shadowPlayer(service).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsFromTheFirstTrackPausesResumesSeeksAndStops() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), -1);
        assertEquals(URIS[0], playing(service));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer(service).getState());
        // A fresh load reports Preparing before Playing.
        assertEquals("[Preparing, Playing]", states().toString());
        Intent playingState = last("STATE_CHANGED");
        // 0 is the player type AudioService reports; the soundboard reports 2.
        assertEquals(0, playingState.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertEquals(URIS[0], ((AudioItem) playingState.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertEquals("A", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(10000, service.getDuration());

        send(service, service.getPauseAction(), -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer(service).getState());
        // playing the paused track resumes it without loading it again
        send(service, service.getPlayAction(), -1);
        // Resuming adds only Paused and Playing, with no second Preparing.
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer(service).getState());

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(4000, service.getCurrentPosition());

        send(service, service.getNextAction(), -1);
        assertEquals(URIS[1], playing(service));
        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        // After a stop no track is loaded and the position reads -1.
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void completionMovesOnByRepeatAndShuffle() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 2);
        // Index 2 is the last track, so without repeat its completion stops the service.
        complete(service);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        complete(service);
        // With ALL_TRACKS the end of the last track wraps to index 0.
        assertEquals(URIS[0], playing(service));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete(service);
        assertEquals(URIS[0], playing(service));
        // ONE_TRACK reloads the same track, so the state just before the final Playing is
        // Preparing.
        assertEquals("Preparing", states().get(states().size() - 2));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 0);
        complete(service);
        // After shuffling, finishing index 0 moves to another index, and the player loads the
        // playlist's current item.
        assertTrue(playlist.getCurrentIndex() != 0);
        assertEquals(playlist.getCurrentItem().uri, playing(service));
    }

    @Test
    public void errorsStopAndAreReported() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // An error from the player stops the service and broadcasts "Unable to play" with the
        // track's title.
        shadowPlayer(service).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play A", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // an asset that is not there
        playlist = new Playlist.PlaylistExpander("test", "Test").expand(new String[] {"missing.mp3"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build();
        service.setPlaylist(playlist);
        // The missing asset fails while loading and gives the same stop and message.
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Missing", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void focusLossPausesAndOnlyAShortLossResumes() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.SoundMode.Focused, service.soundMode);
        // A transient loss pauses and the next gain resumes.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a full loss, a gain leaves playback paused.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardRewindsAReplayedSoundAndStopsAtItsEnd() {
        SoundboardService service = start(SoundboardService.class);
        send(service, service.getPlayAction(), 1);
        assertEquals(URIS[1], playing(service));
        assertEquals(2, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        service.seekTo(4000);
        // Playing the sound already loaded rewinds it from 4000 to 0 instead of preparing it
        // again, so the states stay [Preparing, Playing].
        send(service, service.getPlayAction(), 1);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("[Preparing, Playing]", states().toString());

        send(service, "com.mivorio.dev628627.app683908.soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, "com.mivorio.dev628627.app683908.soundboard.action.PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // On completion the soundboard stops rather than moving to the next sound.
        complete(service);
        assertTrue(service.isStopped());

        // The URL action plays the address carried in the intent's data rather than a track index.
        service.onStartCommand(new Intent("com.mivorio.dev628627.app683908.soundboard.action.URL")
                .setData(android.net.Uri.parse(URIS[2])), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URIS[2], playing(service));
        assertTrue(service.isPlaying());
    }
}
