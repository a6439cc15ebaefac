package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207650Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger badFetches = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioService service;
    private AudioCacheService cache;
    private Audio207650 page;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            badFetches.addAndGet(path.equals("/bad/7.html") ? 1 : 0);
            byte[] body = path.equals("/live/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes()
                    : path.endsWith(".html") ? "<html><body>Not a status page</body></html>".getBytes() : new byte[5000];
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The page's saved list holds the test's tracks; the page loads it through its manager.
        Playlist saved = new Playlist.PlaylistExpander("Audio207650/playlist_683908_628627_207650", "Test").expand(
                new String[]{"sample.mp3", base + "/track.mp3", base + "/live", base + "/bad"},
                new String[]{"Sample", "Track", "Live", "Bad"}, new String[]{"", "", "", ""},
                new String[]{"asset", "web", "stream", "stream"}).build();
        new Playlist.PlaylistFile(saved).save(app, "Audio207650_playlist.json");
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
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

    /** Runs the page's next command on the bound service. */
    private void command() {
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private boolean menu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return page.onContextItemSelected(item);
    }

    private String row(int position) {
        RecyclerView list = page.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.cache_state)).getText();
    }

    @Test
    public void listsTracksAndPlaysThemThroughTheService() {
        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        assertEquals("Live|", row(2));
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
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 61000);

        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to " + service.getNowPlayingText(), shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        command();
        assertTrue(service.isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("com.mivorio.dev628627.app683908.Audio207650.PlaylistManager.action.EXPAND", next(Audio207650_PlaylistManager.class).getAction());
    }

    @Test
    public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        String uri = base + "/track.mp3";
        assertTrue(menu(12, 1));
        Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        waitFor(() -> cache.getItem(uri) != null && cache.getItem(uri).isComplete);
        File file = new File(cache.getPath(uri));
        assertEquals(cache.getCacheFolder(), file.getParent());
        assertEquals(5000, file.length());
        assertEquals("Track|Downloaded", row(1));
        menu(19, 1);
        waitFor(() -> !file.exists() && !cache.getItem(uri).isComplete);
        assertEquals("Track|", row(1));
    }

    /** Opens the track's info dialog and closes it with OK; the page keeps what the dialog showed. */
    private void trackInfo(int position) throws Exception {
        menu(6, position);
        waitFor(() -> page.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showsStreamStatusAndAssetTags() throws Exception {
        trackInfo(2);
        assertEquals("Live\n\nBand - Song", page.trackInfoTitle);
        assertTrue(page.trackInfoShoutcast, page.trackInfoShoutcast.contains("Listeners: 12 (9 unique)")
                && page.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
        // A stream without a status page is remembered and not fetched again.
        trackInfo(3);
        trackInfo(3);
        assertEquals("Bad", page.trackInfoTitle);
        assertEquals(1, badFetches.get());

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        assertEquals("Band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void setsAnAssetAsEachDefaultSoundButRefusesAStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            menu(group, 0);
            Intent intent = next(SetRingtoneService.class);
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
        menu(3, 2);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
