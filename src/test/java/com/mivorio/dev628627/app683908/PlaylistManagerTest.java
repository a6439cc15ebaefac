/*
 * Runs Audio207659's playlist manager service against a local HttpServer that serves .pls and .m3u
 * lists and one response that is held back. LocalManager points the expandable entry of 207659's
 * file array at a chosen server path. The tests cover expand, save, load, stale, absent and broken
 * files, and cancelling an expansion. They then run a save and load round trip through every
 * page's manager by reflection and check how a playlist moves under each repeat mode. Results are
 * read from readStatus and from the last broadcast the application recorded.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of 207659's actions and broadcasts; other pages use the same shape with their own
     * number.
     */
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207659.PlaylistManager.";
    /**
     * Prefix of the extras, the same for every page's manager.
     */
    private static final String X = "com.mivorio.dev628627.app683908.PlaylistManager.extra.";
    private static final String FILE = "Audio207659_playlist.json";

    /** 207659's manager, reading 207659's arrays with the expandable entry moved to the local server. */
    public static class LocalManager extends Audio207659_PlaylistManager {
        static String listAddress;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = base.getStringArray(id);
                    if (id == R.array.Audio207659_track_files) {
                        // Entry 3 of the file array is the one that gets expanded; it is replaced
                        // by the local list address.
                        values[3] = listAddress;
                    }
                    return values;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * requested opens once the slow handler has the request; release holds that handler for up to
     * 20 seconds, so the cancel lands while the download is still open.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String host;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shows.pls", exchange -> {
            byte[] body = ("[playlist]\nFile1=a.mp3\nTitle1=Show A\nLength1=120\n"
                    + "File2=" + host + "/live\nLength2=-1\nNumberOfEntries=2\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/shows.m3u", exchange -> {
            // EXTINF -1 marks /live as a live stream, and the untitled b.mp3 is expected to take
            // the title of the playlist entry.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\n/live\n#EXTINF:95,\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.pls", exchange -> {
            requested.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The response is closed without headers, so the client never gets a normal answer.
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing here frees a slow handler still waiting, so stop is not held up by it.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sets a base playlist with 207659's path as current and builds an EXPAND intent naming the
     * four track arrays, the save file and a request to save after expanding.
     */
    private Intent expandIntent() {
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.path = "Audio207659/playlist_683908_628627_207659";
        Audio207659_PlaylistManager.setCurrentPlaylist(base.build());
        return new Intent(PM + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio207659_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio207659_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio207659_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio207659_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent lastBroadcast() {
        // The broadcasts recorded on the application; with none recorded, get(-1) throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void expandSavesAndLoadReadsItBackUntilStale() throws Exception {
        LocalManager.listAddress = host + "/shows.pls";
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        // onHandleIntent runs on the test thread, so expanding, fetching from the server and
        // saving are all done when it returns.
        manager.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.SAVED, Audio207659_PlaylistManager.readStatus(manager));
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        // Clearing the current playlist makes LOAD rebuild it from the saved file.
        Audio207659_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(X + "FILENAME", FILE));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio207659_PlaylistManager.readStatus(manager));
        Playlist playlist = Audio207659_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio207659", playlist.folder);
        // The two .pls entries make up tracks 3 and 4, after tracks 0 to 2 taken from the array,
        // which gives five tracks.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).trackType.isLiveStream());
        // The relative a.mp3 is resolved against the list's host.
        assertEquals(host + "/a.mp3", playlist.getUri(3));
        assertEquals("Show A", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).isDownloadable());
        assertTrue(playlist.getItem(4).trackType.isLiveStream());
        // An m3u list expands the same way; its relative paths resolve against the host, and b.mp3
        // takes the entry's title "More".
        Playlist m3u = new Playlist.PlaylistExpander("Audio207659/m", "M").expand(new String[]{host + "/shows.m3u"},
                new String[]{"More"}, new String[]{""}, new String[]{"playlist"}).build();
        assertEquals(host + "/live", m3u.getUri(0));
        assertTrue(m3u.getItem(0).trackType.isLiveStream());
        assertEquals("More", m3u.getItem(1).title);
        assertTrue(m3u.getItem(1).isDownloadable());
        assertTrue(Playlist.hasExpandableTracks(app, R.array.Audio207659_track_types, R.array.Audio207659_track_files));

        // the file as saved 25 hours ago
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        saved.put("savedTimeMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(app.getFileStreamPath(FILE).toPath(), saved.toString().getBytes("UTF-8"));
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(X + "FILENAME", FILE));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(X + "STATUS"));

        // A file that does not exist gives NOT_FOUND rather than an error.
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(X + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(X + "STATUS"));

        OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Truncated JSON, which the loader reports as ERROR_LOADING.
        out.write("{\"tracks\":".getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(new Intent(PM + "action.LOAD").putExtra(X + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansionAndAFailedEntryIsAnError() throws Exception {
        LocalManager.listAddress = host + "/slow.pls";
        final LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        final Intent expand = expandIntent();
        // The expansion blocks on the slow server, so it runs on its own thread while the test
        // thread cancels it.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waiting for the request ensures the cancel arrives mid-download instead of before the
        // expansion starts.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // The cancel comes through onStartCommand on the test thread while the worker is still in
        // onHandleIntent, and it must end the expansion within five seconds although the server
        // holds the response for up to twenty.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio207659_PlaylistManager.readStatus(manager));
        // Releasing now lets the held server handler finish before the next part.
        release.countDown();

        // The server has no context for this path, so HttpServer answers 404 and the expansion
        // fails with ERROR_EXPANDING.
        LocalManager.listAddress = host + "/missing.pls";
        LocalManager second = Robolectric.buildService(LocalManager.class).create().get();
        second.onHandleIntent(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio207659_PlaylistManager.readStatus(second));
        assertEquals(PM + "broadcast.ERROR", lastBroadcast().getAction());
    }

    @Test
    public void everyManagerSavesAndLoadsItsPlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio207659/playlist_683908_628627_207659";
        Playlist playlist = expander.fromResources(app, R.array.Audio207659_track_files, R.array.Audio207659_track_titles,
                R.array.Audio207659_track_descriptions, R.array.Audio207659_track_types).build();
        // The twelve page numbers whose managers share the same SAVE and LOAD protocol.
        for (String page : "207650 207659 207664 207670 207682 207688 207690 207692 207701 207704 207706 207708".split(" ")) {
            Class<?> type = Class.forName("com.mivorio.dev628627.app683908.Audio" + page + "_PlaylistManager");
            // Pages 207650 and 207701 name their static accessors getPlaylist and setPlaylist; the
            // others use getCurrentPlaylist and setCurrentPlaylist.
            String get = page.equals("207650") || page.equals("207701") ? "getPlaylist" : "getCurrentPlaylist";
            Method set = type.getDeclaredMethod(get.replace("get", "set"), Playlist.class);
            set.setAccessible(true);
            // The setter is static, so the receiver is null.
            set.invoke(null, playlist);
            Object manager = Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            String prefix = "com.mivorio.dev628627.app683908.Audio" + page + ".PlaylistManager.";
            handle.invoke(manager, new Intent(prefix + "action.SAVE").putExtra(X + "FILENAME", page + ".json"));
            // Casting null to Object passes one null argument; an uncast null would be taken as
            // the whole varargs array.
            set.invoke(null, (Object) null);
            handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", page + ".json"));
            assertEquals(page, prefix + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
            Method read = type.getDeclaredMethod(get);
            read.setAccessible(true);
            // isEqualTo compares the reloaded playlist with the one saved, so every page must
            // store and restore it completely.
            assertTrue(page, playlist.isEqualTo((Playlist) read.invoke(null)));
        }
    }

    @Test
    public void playlistMovesByItsRepeatMode() {
        // Built from the plain resources, without LocalManager, so nothing is expanded, and index
        // 4 lies past the last track.
        Playlist playlist = new Playlist.PlaylistExpander("Audio207659/p", "P").fromResources(app,
                R.array.Audio207659_track_files, R.array.Audio207659_track_titles,
                R.array.Audio207659_track_descriptions, R.array.Audio207659_track_types).build();
        assertNull(playlist.getItem(4));
        assertFalse(playlist.isSameAs(null));
        playlist.setCurrentIndex(3);
        // At the last track with the default repeat mode, a manual next has nowhere to go and
        // returns false.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a completed track current, so the index stays 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to 0, and previous wraps from 0 back to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }
}
