package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
    public void listsItsTracksPlaysOneAndRunsItsMenus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcasts.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:95,Episode One\nep1.mp3\n#EXTINF:-1,Local Radio\n/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        LocalManager.listAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/podcasts.m3u";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Audio207690 page = Robolectric.buildActivity(Audio207690.class).setup().get();
        idle();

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
        assertEquals(5, list.getAdapter().getItemCount());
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
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        page.onContextItemSelected(share);
        Intent sent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Sample"));
        page.onContextItemSelected(menu.getItem(0));
        idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Sample", title.getText().toString());
        // A stream without a 7.html (404) is remembered, so its info is not fetched again.
        RoboMenuItem streamInfo = new RoboMenuItem(4);
        streamInfo.setGroupId(6);
        page.onContextItemSelected(streamInfo);
        idle();
        assertEquals(LocalManager.listAddress.replace("podcasts.m3u", "live"), page.lastBadHtml);

        // Options menu: stop reaches the service.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        service.onStartCommand(started(service.getStopAction()), 0, 1);
        idle();
        assertTrue(service.isStopped());
        server.stop(0);
    }
}
