/*
 * Robolectric test for the Audio207692 page. Before the page starts, the test saves a four-track
 * playlist to the page's file: an asset, a missing asset, a stream with a status page and a stream
 * whose page is not one. The page's own LOAD, handed to its manager by hand, therefore shows
 * exactly those tracks. The test plays a row, checks that refresh sends EXPAND to that manager,
 * and opens track info on each row for the stream, tag, failure and no-item paths. The server
 * answers every path with 200, and only /live/7.html holds status data.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio207692Test {
    /**
     * Prefix up to and including ".action.", so LOAD and EXPAND are appended directly.
     */
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Audio207692 page;

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens track info for a row and waits for the dialog (or the busy dialog to close). */
    private void trackInfo(int position) throws Exception {
        // Cleared first because idleUntil waits for the flag to turn true; a value left from the
        // previous dialog would end the wait at once.
        page.showingTrackInfo = false;
        page.onContextItemSelected(menuItem(6, position));
        idleUntil(() -> page.showingTrackInfo);
    }

    @Test
    public void listsPlaysAndShowsTrackInfoThroughItsHelpers() throws Exception {
        AtomicInteger badFetches = new AtomicInteger();
        server = startServer();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts only /bad's status page, so the repeat-open check ignores other traffic.
            badFetches.addAndGet(path.equals("/bad/7.html") ? 1 : 0);
            byte[] body = (path.equals("/live/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>"
                    : "<html><body>Not a status page</body></html>").getBytes();
            respond(exchange, 200, body);
        });
        String base = address(server);
        // A 100000 ms duration lets preparing succeed and playback report that it is running.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207692/playlist_683908_628627_207692", "Test").expand(
                new String[]{"sample.mp3", "missing.mp3", base + "/live", base + "/bad"},
                new String[]{"Sample", "Missing", "Live", "Bad"}, new String[]{"", "Not in the assets", "", ""},
                new String[]{"asset", "asset", "stream", "stream"}).build();
        // Saved under the file name the page's LOAD reads.
        new Playlist.PlaylistFile(saved).save(app, "Audio207692_playlist.json");
        AudioService service = bindAudioService();
        bindCacheService();
        page = Robolectric.buildActivity(Audio207692.class).setup().get();
        idle();
        Intent load = nextStarted(PM + "LOAD");
        // The manager is built with the LOAD intent and then handed the same intent to handle.
        Robolectric.buildService(Audio207692_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        page.onAudioItemClick(0);
        service.onStartCommand(nextStarted(service.getPlayAction()), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Refresh must address EXPAND to this page's own manager class.
        assertEquals(Audio207692_PlaylistManager.class.getName(), nextStarted(PM + "EXPAND").getComponent().getClassName());

        // Stream status through ShowTrackInfoItemCallback; a stream without a status page is
        // remembered in lastBadHtml and not fetched again.
        trackInfo(2);
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        // 128 in the status line shows as the bitrate line; the message argument prints the whole
        // text if the check fails.
        assertTrue(page.trackInfoShoutcast, page.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
        trackInfo(3);
        // The second open finds base + /bad in lastBadHtml and sends no request, so badFetches
        // stays at 1.
        trackInfo(3);
        assertEquals(base + "/bad", page.lastBadHtml);
        assertEquals(1, badFetches.get());

        // Asset tags through ShowTrackInfoMetadataCallback.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        assertEquals("Band", dialogText(R.id.artist_text));

        // An asset that cannot be opened shows what the list knows (ShowTrackInfoErrorRunnable).
        trackInfo(1);
        // The failure path keeps the item's title and description and leaves the artist empty.
        assertEquals("Missing||Not in the assets", page.trackInfoTitle + "|" + page.trackInfoArtist + "|" + page.trackInfoDescription);

        // No pending item: the busy dialog closes with a toast (UnableToGetTrackInfoRunnable).
        page.showDialog(3);
        idle();
        // Compared with literal English text, so this check relies on the default string
        // resources.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
