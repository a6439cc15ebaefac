package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207650Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger badFetches = new AtomicInteger();
    private HttpServer server;
    private AudioService service;
    private Audio207650 page;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            badFetches.addAndGet(path.equals("/bad/7.html") ? 1 : 0);
            byte[] body = (path.equals("/live/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>"
                    : "<html><body>Not a status page</body></html>").getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207650/playlist_683908_628627_207650", "Test").expand(
                new String[]{"sample.mp3", base + "/live", base + "/bad", "missing.mp3"}, new String[]{"Sample", "Live", "Bad", "Missing"},
                new String[]{"", "", "", ""}, new String[]{"asset", "stream", "stream", "asset"}).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio207650_playlist.json");
        service = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev628627.app683908.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        page = Robolectric.buildActivity(Audio207650.class).setup().get();
        idle();
        Intent load = next(Audio207650_PlaylistManager.class);
        Robolectric.buildService(Audio207650_PlaylistManager.class, load).create().get().onHandleIntent(load);
        Robolectric.buildService(AudioCacheLoader.class, next(AudioCacheLoader.class)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.mivorio.dev628627.app683908.AudioCache.broadcast.LOADED".equals(i.getAction())));
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** The next service the page (or a service it uses) started of this class; others are passed over. */
    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Opens the track's info dialog and closes it with OK; the page keeps what the dialog showed. */
    private void trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        waitFor(() -> page.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsPlaysAndShowsTrackInfoThroughItsHelpers() throws Exception {
        RecyclerView list = page.recyclerView;
        assertEquals(4, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Live", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Stream status through $16, a stream without a status page is remembered and not fetched again.
        trackInfo(1);
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        assertTrue(page.trackInfoShoutcast, page.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        trackInfo(2);
        trackInfo(2);
        assertEquals("Bad", page.trackInfoTitle);
        assertEquals(1, badFetches.get());
        // An asset that cannot be opened shows what the list knows ($18); a readable one its tags ($17).
        trackInfo(3);
        assertEquals("Missing", page.trackInfoTitle);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        assertEquals("Band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }
}
