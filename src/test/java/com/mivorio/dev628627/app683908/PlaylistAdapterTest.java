/*
 * Puts a two-track Playlist into a PlaylistAdapter inside a real RecyclerView and checks the rows.
 * It checks each row's title, description and now-playing marker, that a tap reports the row's
 * position, and which context-menu groups each row offers. The page's own menu callback adds group
 * 6, and the adapter adds its groups after it depending on the track type and whether the row is
 * the current track.
 */
package com.mivorio.dev628627.app683908;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksAndPassTapsAndContextMenusToThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four arrays are parallel, one entry per track: file, title, description and track
        // type, here an asset and a web file.
        Playlist playlist = new Playlist.PlaylistExpander(activity).expand(
                new String[]{"a.mp3", "http://127.0.0.1:1/b.mp3"}, new String[]{"Song A", "Song B"},
                new String[]{"First", "Second"}, new String[]{"asset", "web"}).build();
        // Index 0 becomes the current track, which is the row that shows the now-playing marker
        // and the current-track menu groups.
        playlist.setCurrentIndex(0);
        final List<Integer> clicks = new ArrayList<>();
        // The adapter receives the tap callback, which records positions, and a callback that adds
        // the page's menu entry with the row position as its item id.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add,
                (menu, position) -> menu.add(6, position, 0, R.string.audio_context_menu_track_info),
                playlist, R.layout.audio_list_row_audio207659);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling lets the activity lay out the RecyclerView so that both view holders exist.
        shadowOf(getMainLooper()).idle();

        View current = recycler.findViewHolderForAdapterPosition(0).itemView;
        View web = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Song B", ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals("Second", ((TextView) web.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, current.findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.INVISIBLE, web.findViewById(R.id.now_playing).getVisibility());
        // A position past the two tracks gives null rather than an exception.
        assertNull(adapter.getItem(2));

        web.performClick();
        assertEquals(Arrays.asList(1), clicks);

        // The page's entry first, then the downloads for a web file; pause, stop and restart only
        // on the current track.
        assertEquals(Arrays.asList(6, 11, 12, 13, 15, 19), groupsOf(web, 1));
        assertEquals(Arrays.asList(6, 14, 16, 17, 18), groupsOf(current, 0));
    }

    /**
     * Builds the row's context menu as a long press would and returns its group ids in order,
     * checking that every entry carries the row position as its item id.
     */
    private static List<Integer> groupsOf(View row, int position) {
        Menu menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu((ContextMenuBuilder) menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
