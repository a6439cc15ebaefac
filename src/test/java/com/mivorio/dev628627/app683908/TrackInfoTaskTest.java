/*
 * Tests the background tasks that read track information: HtmlTrackInfoLoader for a stream's HTML
 * status page, and AssetInfoTask and ArtworkTask for tags embedded in audio. setUp installs a
 * paused executor for AsyncTask, so background work runs only when a test calls runAll. Idling the
 * main looper afterwards delivers the results, and every listener callback appends to the shared
 * results list in order. A local HTTP server on a free port serves the status page, a plain page
 * and a 404.
 */
package com.mivorio.dev628627.app683908;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Paused, so execute only queues the work, and nothing runs until runAll.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /live/7.html returns the status body, so the loader, given base plus /live, must
        // request that path. Any other path gets plain HTML, with a 404 status for paths starting
        // with /missing.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.equals("/live/7.html")
                    ? "<html><head></head><BODY>12,1,40,100,9,128,Band - Song, Part 2</body></html>"
                    : "<html><body>Not a status page</body></html>";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void load(String uri) {
        new HtmlTrackInfoLoader(new HtmlTrackInfoLoader.MetadataListener() {
            public void onMediaInfo(StreamInfo info) {
                results.add(info);
            }

            public void onError(String html, int errorCode) {
                results.add(html + " " + errorCode);
            }
        }).execute(uri);
        // runAll runs the background step, and idling the main looper then runs the post-execute
        // step, where the listener is called.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void htmlLoaderReadsTheStreamStatusPage() {
        load(base + "/live");
        StreamInfo info = (StreamInfo) results.get(0);
        // Traced against the body, the fields are current 12, status 1, peak 40, max 100, unique 9
        // and bitrate 128, and everything after the sixth comma is the title, so its inner comma
        // is kept.
        assertEquals(1, info.streamStatus);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void htmlLoaderReportsABadStreamThenGivesEmptyInfo() {
        load(base + "/other");
        load(base + "/missing");
        server.stop(0);
        load(base + "/live");
        // Each failing load adds two results, onError then onMediaInfo, so errors sit at even
        // indexes and empty info at odd ones. The codes are -1 for a page without the status line,
        // -3 for a 404 and -2 once the server is down.
        assertEquals(base + "/other -1", results.get(0));
        assertEquals(base + "/missing -3", results.get(2));
        assertEquals(base + "/live -2", results.get(4));
        for (int i = 1; i < 6; i += 2) {
            // assertSame requires the one shared StreamInfo.empty() instance, not a newly built
            // empty object.
            assertSame(StreamInfo.empty(), results.get(i));
        }
    }

    @Test
    public void tagTasksDeliverEmbeddedTags() throws Exception {
        TrackInfoListener listener = info -> results.add(info);
        // The 64 zero bytes are never parsed; the metadata shadow only matches data sources.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow keys metadata by data source, so this must equal what AssetInfoTask passes:
        // the same descriptor with offset 0 and length 64.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // For this path the retriever throws IllegalArgumentException, which ArtworkTask must turn
        // into a null result delivered to the listener.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException());

        new AssetInfoTask(listener).execute(afd);
        new ArtworkTask(listener).execute(base + "/song.mp3");
        new ArtworkTask(listener).execute("/sdcard/broken.mp3");
        executor.runAll();
        shadowOf(getMainLooper()).idle();

        // Results follow execute order, and album stays null for the asset because only artist and
        // year were added for it.
        TrackInfo tags = (TrackInfo) results.get(0);
        assertEquals("Band", tags.artist);
        assertNull(tags.album);
        assertEquals("1999", tags.year);
        assertEquals("Album", ((TrackInfo) results.get(1)).album);
        assertNull(results.get(2));
    }
}
