/*
 * Robolectric tests for the Audio207688 page using its real manager. startPage builds the playlist
 * from the page's resource arrays and saves it through the manager's SAVE action. It then clears
 * the current playlist and lets the page's own LOAD read the saved file back, so the rows come
 * only from that file. The first test plays a row and exercises share, track info and the options
 * menu. The second uses a local server that answers every request with a 404, checking that a
 * stream without a status page is fetched once and that a dialog with no item ends in a toast.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207688Test {
    /**
     * Action prefix of the page's manager; 325 holds the extra-key prefix used to build SAVE by
     * hand.
     */
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.";
    private static final String X = "com.mivorio.dev628627.app683908.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private AudioService service;
    private Audio207688_PlaylistManager manager;

    private void bindServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = bindAudioService();
        bindCacheService();
    }

    /** The page on a bound AudioService, its list loaded through its manager from a saved file. */
    private Audio207688 startPage() {
        bindServices();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio207688/playlist_683908_628627_207688";
        Audio207688_PlaylistManager.setCurrentPlaylist(expander.fromResources(app, R.array.Audio207688_track_files,
                R.array.Audio207688_track_titles, R.array.Audio207688_track_descriptions, R.array.Audio207688_track_types).build());
        manager = Robolectric.buildService(Audio207688_PlaylistManager.class).create().get();
        // SAVE writes the current playlist under this file name, the file the page's LOAD then
        // reads.
        manager.onHandleIntent(new Intent(PM + "action.SAVE").putExtra(X + "FILENAME", "Audio207688_playlist.json"));
        // Cleared so the list the page shows can only come from the saved file.
        Audio207688_PlaylistManager.setCurrentPlaylist(null);

        Audio207688 page = Robolectric.buildActivity(Audio207688.class).setup().get();
        Intent load = shadowApp.getNextStartedService();
        // The page's first started service must be LOAD; anything else fails the test here.
        assertEquals(PM + "action.LOAD", load.getAction());
        manager.onHandleIntent(load);
        idle();
        // Drops intents started while loading, so a test's next getNextStartedService returns what
        // its own action started.
        shadowApp.clearStartedServices();
        layOut(page.recyclerView);
        return page;
    }

    @Test
    public void listsPlaysAndRunsItsMenus() throws Exception {
        Audio207688 page = startPage();
        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        assertEquals("Example FM", text(page.recyclerView.findViewHolderForAdapterPosition(2).itemView, R.id.title));

        page.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        service.onStartCommand(shadowApp.getNextStartedService(), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Context menu: share a track, then its track info read from the asset's tags.
        page.onContextItemSelected(menuItem(4, 1));
        // Group 4 on row 1 shares the track; the text is listening_to filled with the track's
        // title and its address.
        assertEquals(app.getString(R.string.listening_to, "Morning Run http://example.com/audio/morning-run.mp3"), sharedText());
        page.onContextItemSelected(menuItem(6, 0));
        // waitFor polls because reading the asset happens off the main thread; trackInfoItem is
        // null once the dialog is shown.
        waitFor(() -> page.showingTrackInfo);
        assertEquals("Sample", page.trackInfoTitle);
        assertNull(page.trackInfoItem);

        // Options menu: repeat reaches the service, refresh asks the manager to expand.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Refresh starts EXPAND, so the next started service must carry that action.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(PM + "action.EXPAND", shadowApp.getNextStartedService().getAction());
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAMissingItemToasts() throws Exception {
        // A one-element array so the handler lambda can increment it.
        final int[] hits = {0};
        HttpServer server = startServer();
        server.createContext("/", exchange -> {
            hits[0]++;
            respond(exchange, 404, new byte[0]);
        });
        try {
            String stream = address(server) + "/live";
            // A one-item playlist whose only track is a stream on this server; the page's list is
            // never loaded in this test.
            AudioItem item = new Playlist.PlaylistExpander("t", "T").expand(new String[]{stream}, new String[]{"Live"},
                    new String[]{""}, new String[]{"stream"}).build().getItem(0);
            bindServices();
            Audio207688 page = Robolectric.buildActivity(Audio207688.class).setup().get();
            page.trackInfoItem = item;
            page.showDialog(3);
            // idleUntil keeps running main-thread tasks until the flag is set, since the status
            // fetch goes over the real socket.
            idleUntil(() -> page.showingTrackInfo);
            assertEquals(stream, page.lastBadHtml);
            assertEquals("Live", page.trackInfoTitle);

            // Flag and item are reset so the second open is observed on its own.
            page.showingTrackInfo = false;
            page.trackInfoItem = item;
            page.showDialog(3);
            idle();
            assertTrue(page.showingTrackInfo);
            // Still one hit: the second open found the address in lastBadHtml and sent no request.
            assertEquals(1, hits[0]);

            // With no item, dialog 3 ends in the unable_to_get_track_info toast.
            page.trackInfoItem = null;
            page.showDialog(3);
            idle();
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
