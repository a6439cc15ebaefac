/*
 * Robolectric tests of the Audio207664 page. AsyncTasks run on a paused executor, so background
 * work happens only at idle(background). The playlist manager is replaced by LocalManager, whose
 * remote list entry points at a local server serving a one-episode PLS file and two status pages,
 * one of them missing. Each test builds the page with startPage. When the list matters, it runs
 * the manager's LOAD and then EXPAND by hand. It then checks playing, menus, stream info and a
 * recreated page.
 */
package com.mivorio.dev628627.app683908;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio207664Test {
    /** 207664's manager, with the page's remote playlist entry moved to the local server. */
    public static class LocalManager extends Audio207664_PlaylistManager {
        /**
         * Static, because Robolectric creates the manager instance itself; setUp sets it before
         * any manager is built.
         */
        static String listAddress;

        @Override
        public Resources getResources() {
            // Index 3 of the track file array becomes the local list address, which expands to the
            // "Episode 1" row.
            return withEntry(super.getResources(), R.array.Audio207664_track_files, 3, listAddress);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Holds every queued task until idle(background) runs it, so the tests control when lookups
     * finish.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    private String host;
    /**
     * Counts requests to every served path; the stream test expects 2 in total.
     */
    private int requests;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audio207664> controller;

    /** Serves body with status 200, or an empty 404 when body is null; each request is counted. */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            requests++;
            // A null body becomes an empty 404, the case of a stream without a status page.
            respond(exchange, body != null ? 200 : 404, body != null ? body.getBytes("UTF-8") : new byte[0]);
        });
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // A one-entry PLS list whose single title shows as row 3.
        serve("/episodes.pls", "[playlist]\nFile1=ep1.mp3\nTitle1=Episode 1\nLength1=60\n");
        serve("/live/7.html", "<html><body>12,1,30,100,9,128,Song A</body></html>");
        serve("/quiet/7.html", null);
        host = address(server);
        LocalManager.listAddress = host + "/episodes.pls";
        // Every source lasts 1000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Routes AsyncTask work to the paused executor instead of running it at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        server.stop(0);
        background.shutdown();
    }

    private Audio207664 startPage() {
        // Binds for any intent, so whatever bind intent the page sends receives this service.
        service = bindAudioServiceForAnyIntent();
        cache = bindCacheService();
        controller = Robolectric.buildActivity(Audio207664.class).setup();
        // Runs the tasks the page queued while starting.
        idle(background);
        return controller.get();
    }

    /** No saved list yet: LOAD fails, the page asks for EXPAND, and the expanded list is shown. */
    private void loadList() {
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        // The first intent is LOAD, which fails with no saved list. The page then starts EXPAND,
        // which the second call runs.
        manager.onHandleIntent(nextStarted(Audio207664_PlaylistManager.class));
        idle(background);
        manager.onHandleIntent(nextStarted(Audio207664_PlaylistManager.class));
        idle(background);
    }

    private void askTrackInfo(Audio207664 page, AudioItem item) {
        // The dialog reads the pending item when it is made, so the item must be set before
        // showDialog(3).
        page.pendingTrackInfoItem = item;
        page.showDialog(3);
        idle(background);
    }

    @Test
    public void pageListsItsTracksPlaysOneAndItsMenusWork() throws Exception {
        Audio207664 page = startPage();

        loadList();
        // Four rows: the three array entries and the one episode expanded from the PLS list.
        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        assertEquals("Sample", text(row(page.recyclerView, 0), R.id.title));
        assertEquals("Episode 1", text(row(page.recyclerView, 3), R.id.title));

        // a tap plays the asset through AudioService
        row(page.recyclerView, 0).performClick();
        runNextCommand(service);
        idle(background);
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // track info: the asset's tags are read and the dialog shows title and description
        page.onContextItemSelected(contextMenuItem(row(page.recyclerView, 0), 6));
        idle(background);
        assertTrue(page.showingTrackInfo);
        assertEquals("Sample", page.trackInfoTitle);
        assertEquals("A short sample from the app.", page.trackInfoDescription);

        // download: the bound cache queues the file, and its row shows that
        page.onContextItemSelected(contextMenuItem(row(page.recyclerView, 1), 12));
        idle(background);
        // Only queued, since no downloader runs in this test; the row shows the same state.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://example.com/audio/morning-run.mp3"));
        assertEquals("Queued", text(row(page.recyclerView, 1), R.id.cache_state));

        // share names the track
        page.onContextItemSelected(contextMenuItem(row(page.recyclerView, 1), 4));
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to string with the title, then a space and the track's
        // address.
        assertEquals(page.getString(R.string.listening_to, "Morning Run") + " http://example.com/audio/morning-run.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // options: repeat all reaches the service; stop stops it
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runNextCommand(service);
        idle(background);
        assertTrue(service.isStopped());
    }

    @Test
    public void streamInfoShowsTheStatusAndAStreamWithoutStatusPageIsNotAskedAgain() {
        Audio207664 page = startPage();
        askTrackInfo(page, new AudioItem(host + "/live", "Radio", "", AudioItem.TrackType.STREAM));
        assertTrue(page.showingTrackInfo);
        // The title gets two line separators, then the stream's song from its status line.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Song A", page.trackInfoTitle);
        assertTrue(page.trackInfoShoutcast.startsWith(page.getString(R.string.metadata_status_online)));

        AudioItem quiet = new AudioItem(host + "/quiet", "Quiet", "", AudioItem.TrackType.STREAM);
        askTrackInfo(page, quiet);
        askTrackInfo(page, quiet);
        // One request for /live and one for /quiet; the second /quiet lookup is answered without a
        // request.
        assertEquals(2, requests);
        assertEquals("Quiet", page.trackInfoTitle);
        // A stream without status shows only its list title and no status text.
        assertEquals("", page.trackInfoShoutcast);
    }

    @Test
    public void aPageRecreatedWhileReadingAnAssetsTagsStillShowsItsInfo() {
        Audio207664 page = startPage();
        loadList();
        page.onContextItemSelected(contextMenuItem(row(page.recyclerView, 0), 6));
        // Rotated before the tags are read: the new page's list is loading again.
        page = controller.recreate().get();
        // Robolectric restores no managed dialog; Android makes the progress dialog again.
        page.showDialog(3);
        // Runs the queued tag read; the recreated page must show its result.
        idle(background);
        assertTrue(page.showingTrackInfo);
        assertEquals("Sample", page.trackInfoTitle);
    }
}
