/*
 * Tests the Audio207706 page against a local HTTP server that serves a .pls playlist and a status
 * page that always answers 404. LocalManager swaps one entry of the page's track files for the
 * server's playlist address, so expanding the arrays yields bundled rows plus a row parsed from
 * the server. Each test loads the list through two manager runs, then drives rows and menus.
 * AudioService commands are passed on with runNextCommand, and AsyncTasks run only when the paused
 * executor is idled. The server is stopped after every test.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207706Test {
    /** 207706's manager, reading its arrays with the expandable entry moved to the local server. */
    public static class LocalManager extends Audio207706_PlaylistManager {
        /**
         * Static because Robolectric builds the manager itself; setUp assigns it before any
         * manager is built.
         */
        static String listAddress;

        @Override
        public Resources getResources() {
            // Entry 3 of the track files becomes the server's playlist address, which is why row 3
            // is titled from the .pls response.
            return withEntry(super.getResources(), R.array.Audio207706_track_files, 3, listAddress);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;
    private String host;
    /**
     * Counts hits on the status page, so a test can check that a stream is asked only once.
     */
    private int statusPageRequests;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audio207706> controller;
    private Audio207706 page;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Always 404 with an empty body, so the status page never yields anything and track info
        // has to fall back to the item.
        server.createContext("/live/7.html", exchange -> {
            statusPageRequests++;
            respond(exchange, 404, new byte[0]);
        });
        server.createContext("/shows.pls", exchange -> respond(exchange, 200,
                ("[playlist]\nFile1=" + host + "/c.mp3\nTitle1=Show C\nLength1=60\n").getBytes("UTF-8")));
        host = address(server);
        LocalManager.listAddress = host + "/shows.pls";
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = bindAudioServiceForAnyIntent();
        cache = bindCacheService();
        controller = Robolectric.buildActivity(Audio207706.class).setup();
        page = controller.get();
        // Runs the AsyncTasks the page started while it was being set up.
        idle(executor);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** No saved playlist yet: the manager reports it, and the page asks it to expand the arrays. */
    private RecyclerView loadList() {
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        // The first run reports that nothing is saved; after idling, the page has started the
        // manager a second time, and that intent expands the arrays.
        manager.onHandleIntent(nextStarted(Audio207706_PlaylistManager.class));
        idle(executor);
        manager.onHandleIntent(nextStarted(Audio207706_PlaylistManager.class));
        idle(executor);
        // Lays the list out so that view holders exist for every row.
        return layOut(page.recyclerView);
    }

    @Test
    public void listsItsTracksPlaysOneAndServesItsMenus() {
        RecyclerView rv = loadList();
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("Show C", text(rv.findViewHolderForAdapterPosition(3).itemView, R.id.title));

        // A download state change reaches the row.
        cache.setStatus("http://example.com/audio/evening-walk.mp3", CacheItem.CacheState.QUEUED);
        idle(executor);
        rv.layout(0, 0, 480, 800);
        assertEquals("Queued", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.cache_state));

        // A tap plays the asset through AudioService.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap only queues a command; it is handed to the service here, and background work
        // settles before the state is read.
        runNextCommand(service);
        idle(executor);
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Context menu: track info shows the file's embedded tags; share; pause.
        ShadowMediaMetadataRetriever.addMetadata(host + "/c.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        page.onContextItemSelected(menuItem(6, 3));
        idle(executor);
        assertEquals("Band", dialogText(R.id.artist_text));
        page.onContextItemSelected(menuItem(4, 2));
        // Sharing row 2 puts the stream's title and address into the listening-to text.
        assertEquals(page.getString(R.string.listening_to, "Example Radio http://example.com:8000/live"), sharedText());
        page.onContextItemSelected(menuItem(16, 0));
        runNextCommand(service);
        idle(executor);
        assertTrue(service.isPaused());

        // Options menu: repeat, share of what is playing, stop.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(sharedText().contains("Sample"));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runNextCommand(service);
        idle(executor);
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoWithoutAFileOrAStatusPageShowsTheItem() {
        PlaylistAdapter adapter = (PlaylistAdapter) loadList().getAdapter();
        ((AudioItem) adapter.getItem(0)).uri = "missing.mp3";
        page.onContextItemSelected(menuItem(6, 0));
        idle(executor);
        assertEquals("A short sample from the app.", dialogText(R.id.description_text));

        // A stream without a status page is asked once; the next time its dialog opens at once.
        ((AudioItem) adapter.getItem(2)).uri = host + "/live";
        for (int i = 0; i < 2; i++) {
            // Robolectric prepares a managed dialog only when it creates it.
            page.removeDialog(2);
            page.onContextItemSelected(menuItem(6, 2));
            idle(executor);
            assertEquals("Example Radio", dialogText(R.id.title_text));
        }
        // Both opens ran but the server saw one request, so the second open did not ask again.
        assertEquals(1, statusPageRequests);
    }

    @Test
    public void aPageRecreatedWhileReadingAnAssetsTagsStillShowsItsInfo() {
        loadList();
        // The tag reading task is queued but does not run yet, because the executor is paused.
        page.onContextItemSelected(menuItem(6, 0));
        // Rotated before the tags are read: the new page's list is loading again.
        page = controller.recreate().get();
        // Robolectric restores no managed dialog; Android makes the progress dialog again.
        page.showDialog(3);
        // The task the old page queued now finishes, and its info reaches the dialog of the
        // recreated page.
        idle(executor);
        assertEquals("Sample", dialogText(R.id.title_text));
    }
}
