package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207706Test {
    /** 207706's manager, reading its arrays with the expandable entry moved to the local server. */
    public static class LocalManager extends Audio207706_PlaylistManager {
        static String listAddress;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = base.getStringArray(id);
                    if (id == R.array.Audio207706_track_files) {
                        values[3] = listAddress;
                    }
                    return values;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;
    private String host;
    private int statusPageRequests;
    private AudioService service;
    private AudioCacheService cache;
    private Audio207706 page;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/7.html", exchange -> {
            statusPageRequests++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/shows.pls", exchange -> {
            byte[] body = ("[playlist]\nFile1=" + host + "/c.mp3\nTitle1=Show C\nLength1=60\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        LocalManager.listAddress = host + "/shows.pls";
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        page = Robolectric.buildActivity(Audio207706.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void idle() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app started for that class, passing over the others. */
    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowApp.getNextStartedService();
        } while (intent != null && !cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private String sharedText() {
        return shadowApp.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** No saved playlist yet: the manager reports it, and the page asks it to expand the arrays. */
    private RecyclerView loadList() {
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        manager.onHandleIntent(next(Audio207706_PlaylistManager.class));
        idle();
        manager.onHandleIntent(next(Audio207706_PlaylistManager.class));
        idle();
        RecyclerView rv = page.recyclerView;
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksPlaysOneAndServesItsMenus() {
        RecyclerView rv = loadList();
        assertEquals(4, rv.getAdapter().getItemCount());
        TextView last = rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title);
        assertEquals("Show C", last.getText().toString());

        // A download state change reaches the row.
        cache.setStatus("http://example.com/audio/evening-walk.mp3", CacheItem.CacheState.QUEUED);
        idle();
        rv.layout(0, 0, 480, 800);
        TextView state = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cache_state);
        assertEquals("Queued", state.getText().toString());

        // A tap plays the asset through AudioService.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Context menu: track info shows the file's embedded tags; share; pause.
        ShadowMediaMetadataRetriever.addMetadata(host + "/c.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        page.onContextItemSelected(contextItem(6, 3));
        idle();
        assertEquals("Band", dialogText(R.id.artist_text));
        page.onContextItemSelected(contextItem(4, 2));
        assertEquals(page.getString(R.string.listening_to, "Example Radio http://example.com:8000/live"), sharedText());
        page.onContextItemSelected(contextItem(16, 0));
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(service.isPaused());

        // Options menu: repeat, share of what is playing, stop.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(sharedText().contains("Sample"));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoWithoutAFileOrAStatusPageShowsTheItem() {
        PlaylistAdapter adapter = (PlaylistAdapter) loadList().getAdapter();
        ((AudioItem) adapter.getItem(0)).uri = "missing.mp3";
        page.onContextItemSelected(contextItem(6, 0));
        idle();
        assertEquals("A short sample from the app.", dialogText(R.id.description_text));

        // A stream without a status page is asked once; the next time its dialog opens at once.
        ((AudioItem) adapter.getItem(2)).uri = host + "/live";
        for (int i = 0; i < 2; i++) {
            // Robolectric prepares a managed dialog only when it creates it.
            page.removeDialog(2);
            page.onContextItemSelected(contextItem(6, 2));
            idle();
            assertEquals("Example Radio", dialogText(R.id.title_text));
        }
        assertEquals(1, statusPageRequests);
    }
}
