/*
 * Drives the Audio207704 page end to end under Robolectric: a playlist is saved to storage first,
 * then the page and its playlist manager run against it, and the test taps a row and picks context
 * and options menu items. Robolectric only records the services the page starts, so deliver hands
 * AudioService its commands. AsyncTasks run on a paused executor, so each step that starts work
 * must be followed by an idle call before anything is asserted.
 */
package com.mivorio.dev628627.app683908;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio207704Test {
    /**
     * AsyncTasks are routed here at the start of the test, so their work runs only when the test
     * idles this executor, as track info does below.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Hands the service every command the page started, in order; the other services are passed over. */
    private void deliver(AudioService service) {
        // Each call takes one intent off the application's started-service queue, so the loop
        // empties it; intents for other services are dropped and no later nextStarted call will
        // see them.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Lets the broadcasts and callbacks posted by those commands run before the caller asserts
        // any state.
        idle();
    }

    @Test
    public void listsPlaysAndServesItsMenus() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Every data source reports a duration of 1000 ms, so preparing any track succeeds without
        // real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = bindAudioService();
        AudioCacheService cache = bindCacheService();
        Context context = RuntimeEnvironment.getApplication();
        // The playlist as the manager saved it on an earlier run, so loading needs no network.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio207704/playlist_683908_628627_207704";
        Playlist saved = expander.fromResources(context, R.array.Audio207704_track_files,
                R.array.Audio207704_track_titles, R.array.Audio207704_track_descriptions, R.array.Audio207704_track_types).build();
        // Saved under the file name the page's list is loaded from, so the manager's first run
        // reads these four rows instead of expanding the arrays.
        new Playlist.PlaylistFile(saved).save(context, "Audio207704_playlist.json");

        Audio207704 page = Robolectric.buildActivity(Audio207704.class).setup().get();
        idle();
        Audio207704_PlaylistManager manager = Robolectric.buildService(Audio207704_PlaylistManager.class).create().get();
        // The intent the page started for its manager during setup is run by hand here, and the
        // idle after it lets the page take the loaded list.
        manager.onHandleIntent(nextStarted(Audio207704_PlaylistManager.class));
        idle();

        // Lays out the list so that view holders exist for positions 0 and 1.
        RecyclerView list = layOut(page.playlistView);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning Run", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.title));

        // A tap plays the asset track through AudioService.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click only queues a start intent; playback begins once deliver passes that intent to
        // the service.
        deliver(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("sample.mp3", service.getCurrentItem().uri);

        // Context menu: stop (17) the playing row, share (4) a row.
        page.onContextItemSelected(menuItem(17, 0));
        deliver(service);
        assertTrue(service.isStopped());
        page.onContextItemSelected(menuItem(4, 1));
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Run"));

        // Reset progress (18) goes to the bound cache service, which then holds the row.
        page.onContextItemSelected(menuItem(18, 1));
        // Only the bound cache service is checked, so the page must reach it directly rather than
        // by a started intent.
        assertTrue(cache.contains("http://example.com/audio/morning-run.mp3"));

        // Track info (6) of the asset reads its tags and opens the info dialog with its title.
        page.onContextItemSelected(menuItem(6, 0));
        // The tag reading runs on the paused executor, so the dialog appears only after this.
        idle(executor);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Sample", dialogText(R.id.title_text));

        // Options menu: repeat-all is stored and reaches the service's playlist; refresh expands.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The refresh item starts the manager again; the test checks that intent's action and does
        // not run it.
        assertTrue(nextStarted(Audio207704_PlaylistManager.class).getAction().endsWith("action.EXPAND"));
    }
}
