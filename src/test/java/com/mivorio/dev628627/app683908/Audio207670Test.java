/*
 * Robolectric tests for the Audio207670 page. A local HTTP server serves an M3U list and stream
 * status pages, and a LocalManager subclass points the page's expandable array entry at that list.
 * AsyncTask work waits on a paused executor that idle drains at chosen points. setUp builds the
 * page, then hands every PlaylistManager intent the page started to a fresh LocalManager in order,
 * so the list is loaded and expanded before each test begins. The tests drive playback through
 * AudioService and open track-info dialogs through the context menu, checking what the dialog
 * shows for tagged files, streams with and without status pages, and assets that cannot be opened.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207670Test {
    /**
     * Prefix of every action the page sends its manager; setUp uses it to pick manager intents out
     * of everything the page started.
     */
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207670.PlaylistManager.";

    /** 207670's manager, with the page's expandable entry moved to the local server. */
    public static class LocalManager extends Audio207670_PlaylistManager {
        /**
         * Static because Robolectric builds the LocalManager instance, so the address setUp stores
         * must be reachable without a reference to it.
         */
        static String listAddress;

        @Override
        public Resources getResources() {
            // Replaces entry 3 of the track-files array with the server's list, so expanding that
            // entry fetches /stories.m3u from the local server.
            return withEntry(super.getResources(), R.array.Audio207670_track_files, 3, listAddress);
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(context);
    /**
     * Holds AsyncTask work until idle(executor) runs it, so each background result lands at a
     * point the test chooses.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Atomic because the server handler runs on its own thread while the test thread reads the
     * count.
     */
    private final AtomicInteger quietRequests = new AtomicInteger();
    private HttpServer server;
    private String host;
    private AudioService service;
    private Audio207670 page;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // The list holds a file and two streams; only /live has a status page, /quiet answers 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String text = path.equals("/stories.m3u")
                    ? "#EXTM3U\n#EXTINF:60,Story One\ns1.mp3\n#EXTINF:-1,Local Radio\n/live\n#EXTINF:-1,Quiet Radio\n/quiet\n"
                    : path.equals("/live/7.html") ? "<html><body>3,1,9,50,2,128,Night Song</body></html>" : null;
            // Any path under /quiet counts, the stream's status page included, so the second test
            // can prove that page is requested only once.
            quietRequests.addAndGet(path.startsWith("/quiet") ? 1 : 0);
            // Unknown paths, such as /quiet/7.html, get a 404 with an empty body.
            respond(exchange, text == null ? 404 : 200, text == null ? new byte[0] : text.getBytes("UTF-8"));
        });
        host = address(server);
        LocalManager.listAddress = host + "/stories.m3u";
        // Must run before the page is built so the page's tasks queue on this executor instead of
        // running at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Gives every fake MediaPlayer a 1000 ms duration so preparing succeeds and the service
        // can report that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = bindAudioService();
        bindCacheService();
        page = Robolectric.buildActivity(Audio207670.class).setup().get();
        idle(executor);
        // The page asks its manager to load, then to expand; each result comes back by broadcast.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (String.valueOf(intent.getAction()).startsWith(PM)) {
                // A fresh manager handles each intent; results reach the page by broadcast, so no
                // manager instance needs to be kept.
                Robolectric.buildService(LocalManager.class).create().get().onHandleIntent(intent);
                idle(executor);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private MenuItem contextItem(int position, int group) {
        return contextMenuItem(row(page.recyclerView, position), group);
    }

    private String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden row, so asserts can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsPlaysAndShowsTrackInfo() {
        PlaylistAdapter adapter = (PlaylistAdapter) page.recyclerView.getAdapter();
        // Six rows: positions 0 to 2 come from the arrays, and 3 to 5 are the list's file and its
        // two streams; s1.mp3 is resolved against the list's address.
        assertEquals(6, adapter.getItemCount());
        assertEquals(host + "/s1.mp3", ((AudioItem) adapter.getItem(3)).uri);

        page.onAudioItemClick(0);
        // The page only starts an intent; the test delivers it to the bound service itself.
        service.onStartCommand(app.getNextStartedService(), 0, 1);
        idle(executor);
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        service.onStartCommand(app.getNextStartedService(), 0, 1);
        assertTrue(service.isStopped());

        // A file's tags show by meaning; this page has no year or description row.
        ShadowMediaMetadataRetriever.addMetadata(host + "/s1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Teller");
        // Row 3 with group 6, the group every track-info call in this class uses.
        page.onContextItemSelected(contextItem(3, 6));
        idle(executor);
        assertEquals("Story One", shown(R.id.title_text));
        assertEquals("Teller", shown(R.id.artist_text));
        assertEquals(null, shown(R.id.year_text));
        assertEquals(null, shown(R.id.description_text));
        // trackLocation keeps the resolved URI of the item whose info was opened.
        assertEquals(host + "/s1.mp3", page.trackLocation);

        // A stream's status page fills the stream row.
        page.onContextItemSelected(contextItem(4, 6));
        idle(executor);
        // The title row is the item's title, a blank line, then the last field of /live/7.html.
        assertEquals("Local Radio\n\nNight Song", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals(null, shown(R.id.artist_text));

        // An asset's artist, album and genre tags and its location each show under their own heading.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        page.onContextItemSelected(contextItem(0, 6));
        idle(executor);
        assertEquals("Band", shown(R.id.artist_text));
        assertEquals("Songs", shown(R.id.album_text));
        assertEquals("Genre", shown(R.id.genre_heading));
        assertEquals("Folk", shown(R.id.genre_text));
        assertEquals("Location", shown(R.id.location_heading));
        // Location shows the asset's plain file name, not a resolved address.
        assertEquals("sample.mp3", shown(R.id.location_text));
    }

    @Test
    public void trackInfoFallsBackToTheItem() {
        // A stream without a status page is not asked again.
        for (int i = 0; i < 2; i++) {
            page.onContextItemSelected(contextItem(5, 6));
            idle(executor);
            assertEquals(1, quietRequests.get());
            assertEquals("Quiet Radio", page.trackTitle);
            // With no status page the comment is empty, and the title falls back to the item's
            // own.
            assertEquals("", page.trackComment);
        }
        assertEquals(host + "/quiet", page.lastBadHtml);

        // An asset that can't be opened still shows the item's own title.
        ((AudioItem) ((PlaylistAdapter) page.recyclerView.getAdapter()).getItem(0)).uri = "missing.mp3";
        // A stale value planted first proves the failure path resets the artist rather than
        // keeping the previous dialog's text.
        page.trackArtist = "Stale";
        page.onContextItemSelected(contextItem(0, 6));
        idle(executor);
        assertTrue(page.showingTrackInfo);
        assertEquals("Sample", page.trackTitle);
        assertEquals("", page.trackArtist);
        assertEquals("missing.mp3", page.trackLocation);
    }
}
