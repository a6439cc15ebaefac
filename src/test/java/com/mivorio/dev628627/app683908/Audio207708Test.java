/*
 * Tests the Audio207708 page against a local HTTP server whose one handler returns an M3U list for
 * /talks.m3u and a 404 for every other path. LocalManager points one entry of the track files at
 * that list, and setUp runs each manager intent the page starts, so the list is loaded and
 * expanded before any test body runs. Tests then call the page's click and menu handlers, pass
 * queued AudioService commands on with command, and check the page's track-info fields as well as
 * its dialog. AsyncTasks run only when the paused executor is idled.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207708Test {
    /**
     * Action prefix of the page's manager intents; setUp uses it to pick them out of the
     * started-service queue.
     */
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207708.PlaylistManager.";

    /** 207708's manager, with the page's expandable entry moved to the local server. */
    public static class LocalManager extends Audio207708_PlaylistManager {
        /**
         * Static because Robolectric constructs each manager; setUp assigns it before the first
         * one is built.
         */
        static String listAddress;

        @Override
        public Resources getResources() {
            return withEntry(super.getResources(), R.array.Audio207708_track_files, 3, listAddress);
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(context);
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Atomic because the server's handler runs on a server thread, not on the test thread that
     * reads the count.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private String host;
    private AudioService service;
    private Audio207708 page;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The list holds a file and a stream; the stream has no status page (404).
        server.createContext("/", exchange -> {
            boolean list = exchange.getRequestURI().getPath().equals("/talks.m3u");
            // Two entries: a 60-second file with a relative path, which resolves to host +
            // "/t1.mp3", and a stream at /live with length -1.
            byte[] body = "#EXTM3U\n#EXTINF:60,Talk One\nt1.mp3\n#EXTINF:-1,Local Radio\n/live\n".getBytes("UTF-8");
            // Every request other than the list counts, so each status-page lookup adds one.
            statusRequests.addAndGet(list ? 0 : 1);
            respond(exchange, list ? 200 : 404, list ? body : new byte[0]);
        });
        host = address(server);
        LocalManager.listAddress = host + "/talks.m3u";
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = bindAudioService();
        bindCacheService();
        page = Robolectric.buildActivity(Audio207708.class).setup().get();
        idle(executor);
        // The page asks its manager to load, then to expand; each result comes back by broadcast.
        // (The cache service's own loader intents are left aside.)
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            // String.valueOf turns a null action into the text "null" rather than throwing, so
            // intents without an action are skipped.
            if (String.valueOf(intent.getAction()).startsWith(PM)) {
                // A fresh manager for each intent: the first run loads, and after idling, the
                // page's reply queues the expand intent, which this same loop then picks up.
                Robolectric.buildService(LocalManager.class).create().get().onHandleIntent(intent);
                idle(executor);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void command() {
        // Takes whatever service start comes next, so it must follow a call that queued an
        // AudioService command.
        service.onStartCommand(app.getNextStartedService(), 0, 1);
        idle(executor);
    }

    private MenuItem contextItem(int position, int group) {
        // The group picks the menu action, as 6 for track info and 4 for share below.
        return contextMenuItem(row(page.recyclerView, position), group);
    }

    @Test
    public void listsPlaysAndAnswersItsMenus() {
        PlaylistAdapter adapter = (PlaylistAdapter) page.recyclerView.getAdapter();
        // Entry 3 of the arrays is the server's list, which expands into rows 3 and 4 after the
        // three bundled rows.
        assertEquals(5, adapter.getItemCount());
        assertEquals("Sample", ((AudioItem) adapter.getItem(0)).title);
        assertEquals(host + "/t1.mp3", ((AudioItem) adapter.getItem(3)).uri);

        page.onAudioItemClick(0);
        command();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(sharedText().contains("Sample"));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        command();
        assertTrue(service.isStopped());

        // Track info shows the item with its embedded tags.
        ShadowMediaMetadataRetriever.addMetadata(host + "/t1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Speaker");
        // Track info for row 3 reads the tags registered for its resolved address.
        page.onContextItemSelected(contextItem(3, 6));
        idle(executor);
        assertTrue(page.showingTrackInfo);
        assertEquals("Talk One", dialogText(R.id.title_text));
        assertEquals("Speaker", dialogText(R.id.artist_text));

        page.onContextItemSelected(contextItem(3, 4));
        assertTrue(sharedText().contains("Talk One"));

        // A download goes to the bound cache service, whose status broadcast redraws the row.
        page.onContextItemSelected(contextItem(3, 12));
        // Idling lets the cache service's status broadcast reach the page before the row is read.
        idle(executor);
        assertEquals("Queued", text(row(page.recyclerView, 3), R.id.cache_state));
    }

    @Test
    public void trackInfoFallsBackToTheItem() {
        // A stream without a status page is not asked again.
        for (int i = 0; i < 2; i++) {
            // Row 4 is the /live stream, whose status lookup gets a 404.
            page.onContextItemSelected(contextItem(4, 6));
            idle(executor);
            // Still 1 on the second pass, so the failed address is not asked again.
            assertEquals(1, statusRequests.get());
            assertEquals("Local Radio", page.trackInfoTitle);
            assertEquals("", page.trackInfoShoutcast);
        }
        assertEquals(host + "/live", page.lastBadHtml);

        // An asset that can't be opened still shows the item's own title and description.
        ((AudioItem) ((PlaylistAdapter) page.recyclerView.getAdapter()).getItem(0)).uri = "missing.mp3";
        // A stale value shows that opening track info clears the previous artist.
        page.trackInfoArtist = "Stale";
        page.onContextItemSelected(contextItem(0, 6));
        idle(executor);
        assertEquals("Sample", page.trackInfoTitle);
        assertEquals("", page.trackInfoArtist);
        assertEquals("A short sample from the app.", page.trackInfoDescription);
    }
}
