/*
 * Robolectric test of the Audio207650 page against a local HTTP server. setUp saves a four-track
 * list (two assets, two streams), binds the audio and cache services, and builds the activity. It
 * then runs the page's manager load and the cache loader by hand and waits for the cache's LOADED
 * broadcast. The test plays a row, then opens the info dialog for each kind of track and checks
 * what the page kept.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207650Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests for /bad/7.html so the test can prove that a stream without a status page is
     * asked only once.
     */
    private final AtomicInteger badFetches = new AtomicInteger();
    private HttpServer server;
    private AudioService service;
    private Audio207650 page;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            badFetches.addAndGet(path.equals("/bad/7.html") ? 1 : 0);
            // Only /live/7.html answers with a status line. The assertions expect 12 listeners, 9
            // unique and the song "Band - Song" from it; every other path gets a page the parser
            // cannot use.
            byte[] body = (path.equals("/live/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>"
                    : "<html><body>Not a status page</body></html>").getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            respond(exchange, 200, body);
        });
        String base = address(server);
        // Every media source reports a 100000 ms duration and prepares with no delay, so playback
        // starts as soon as commands run.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207650/playlist_683908_628627_207650", "Test").expand(
                new String[]{"sample.mp3", base + "/live", base + "/bad", "missing.mp3"}, new String[]{"Sample", "Live", "Bad", "Missing"},
                new String[]{"", "", "", ""}, new String[]{"asset", "stream", "stream", "asset"}).build();
        // The page finds this list under the file name it loads from.
        new Playlist.PlaylistFile(saved).save(app, "Audio207650_playlist.json");
        service = bindAudioService();
        bindCacheService();
        page = Robolectric.buildActivity(Audio207650.class).setup().get();
        idle();
        // Robolectric only records started services. The page's load intent is therefore taken and
        // run synchronously through onHandleIntent.
        Intent load = nextStarted(Audio207650_PlaylistManager.class);
        Robolectric.buildService(Audio207650_PlaylistManager.class, load).create().get().onHandleIntent(load);
        // The cache loader works on its own thread, hence the wait for its LOADED broadcast before
        // the list is checked.
        Robolectric.buildService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().startCommand(0, 1);
        // a copy, as the loader's thread may still add to the list
        waitFor(() -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(i -> i != null && "com.mivorio.dev628627.app683908.AudioCache.broadcast.LOADED".equals(i.getAction())));
        // Delivers the broadcasts queued so far to the page before the test begins.
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the track's info dialog and closes it with OK; the page keeps what the dialog showed. */
    private void trackInfo(int position) throws Exception {
        // Context menu group 6 is the track info item for the row at position.
        page.onContextItemSelected(menuItem(6, position));
        // The lookup finishes off the main thread, so this polls until the dialog is shown.
        waitFor(() -> page.showingTrackInfo);
        closeDialogWithOk();
    }

    @Test
    public void listsPlaysAndShowsTrackInfoThroughItsHelpers() throws Exception {
        RecyclerView list = page.recyclerView;
        // Four rows match the four saved tracks, in saved order.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Live", text(row(list, 1), R.id.title));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A tap only starts a command for the service; this runs it so that playback actually
        // begins.
        runNextCommand(service);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Stream status through Audio207650_StreamInfoListener, a stream without a status page is remembered and not fetched again.
        trackInfo(1);
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        assertTrue(page.trackInfoShoutcast, page.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        trackInfo(2);
        // Asked twice, but badFetches below stays 1 because the failure is remembered.
        trackInfo(2);
        assertEquals("Bad", page.trackInfoTitle);
        assertEquals(1, badFetches.get());
        // An asset that cannot be opened shows what the list knows (Audio207650_TrackInfoFallback); a readable one its tags (Audio207650_TrackInfoListener).
        trackInfo(3);
        assertEquals("Missing", page.trackInfoTitle);
        // Every file-descriptor source maps to the key "asset", so the artist added next is what
        // the retriever returns for sample.mp3.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        assertEquals("Band", dialogText(R.id.artist_text));
    }
}
