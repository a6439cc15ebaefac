/*
 * Robolectric test for the Audio207682 page, set up like its sibling page tests. A local server
 * serves a PLS list and one stream status page, LocalManager points entry 3 of the track-files
 * array at that list, and AsyncTasks wait on a paused executor. setUp only builds the page;
 * loadList then hands the page's two manager intents to a single manager, so the list is built
 * when the test asks. The test plays a row, reads file tags and stream status through the context
 * menu, and checks the fallbacks for a missing status page, an asset that cannot be opened, and no
 * item at all.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static com.mivorio.dev628627.app683908.PageTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio207682Test {
    /** 207682's manager, reading its arrays with the expandable entry moved to the local server. */
    public static class LocalManager extends Audio207682_PlaylistManager {
        /**
         * Static so the manager that Robolectric builds reads the address setUp stores.
         */
        static String listAddress;

        @Override
        public Resources getResources() {
            return withEntry(super.getResources(), R.array.Audio207682_track_files, 3, listAddress);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final PausedExecutorService executor = new PausedExecutorService();
    private HttpServer server;
    private String host;
    private int missingPageRequests;
    private AudioService service;
    private Audio207682 page;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The PLS entry embeds host, which is assigned after this handler is registered; no
            // request arrives before then, so the value is always set.
            String body = path.equals("/sessions.pls") ? "[playlist]\nFile1=" + host + "/c.mp3\nTitle1=Session C\n"
                    : path.equals("/live/7.html") ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>" : null;
            // Every 404 counts, so after two opens of /gone the assert shows its status page was
            // requested once.
            missingPageRequests += body == null ? 1 : 0;
            respond(exchange, body != null ? 200 : 404, body != null ? body.getBytes("UTF-8") : new byte[0]);
        });
        host = address(server);
        LocalManager.listAddress = host + "/sessions.pls";
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Binds the service for any intent, so the play command the row click starts reaches this
        // service whatever its action.
        service = bindAudioServiceForAnyIntent();
        bindCacheService();
        page = Robolectric.buildActivity(Audio207682.class).setup().get();
        idle(executor);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** No saved playlist yet: the manager reports it, and the page asks it to expand the arrays. */
    private RecyclerView loadList() {
        LocalManager manager = Robolectric.buildService(LocalManager.class).create().get();
        // The first intent is LOAD; with no saved playlist its reply makes the page start EXPAND,
        // which the same manager handles next.
        manager.onHandleIntent(nextStarted(Audio207682_PlaylistManager.class));
        idle(executor);
        manager.onHandleIntent(nextStarted(Audio207682_PlaylistManager.class));
        idle(executor);
        // Laying out the list creates view holders, so rows can be read and clicked.
        return layOut(page.recyclerView);
    }

    /** Opens the track info of row position through the context menu. */
    private String trackInfo(int position, int viewId) {
        // Group 6 and the row position select the track-info action for that row.
        page.onContextItemSelected(menuItem(6, position));
        idle(executor);
        return dialogText(viewId);
    }

    @Test
    public void listsItsTracksPlaysOneAndShowsTrackInfoThroughItsHelpers() {
        RecyclerView rv = loadList();
        // Four rows: three from the arrays, then the PLS list's single track, Session C, in place
        // of entry 3.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("Session C", text(rv.findViewHolderForAdapterPosition(3).itemView, R.id.title));

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        runNextCommand(service);
        idle(executor);
        assertTrue(service.isPlaying());
        assertEquals("Sample", service.getCurrentItem().title);

        // Tags of a file, then a stream's status page: each dialog shows its own track.
        PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
        ShadowMediaMetadataRetriever.addMetadata(host + "/c.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        assertEquals("Band", trackInfo(3, R.id.artist_text));
        ((AudioItem) adapter.getItem(2)).uri = host + "/live";
        assertTrue(trackInfo(2, R.id.title_text).endsWith("Band - Song"));

        // A stream without a status page is asked once; the next time its dialog opens at once.
        ((AudioItem) adapter.getItem(2)).uri = host + "/gone";
        // The first open gets a 404 and shows the item's own title; the second opens from
        // lastBadHtml with no request.
        assertEquals("Example Stream", trackInfo(2, R.id.title_text));
        assertEquals("Example Stream", trackInfo(2, R.id.title_text));
        assertEquals(1, missingPageRequests);

        // An asset that cannot be opened still shows the item; no item at all gives a toast.
        ((AudioItem) adapter.getItem(0)).uri = "missing.mp3";
        // The failed open still shows the description that the arrays gave row 0.
        assertEquals("A short sample from the app.", trackInfo(0, R.id.description_text));
        // Dialog 3 with no pending item; the page answers with a toast instead of a dialog.
        page.showDialog(3);
        idle(executor);
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
