/*
 * Robolectric tests of the Audio207659 page. A local server gives web tracks 5000 zero bytes and
 * streams a status page or a non-status page. Each test starts from the same setup: the playlist
 * is saved, the services are bound, the page is built, and its manager and cache loader are run by
 * hand until the cache reports LOADED. The tests cover playback controls, reopening the page,
 * downloading and deleting, download-and-play, track info, and setting default sounds. Service
 * commands never run by themselves, so each step that sends one calls command() or onStartCommand.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207659Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger badFetches = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioService service;
    private AudioCacheService cache;
    private Audio207659 page;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts status page requests for the bad stream; a remembered failure must not add to
            // it.
            badFetches.addAndGet(path.equals("/bad/7.html") ? 1 : 0);
            // Paths ending in ".html" are status pages, and everything else is the body of a web
            // track: 5000 zero bytes that the download and ringtone tests check byte for byte.
            byte[] body = path.equals("/live/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes()
                    : path.endsWith(".html") ? "<html><body>Not a status page</body></html>".getBytes() : new byte[5000];
            // Track bodies are labelled audio/mpeg, and pages text/html.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            respond(exchange, 200, body);
        });
        base = address(server);
        // Every source lasts 100000 ms, long enough for the seek to 61000 ms below, and prepares
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207659/playlist_683908_628627_207659", "Test").expand(
                new String[]{"sample.mp3", base + "/track.mp3", base + "/live", base + "/bad"},
                new String[]{"Sample", "Track", "Live", "Bad"}, new String[]{"", "", "", ""},
                new String[]{"asset", "web", "stream", "stream"}).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio207659_playlist.json");
        service = bindAudioService();
        cache = bindCacheService();
        page = Robolectric.buildActivity(Audio207659.class).setup().get();
        idle();
        // The page's load intent to its manager is run synchronously, since Robolectric only
        // records started services.
        Intent load = nextStarted(Audio207659_PlaylistManager.class);
        Robolectric.buildService(Audio207659_PlaylistManager.class, load).create().get().onHandleIntent(load);
        // The cache loader runs on its own thread; setUp waits for its LOADED broadcast before the
        // page is used.
        Robolectric.buildService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().startCommand(0, 1);
        // a copy, as the loader's thread may still add to the list
        waitFor(() -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(i -> i != null && "com.mivorio.dev628627.app683908.AudioCache.broadcast.LOADED".equals(i.getAction())));
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the page's next command on the bound service. */
    private void command() {
        // Each page control only starts an intent for the service; this runs the next one and lets
        // the main looper catch up.
        runNextCommand(service);
        idle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /**
     * The group picks the context action and the position the row, as the page reads them from the
     * menu item.
     */
    private boolean menu(int group, int position) {
        return page.onContextItemSelected(menuItem(group, position));
    }

    /** The row's title and cache state. */
    private String rowTexts(int position) {
        // Joined with "|" so that one assertion covers both texts; an empty cache state leaves a
        // trailing "|".
        View row = row(page.recyclerView, position);
        return text(row, R.id.title) + "|" + text(row, R.id.cache_state);
    }

    @Test
    public void listsTracksAndPlaysThemThroughTheService() {
        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        // A live stream is never cached, so its state text is empty.
        assertEquals("Live|", rowTexts(2));
        page.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        command();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);
        click(R.id.pause);
        command();
        assertTrue(service.isPaused());
        click(R.id.play);
        command();
        assertTrue(service.isPlaying());
        click(R.id.next);
        command();
        assertEquals("Track", service.getCurrentItem().title);
        click(R.id.prev);
        command();
        assertEquals("Sample", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // Reported as a user change, so the page seeks the service. The position is checked with
        // >= because playback may move on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 61000);

        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The shared text is built from the service's now-playing text.
        assertEquals("Listening to " + service.getNowPlayingText(), sharedText());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        command();
        assertTrue(service.isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two clicks move the repeat mode from its starting value to ALL_TRACKS.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Refresh sends the manager an EXPAND request rather than reloading the saved list.
        assertEquals(Audio207659_PlaylistManager.ACTION_EXPAND, nextStarted(Audio207659_PlaylistManager.class).getAction());
    }

    @Test
    public void aReopenedPageKeepsThePlayingTrack() {
        page.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        command();
        // The service keeps playing after the page finishes. The new page must pick up its state
        // after reloading the list.
        page.finish();
        page = Robolectric.buildActivity(Audio207659.class).setup().get();
        idle();
        Intent load = nextStarted(Audio207659_PlaylistManager.class);
        Robolectric.buildService(Audio207659_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
        click(R.id.next);
        // Next from Sample reaches Track only if the new page works on the list the service is
        // already playing.
        service.onStartCommand(nextStarted(service.getNextAction()), 0, 1);
        idle();
        assertEquals("Track", service.getCurrentItem().title);
    }

    @Test
    public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        String uri = base + "/track.mp3";
        // Group 12 downloads the row's track, here the web track in row 1.
        assertTrue(menu(12, 1));
        // The downloader is started by hand; the wait below covers its background copy.
        Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        waitFor(() -> cache.getItem(uri) != null && cache.getItem(uri).isComplete);
        File file = new File(cache.getPath(uri));
        assertEquals(cache.getCacheFolder(), file.getParent());
        // The file's size must equal the server's 5000-byte body.
        assertEquals(5000, file.length());
        assertEquals("Track|Downloaded", rowTexts(1));
        // Group 19 deletes the download; the file vanishes and the item stays, marked incomplete.
        menu(19, 1);
        waitFor(() -> !file.exists() && !cache.getItem(uri).isComplete);
        assertEquals("Track|", rowTexts(1));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsFile() throws Exception {
        String uri = base + "/track.mp3";
        // the service holds another page's list
        service.setPlaylist(new Playlist.PlaylistExpander("Audio207706/other", "Other").expand(new String[]{"other.mp3"},
                new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build());
        // Group 11 downloads first and only asks for playback once the file is complete.
        assertTrue(menu(11, 1));
        Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        waitFor(() -> cache.getItem(uri).isComplete);
        idle();
        service.onStartCommand(nextStarted(service.getPlayAction()), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Track", service.getCurrentItem().title);
        assertEquals(cache.getCacheFolder(), new File(cache.getPath(uri)).getParent());
        // Playback reads the cached file path, not the web address.
        assertEquals(DataSource.toDataSource(cache.getPath(uri)), shadowOf(service.player.mediaPlayer).getDataSource());
        click(R.id.next);
        service.onStartCommand(nextStarted(service.getNextAction()), 0, 1);
        idle();
        // Next after Track gives Live, so the service now holds this page's list.
        assertEquals("Live", service.getCurrentItem().title);
    }

    /** Opens the track's info dialog and closes it with OK; the page keeps what the dialog showed. */
    private void trackInfo(int position) throws Exception {
        menu(6, position);
        waitFor(() -> page.showingTrackInfo);
        closeDialogWithOk();
    }

    @Test
    public void showsStreamStatusAndAssetTags() throws Exception {
        trackInfo(2);
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        // The bitrate line comes from the same status line, in kbps.
        assertTrue(page.trackInfoShoutcast, page.trackInfoShoutcast.contains("Listeners: 12 (9 unique)")
                && page.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
        // A stream without a status page is remembered and not fetched again.
        trackInfo(3);
        // The second request is answered from the remembered failure, so the server sees one
        // fetch.
        trackInfo(3);
        assertEquals("Bad", page.trackInfoTitle);
        assertEquals(1, badFetches.get());

        // Maps every file-descriptor source to "asset" so the artist tag added next applies to the
        // sample asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        assertEquals("Band", dialogText(R.id.artist_text));
    }

    @Test
    public void setsAnAssetAsEachDefaultSoundButRefusesAStream() {
        // Storage is mounted and write permission granted so the copy into the public folder can
        // be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1, 2 and 3 set ringtone, notification and alarm, in the order of types.
        for (int group = 1; group <= 3; group++) {
            menu(group, 0);
            Intent intent = nextStarted(SetRingtoneService.class);
            // Runs the service's work synchronously; a null default afterwards means it broadcast
            // ERROR.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
        // Row 2 is the live stream; the page refuses it with a toast instead of starting the
        // service.
        menu(3, 2);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsADownloadedWebTrackAsAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        menu(12, 1);
        Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        waitFor(() -> cache.isCached(base + "/track.mp3"));
        // With the server gone, the only source left for the copy is the downloaded file.
        server.stop(0);
        menu(3, 1);
        Intent intent = nextStarted(SetRingtoneService.class);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The alarm entry must hold exactly the downloaded 5000 zero bytes.
        assertArrayEquals(new byte[5000], in.readAllBytes());
    }
}
