package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207701Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Opens the track's info dialog through the context menu and closes it with OK. */
    private void trackInfo(Audio207701 page, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        for (int i = 0; i < 500 && !page.showingTrackInfo; i++) {
            idle();
            Thread.sleep(10);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(page.showingTrackInfo && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsPlaysAndShowsTrackInfoThroughItsManagerAndHelpers() throws Exception {
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its own manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207701/playlist_683908_628627_207701", "Test").expand(
                new String[]{"sample.mp3", "missing.mp3", live}, new String[]{"Sample", "Missing", "Live"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "stream"}).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio207701_playlist.json");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev628627.app683908.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio207701 page = Robolectric.buildActivity(Audio207701.class).setup().get();
        idle();
        Intent load = next(Audio207701_PlaylistManager.class);
        assertEquals(Audio207701_PlaylistManager.ACTION_LOAD, load.getAction());
        Robolectric.buildService(Audio207701_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals(3, page.recyclerView.getAdapter().getItemCount());

        while (shadowOf(app).getNextStartedService() != null) {
            // pass over what the page started before the tap
        }
        page.onAudioItemClick(0);
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Stream status through ItemLoadCallback, asset tags through TrackInfoLoadCallback, and a
        // missing asset through TrackInfoFailureRunnable.
        trackInfo(page, 2);
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(page, 0);
        assertEquals("Band", page.trackInfoArtist);
        trackInfo(page, 1);
        assertEquals("Missing", page.trackInfoTitle);
        assertEquals("", page.trackInfoArtist);
    }
}
