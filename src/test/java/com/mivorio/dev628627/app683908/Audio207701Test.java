/*
 * Robolectric test for the Audio207701 page. setUp starts a local server that answers every path
 * with the same status page. The test saves a three-track playlist of an asset, a missing asset
 * and a stream to the page's file, so the page's LOAD, handed to its manager by hand, lists those
 * tracks. It plays the first row, then opens track info on each row, closing every dialog with OK
 * before the next.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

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

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207701Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Every request, the stream's 7.html included, gets this body, so the stream here always
        // reports Band - Song.
        server.createContext("/", exchange -> respond(exchange, 200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the track's info dialog through the context menu and closes it with OK. */
    private void trackInfo(Audio207701 page, int position) throws Exception {
        page.onContextItemSelected(menuItem(6, position));
        // waitFor polls until the dialog sets the flag; closeDialogWithOk then closes it before
        // the next row is opened.
        waitFor(() -> page.showingTrackInfo);
        closeDialogWithOk();
    }

    @Test
    public void listsPlaysAndShowsTrackInfoThroughItsManagerAndHelpers() throws Exception {
        String live = address(server) + "/live";
        // A 100000 ms duration lets the fake player prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its own manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207701/playlist_683908_628627_207701", "Test").expand(
                new String[]{"sample.mp3", "missing.mp3", live}, new String[]{"Sample", "Missing", "Live"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "stream"}).build();
        // Saved under the file name the page's LOAD reads.
        new Playlist.PlaylistFile(saved).save(app, "Audio207701_playlist.json");
        AudioService service = bindAudioService();
        bindCacheService();
        Audio207701 page = Robolectric.buildActivity(Audio207701.class).setup().get();
        idle();
        // The page's first intent to its manager must be ACTION_LOAD.
        Intent load = nextStarted(Audio207701_PlaylistManager.class);
        assertEquals(Audio207701_PlaylistManager.ACTION_LOAD, load.getAction());
        Robolectric.buildService(Audio207701_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals(3, page.recyclerView.getAdapter().getItemCount());

        // Empties the started-service queue so runNextCommand gets the tap's play intent rather
        // than something the page started while loading.
        while (shadowOf(app).getNextStartedService() != null) {
            // pass over what the page started before the tap
        }
        page.onAudioItemClick(0);
        runNextCommand(service);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Stream status through ItemLoadCallback, asset tags through TrackInfoLoadCallback, and a
        // missing asset through TrackInfoFailureRunnable.
        trackInfo(page, 2);
        // The title joins the item's title and the status page's last field with a blank line.
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(page, 0);
        assertEquals("Band", page.trackInfoArtist);
        trackInfo(page, 1);
        // The missing asset keeps the item's title, and the artist is left empty.
        assertEquals("Missing", page.trackInfoTitle);
        assertEquals("", page.trackInfoArtist);
    }
}
