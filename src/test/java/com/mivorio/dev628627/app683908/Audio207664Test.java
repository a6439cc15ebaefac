package com.mivorio.dev628627.app683908;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio207664Test {
    /** 207664's manager, with the page's remote playlist entry moved to the local server. */
    public static class LocalManager extends Audio207664_PlaylistManager {
        static String listAddress;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = base.getStringArray(id);
                    if (id == R.array.Audio207664_track_files) {
                        values[3] = listAddress;
                    }
                    return values;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    private int statusRequests;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episodes.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=ep1.mp3\nTitle1=Episode 1\nLength1=60\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/live/7.html", exchange -> {
            statusRequests++;
            byte[] body = "<html><body>12,1,30,100,9,128,Song A</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/quiet/7.html", exchange -> {
            statusRequests++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        LocalManager.listAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/episodes.pls";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        server.stop(0);
        background.shutdown();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service intent for the given class; the others are skipped. */
    private Intent next(Class<?> service) {
        for (Intent i = shadowApp.getNextStartedService(); i != null; i = shadowApp.getNextStartedService()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }

    private View row(Audio207664 page, int position) {
        RecyclerView rv = page.recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem contextItem(View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry in group " + group);
    }

    private AudioService service;
    private AudioCacheService cache;

    private Audio207664 startPage() {
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio207664 page = Robolectric.buildActivity(Audio207664.class).setup().get();
        idle();
        return page;
    }

    private void askTrackInfo(Audio207664 page, AudioItem item) {
        page.pendingTrackInfoItem = item;
        page.showDialog(3);
        idle();
        background.runAll();
        idle();
    }

    @Test
    public void pageListsItsTracksPlaysOneAndItsMenusWork() throws Exception {
        Audio207664 page = startPage();

        // no saved list yet: LOAD fails, the page asks for EXPAND, and the expanded list is shown
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        manager.onHandleIntent(next(Audio207664_PlaylistManager.class));
        idle();
        manager.onHandleIntent(next(Audio207664_PlaylistManager.class));
        idle();
        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        assertEquals("Sample", ((TextView) row(page, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Episode 1", ((TextView) row(page, 3).findViewById(R.id.title)).getText().toString());

        // a tap plays the asset through AudioService
        row(page, 0).performClick();
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // track info: the asset's tags are read and the dialog shows title and description
        page.onContextItemSelected(contextItem(row(page, 0), 6));
        idle();
        background.runAll();
        idle();
        assertTrue(page.showingTrackInfo);
        assertEquals("Sample", page.trackInfoTitle);
        assertEquals("A short sample from the app.", page.trackInfoDescription);

        // download: the bound cache queues the file, and its row shows that
        page.onContextItemSelected(contextItem(row(page, 1), 12));
        idle();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://example.com/audio/morning-run.mp3"));
        assertEquals("Queued", ((TextView) row(page, 1).findViewById(R.id.cache_state)).getText().toString());

        // share names the track
        page.onContextItemSelected(contextItem(row(page, 1), 4));
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page.getString(R.string.listening_to, "Morning Run") + " http://example.com/audio/morning-run.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // options: repeat all reaches the service; stop stops it
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        service.onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void streamInfoShowsTheStatusAndAStreamWithoutStatusPageIsNotAskedAgain() {
        Audio207664 page = startPage();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        askTrackInfo(page, new AudioItem(host + "/live", "Radio", "", AudioItem.TrackType.STREAM));
        assertTrue(page.showingTrackInfo);
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Song A", page.trackInfoTitle);
        assertTrue(page.trackInfoShoutcast.startsWith(page.getString(R.string.metadata_status_online)));

        AudioItem quiet = new AudioItem(host + "/quiet", "Quiet", "", AudioItem.TrackType.STREAM);
        askTrackInfo(page, quiet);
        askTrackInfo(page, quiet);
        assertEquals(2, statusRequests);
        assertEquals("Quiet", page.trackInfoTitle);
        assertEquals("", page.trackInfoShoutcast);
    }
}
