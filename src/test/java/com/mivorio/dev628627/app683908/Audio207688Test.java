package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207688Test {
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207688.PlaylistManager.";
    private static final String X = "com.mivorio.dev628627.app683908.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private AudioService service;
    private Audio207688_PlaylistManager manager;

    private void bindServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev628627.app683908.audio.action.START",
                null, app, AudioService.class), new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The page on a bound AudioService, its list loaded through its manager from a saved file. */
    private Audio207688 startPage() {
        bindServices();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio207688/playlist_683908_628627_207688";
        Audio207688_PlaylistManager.setCurrentPlaylist(expander.fromResources(app, R.array.Audio207688_track_files,
                R.array.Audio207688_track_titles, R.array.Audio207688_track_descriptions, R.array.Audio207688_track_types).build());
        manager = Robolectric.buildService(Audio207688_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(PM + "action.SAVE").putExtra(X + "FILENAME", "Audio207688_playlist.json"));
        Audio207688_PlaylistManager.setCurrentPlaylist(null);

        Audio207688 page = Robolectric.buildActivity(Audio207688.class).setup().get();
        Intent load = shadowApp.getNextStartedService();
        assertEquals(PM + "action.LOAD", load.getAction());
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        shadowApp.clearStartedServices();
        RecyclerView list = page.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return page;
    }

    private static void idleAfter(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsPlaysAndRunsItsMenus() {
        Audio207688 page = startPage();
        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        assertEquals("Example FM", ((TextView) page.recyclerView.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.title)).getText().toString());

        page.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        service.onStartCommand(shadowApp.getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Context menu: share a track, then its track info read from the asset's tags.
        page.onContextItemSelected(new RoboMenuItem(1) { public int getGroupId() { return 4; } });
        assertEquals(app.getString(R.string.listening_to, "Morning Run http://example.com/audio/morning-run.mp3"),
                shadowApp.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        page.onContextItemSelected(new RoboMenuItem(0) { public int getGroupId() { return 6; } });
        for (int i = 0; i < 100 && !page.showingTrackInfo; i++) {
            idleAfter(20);
        }
        assertTrue(page.showingTrackInfo);
        assertEquals("Sample", page.trackInfoTitle);
        assertNull(page.trackInfoItem);

        // Options menu: repeat reaches the service, refresh asks the manager to expand.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(PM + "action.EXPAND", shadowApp.getNextStartedService().getAction());
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgainAndAMissingItemToasts() throws Exception {
        final int[] hits = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            AudioItem item = new Playlist.PlaylistExpander("t", "T").expand(new String[]{stream}, new String[]{"Live"},
                    new String[]{""}, new String[]{"stream"}).build().getItem(0);
            bindServices();
            Audio207688 page = Robolectric.buildActivity(Audio207688.class).setup().get();
            page.trackInfoItem = item;
            page.showDialog(3);
            for (int i = 0; i < 100 && !page.showingTrackInfo; i++) {
                idleAfter(20);
            }
            assertEquals(stream, page.lastBad7Html);
            assertEquals("Live", page.trackInfoTitle);

            page.showingTrackInfo = false;
            page.trackInfoItem = item;
            page.showDialog(3);
            idleAfter(0);
            assertTrue(page.showingTrackInfo);
            assertEquals(1, hits[0]);

            page.trackInfoItem = null;
            page.showDialog(3);
            idleAfter(0);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
