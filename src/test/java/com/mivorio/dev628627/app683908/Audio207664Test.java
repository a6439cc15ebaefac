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
    private String host;
    private int requests;
    private AudioService service;
    private AudioCacheService cache;

    /** Serves body with status 200, or an empty 404 when body is null; each request is counted. */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            requests++;
            byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/episodes.pls", "[playlist]\nFile1=ep1.mp3\nTitle1=Episode 1\nLength1=60\n");
        serve("/live/7.html", "<html><body>12,1,30,100,9,128,Song A</body></html>");
        serve("/quiet/7.html", null);
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        LocalManager.listAddress = host + "/episodes.pls";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        server.stop(0);
        background.shutdown();
    }

    /** The next started service intent for the given class; the others are skipped. */
    private Intent next(Class<?> service) {
        Intent i = shadowApp.getNextStartedService();
        while (!i.getComponent().getClassName().equals(service.getName())) {
            i = shadowApp.getNextStartedService();
        }
        return i;
    }

    private View row(Audio207664 page, int position) {
        RecyclerView rv = page.recyclerView;
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem contextItem(View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        int i = 0;
        while (menu.getItem(i).getGroupId() != group) {
            i++;
        }
        return menu.getItem(i);
    }

    private Audio207664 startPage() {
        service = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cacheName), cacheName, cache.onBind(null));
        Audio207664 page = Robolectric.buildActivity(Audio207664.class).setup().get();
        settle();
        return page;
    }

    /** Lets the page's AsyncTasks and what they post run. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void askTrackInfo(Audio207664 page, AudioItem item) {
        page.pendingTrackInfoItem = item;
        page.showDialog(3);
        settle();
    }

    private String text(Audio207664 page, int position, int viewId) {
        return ((TextView) row(page, position).findViewById(viewId)).getText().toString();
    }

    @Test
    public void pageListsItsTracksPlaysOneAndItsMenusWork() throws Exception {
        Audio207664 page = startPage();

        // no saved list yet: LOAD fails, the page asks for EXPAND, and the expanded list is shown
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        manager.onHandleIntent(next(Audio207664_PlaylistManager.class));
        settle();
        manager.onHandleIntent(next(Audio207664_PlaylistManager.class));
        settle();
        assertEquals(4, page.recyclerView.getAdapter().getItemCount());
        assertEquals("Sample", text(page, 0, R.id.title));
        assertEquals("Episode 1", text(page, 3, R.id.title));

        // a tap plays the asset through AudioService
        row(page, 0).performClick();
        service.onStartCommand(next(AudioService.class), 0, 1);
        settle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // track info: the asset's tags are read and the dialog shows title and description
        page.onContextItemSelected(contextItem(row(page, 0), 6));
        settle();
        assertTrue(page.showingTrackInfo);
        assertEquals("Sample", page.trackInfoTitle);
        assertEquals("A short sample from the app.", page.trackInfoDescription);

        // download: the bound cache queues the file, and its row shows that
        page.onContextItemSelected(contextItem(row(page, 1), 12));
        settle();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus("http://example.com/audio/morning-run.mp3"));
        assertEquals("Queued", text(page, 1, R.id.cache_state));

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
        settle();
        assertTrue(service.isStopped());
    }

    @Test
    public void streamInfoShowsTheStatusAndAStreamWithoutStatusPageIsNotAskedAgain() {
        Audio207664 page = startPage();
        askTrackInfo(page, new AudioItem(host + "/live", "Radio", "", AudioItem.TrackType.STREAM));
        assertTrue(page.showingTrackInfo);
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Song A", page.trackInfoTitle);
        assertTrue(page.trackInfoShoutcast.startsWith(page.getString(R.string.metadata_status_online)));

        AudioItem quiet = new AudioItem(host + "/quiet", "Quiet", "", AudioItem.TrackType.STREAM);
        askTrackInfo(page, quiet);
        askTrackInfo(page, quiet);
        assertEquals(2, requests);
        assertEquals("Quiet", page.trackInfoTitle);
        assertEquals("", page.trackInfoShoutcast);
    }
}
