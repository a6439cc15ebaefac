/*
 * Tests AudioCacheService and its helper services against a local HTTP server that serves a
 * 100000-byte track. The cache service only asks for its loader, saver and downloader to be
 * started, so runStarted builds each from the recorded intent, and waitFor polls the main looper
 * until their work and broadcasts land. One test downloads a track, saves the cache map on
 * destroy, loads it into a new service and deletes the file. The other checks that an HTML
 * response ends in ERROR and that a download cancelled midway leaves no file.
 */
package com.mivorio.dev628627.app683908;

import android.app.Service;
import android.content.Intent;

import com.mivorio.dev628627.app683908.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Content served for every path; setting one byte means a file of zeros would not match it.
     */
    private static final byte[] TRACK = new byte[100000];
    static {
        TRACK[5] = 42;
    }
    /**
     * Holds /slow responses after their first 1000 bytes until it is counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves TRACK as audio, or as text/html for *.html; /slow* holds the rest after 1000 bytes until released.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so the client expects a fixed-size body even
            // while /slow is held.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            out.write(TRACK, 0, 1000);
            out.flush();
            try {
                if (path.startsWith("/slow")) {
                    release.await();
                }
                out.write(TRACK, 1000, TRACK.length - 1000);
                out.close();
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Frees any handler still waiting on the latch before the server stops.
        release.countDown();
        server.stop(0);
    }

    /** Starts the next service the cache service asked for, as the system would. */
    private static <T extends Service> ServiceController<T> runStarted(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails if the next queued start is for another service, so calls must follow the order in
        // which the cache service starts them.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built with the recorded intent, then created and given one start command with start id
        // 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // giving work outside the main looper time to finish; the final call asserts the condition
        // so a timeout fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private static long sent(String action) {
        // Broadcasts pile up over a test, so this is a running total for the full action name.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> ("com.mivorio.dev628627.app683908." + action).equals(i.getAction())).count();
    }

    /** A cache service that has loaded Audio207659's cache, as a page's onStart would have it. */
    private static ServiceController<AudioCacheService> loadedService(long loads) throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().queueCache("Audio207659_cache.dat");
        runStarted(AudioCacheLoader.class);
        // The target grows with each load in a test: the first service waits for 1 LOADED
        // broadcast, the one built after the save waits for 2.
        waitFor(() -> sent("AudioCache.broadcast.LOADED") == loads);
        return controller;
    }

    @Test
    public void downloadsKeepsAndDeletesATrack() throws Exception {
        ServiceController<AudioCacheService> controller = loadedService(1);
        String uri = base + "track.mp3";
        assertTrue(controller.get().download(uri, false, false));
        runStarted(FileDownloader.class);
        waitFor(() -> controller.get().getStatus(uri) == CacheState.DOWNLOADED);
        File file = new File(controller.get().getPath(uri));
        assertEquals(controller.get().getCacheFolder(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The map is saved when the service ends and loaded back by the next one.
        controller.destroy();
        runStarted(AudioCacheSaver.class);
        waitFor(() -> sent("AudioCacheSaver.broadcast.SAVED") == 1);
        AudioCacheService service = loadedService(2).get();
        // The new service knows the track as complete only if the saved map was read back.
        assertTrue(service.getItem(uri).isComplete);
        assertTrue(service.deleteItem(uri));
        waitFor(() -> service.getStatus(uri) == CacheState.READY);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void refusesHtmlAndCancelsARunningDownload() throws Exception {
        AudioCacheService service = loadedService(1).get();
        String page = base + "page.html";
        service.download(page, false, false);
        runStarted(FileDownloader.class);
        waitFor(() -> service.getStatus(page) == CacheState.ERROR);
        assertFalse(new File(service.getPath(page)).exists());

        String slow = base + "slow.mp3";
        service.download(slow, false, false);
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        waitFor(() -> service.getStatus(slow) == CacheState.DOWNLOADING);
        service.cancelDownload(slow);
        // The intent that cancelDownload queued goes to the running downloader as its second
        // start, with start id 2, rather than to a new instance.
        downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Lets the held response finish, so the transfer in progress can end.
        release.countDown();
        waitFor(() -> service.getStatus(slow) == CacheState.CANCELLED);
        assertFalse(new File(service.getPath(slow)).exists());
        assertFalse(new File(service.getPath(slow) + ".part").exists());
    }
}
