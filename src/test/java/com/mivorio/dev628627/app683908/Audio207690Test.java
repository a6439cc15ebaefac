package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207690Test {
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.";

    /** 207690's manager with the expandable entry moved to the local server. */
    public static class LocalManager extends Audio207690_PlaylistManager {
        static String listAddress;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = base.getStringArray(id);
                    if (id == R.array.Audio207690_track_files) {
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
    private AudioService service;
    private Audio207690 page;
    private HttpServer server;

    @Before
    public void openPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcasts.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:95,Episode One\nep1.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        LocalManager.listAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/podcasts.m3u";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        page = Robolectric.buildActivity(Audio207690.class).setup().get();
        idle();
    }

    @After
    public void shutDown() {
        background.shutdownNow();
        server.stop(0);
    }

    private void idle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service intent the page started with this action. */
    private Intent started(String action) {
        for (Intent i = shadowApp.getNextStartedService(); i != null; i = shadowApp.getNextStartedService()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        fail("not started: " + action);
        return null;
    }

    @Test
    public void listsItsTracksPlaysOneAndRunsItsMenus() {
        // No saved list: LOAD reports it, and the page has its arrays expanded; the playlist entry
        // becomes its episode.
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        manager.onHandleIntent(started(PM + "action.LOAD"));
        idle();
        manager.onHandleIntent(started(PM + "action.EXPAND"));
        idle();
        RecyclerView list = page.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(4, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Morning Run", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Episode One", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // A tap plays the asset through AudioService.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        service.onStartCommand(started(service.getPlayAction()), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Context menu: share sends the track's text; track info reads the asset's tags and shows
        // the info dialog.
        Menu menu = new ContextMenuBuilder(page);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu((ContextMenuBuilder) menu);
        assertEquals(6, menu.getItem(0).getGroupId());
        page.onContextItemSelected(itemOfGroup(menu, 4));
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Sample"));
        page.onContextItemSelected(itemOfGroup(menu, 6));
        idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Sample", title.getText().toString());

        // Options menu: stop reaches the service.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        service.onStartCommand(started(service.getStopAction()), 0, 1);
        idle();
        assertTrue(service.isStopped());
    }

    private static MenuItem itemOfGroup(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        fail("no menu entry of group " + group);
        return null;
    }
}
