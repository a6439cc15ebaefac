/*
 * A single Robolectric walkthrough of the Audio207690 page. A local server serves an M3U list,
 * LocalManager puts that list's address in entry 3 of the track-files array, and AsyncTasks wait
 * on a paused executor. The test hands the page's LOAD and then EXPAND to one manager and checks
 * the rows. It plays a row through AudioService and builds row 0's real context menu to find its
 * track-info item. It then shares a track, opens track info for an asset and for a stream, and
 * stops playback from the options menu.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207690Test {
    private static final String PM = "com.mivorio.dev628627.app683908.Audio207690.PlaylistManager.";

    /** 207690's manager with the expandable entry moved to the local server. */
    public static class LocalManager extends Audio207690_PlaylistManager {
        /**
         * Static so the Robolectric-built manager sees the address the test sets.
         */
        static String listAddress;

        @Override
        public Resources getResources() {
            // Entry 3 of the track-files array becomes the local list, so EXPAND fetches
            // /podcasts.m3u.
            return withEntry(super.getResources(), R.array.Audio207690_track_files, 3, listAddress);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final PausedExecutorService background = new PausedExecutorService();

    @Test
    public void listsItsTracksPlaysOneAndRunsItsMenus() throws Exception {
        HttpServer server = startServer();
        // Only /podcasts.m3u is served; any other path, such as /live/7.html, gets HttpServer's
        // default 404.
        server.createContext("/podcasts.m3u", exchange -> respond(exchange, 200,
                "#EXTM3U\n#EXTINF:95,Episode One\nep1.mp3\n#EXTINF:-1,Local Radio\n/live\n".getBytes("UTF-8")));
        LocalManager.listAddress = address(server) + "/podcasts.m3u";
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        AudioService service = bindAudioServiceForAnyIntent();
        bindCacheService();
        Audio207690 page = Robolectric.buildActivity(Audio207690.class).setup().get();
        idle(background);

        // No saved list: LOAD reports it, and the page has its arrays expanded; the playlist entry
        // becomes its episode.
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        // LOAD must come first; its report of no saved list is what makes the page start EXPAND.
        manager.onHandleIntent(nextStarted(PM + "action.LOAD"));
        idle(background);
        manager.onHandleIntent(nextStarted(PM + "action.EXPAND"));
        idle(background);
        RecyclerView list = layOut(page.recyclerView);
        // Five rows: three from the arrays, then the list's episode at 3 and its stream at 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Morning Run", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.title));
        assertEquals("Episode One", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.title));

        // A tap plays the asset through AudioService.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getPlayAction names the intent the tap started; the test delivers it to the service.
        service.onStartCommand(nextStarted(service.getPlayAction()), 0, 1);
        idle(background);
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Context menu: share sends the track's text; track info reads the asset's tags and shows
        // the info dialog.
        Menu menu = new ContextMenuBuilder(page);
        list.findViewHolderForAdapterPosition(0).itemView.createContextMenu((ContextMenuBuilder) menu);
        assertEquals(6, menu.getItem(0).getGroupId());
        // Group 4 on row 0 shares the track, which starts an ACTION_SEND activity.
        page.onContextItemSelected(menuItem(4, 0));
        Intent sent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Sample"));
        page.onContextItemSelected(menu.getItem(0));
        idle(background);
        assertEquals("Sample", dialogText(R.id.title_text));
        // A stream without a 7.html (404) is remembered, so its info is not fetched again.
        page.onContextItemSelected(menuItem(6, 4));
        idle(background);
        // The stream's address is the list's address with its file name replaced by live, as /live
        // was resolved against it.
        assertEquals(LocalManager.listAddress.replace("podcasts.m3u", "live"), page.lastBadHtml);

        // Options menu: stop reaches the service.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        // Stop starts the service's stop action, which the test delivers by hand.
        service.onStartCommand(nextStarted(service.getStopAction()), 0, 1);
        idle(background);
        assertTrue(service.isStopped());
        server.stop(0);
    }
}
