package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207692Test {
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207692.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Audio207692 page;

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The next service intent the page started with this action; others are passed over. */
    private Intent next(String action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /** Opens track info for a row and waits for the dialog (or the busy dialog to close). */
    private void trackInfo(int position) throws Exception {
        page.showingTrackInfo = false;
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        for (int i = 0; i < 500 && !page.showingTrackInfo; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void listsPlaysAndShowsTrackInfoThroughItsHelpers() throws Exception {
        AtomicInteger badFetches = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            badFetches.addAndGet(path.equals("/bad/7.html") ? 1 : 0);
            byte[] body = (path.equals("/live/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>"
                    : "<html><body>Not a status page</body></html>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207692/playlist_683908_628627_207692", "Test").expand(
                new String[]{"sample.mp3", "missing.mp3", base + "/live", base + "/bad"},
                new String[]{"Sample", "Missing", "Live", "Bad"}, new String[]{"", "Not in the assets", "", ""},
                new String[]{"asset", "asset", "stream", "stream"}).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio207692_playlist.json");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev628627.app683908.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        page = Robolectric.buildActivity(Audio207692.class).setup().get();
        idle();
        Intent load = next(PM + "LOAD");
        Robolectric.buildService(Audio207692_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        page.onAudioItemClick(0);
        service.onStartCommand(next(service.getPlayAction()), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(Audio207692_PlaylistManager.class.getName(), next(PM + "EXPAND").getComponent().getClassName());

        // Stream status through ShowTrackInfoItemCallback; a stream without a status page is
        // remembered in lastBadHtml and not fetched again.
        trackInfo(2);
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        assertTrue(page.trackInfoShoutcast, page.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
        trackInfo(3);
        trackInfo(3);
        assertEquals(base + "/bad", page.lastBadHtml);
        assertEquals(1, badFetches.get());

        // Asset tags through ShowTrackInfoMetadataCallback.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        assertEquals("Band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());

        // An asset that cannot be opened shows what the list knows (ShowTrackInfoErrorRunnable).
        trackInfo(1);
        assertEquals("Missing||Not in the assets", page.trackInfoTitle + "|" + page.trackInfoArtist + "|" + page.trackInfoDescription);

        // No pending item: the busy dialog closes with a toast (UnableToGetTrackInfoRunnable).
        page.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
