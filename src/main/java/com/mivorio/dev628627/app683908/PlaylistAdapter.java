/*
 * Binds the rows of a RecyclerView to a Playlist and builds each row's long-press menu. The page
 * supplies the list and, once bound, the cache service through setters that redraw every row.
 * onBindViewHolder reads the current index and cache state at each bind, so rows change only after
 * a notify. Taps and menu creation arrive through the ViewHolder, which passes getAdapterPosition
 * on to the listeners and to addTrackActions.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, and marks the current
 * track. A tap goes to the AudioItemClickListener; a long press opens the row's context menu:
 * first the listener's entries, then the download and playback actions. Every entry carries the
 * action as its group id and the row's position as its item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface AudioItemClickListener {
        void onAudioItemClick(int position);
    }

    public interface AudioContextMenuListener {
        void onCreateAudioItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final AudioItemClickListener clickListener;
    private final AudioContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;
    /**
     * Null until setCache is called; while it is null, rows show no cache state and the menu
     * offers every download action.
     */
    private CacheServiceHandle cache;

    public PlaylistAdapter(Context context, AudioItemClickListener clickListener,
                           AudioContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since any track or the current index may have changed.
        notifyDataSetChanged();
    }

    /** The page hands on its bound cache service, so rows show each track's cache state. */
    public void setCache(CacheServiceHandle cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is no list or no such track. */
    public Object getItem(int position) {
        // The declared type is Object, so callers cast the result to AudioItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A missing list shows as an empty view rather than failing.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
        // INVISIBLE, unlike GONE, keeps the marker's space, so rows do not shift when the current
        // track changes.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // contains is checked before getItem, so a track with no cache entry shows an empty state.
        CacheItem cached = (cache != null && item != null && cache.contains(item.uri)) ? cache.getItem(item.uri) : null;
        // The state array is indexed by CacheState ordinal, so R.array.audio_cache_states must
        // list states in their declaration order; a complete file shows the downloaded text
        // whatever its state.
        holder.cacheState.setText((cached == null) ? ""
                : cached.isComplete ? context.getString(R.string.audio_cache_state_downloaded)
                : context.getResources().getStringArray(R.array.audio_cache_states)[cached.state.ordinal()]);
    }

    /**
     * A downloadable file offers download until it is cached, cancel while it is queued or
     * downloading and delete once cached; without the cache service every one is offered and the
     * service ignores those that do not apply. Pause, stop and restart are offered on the current
     * track.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null) {
            return;
        }
        // Live streams never get download actions, only the play entry.
        boolean downloadable = item.isDownloadable() && !item.trackType.isLiveStream();
        CacheItem cached = (cache != null) ? cache.getItem(item.uri) : null;
        // complete and busy are both true when there is no cache entry, so an unknown file gets
        // cancel and delete as well as the download entries.
        boolean complete = cached == null || cached.isComplete;
        boolean busy = cached == null || cached.state == CacheItem.CacheState.QUEUED
                || cached.state == CacheItem.CacheState.DOWNLOADING;
        if (downloadable) {
            // Example: a cached but incomplete file that is neither QUEUED nor DOWNLOADING gets
            // both download entries, while a QUEUED one gets only cancel.
            if (cached == null || !cached.isComplete && !busy) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (busy) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
        } else {
            // The group ids 11 to 19 are how the menu handler tells the actions apart; 14 plays a
            // track that cannot be downloaded.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Pause, stop and restart are only added for the row that is the list's current track.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (downloadable && complete) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;
        final TextView cacheState;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            nowPlaying = row.findViewById(R.id.now_playing);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 while the row is being removed or rebound, and the listener
            // receives that value unchanged.
            clickListener.onAudioItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Listener entries are added first, so they appear above the track actions; at
            // position -1, getItem returns null and addTrackActions adds nothing.
            contextMenuListener.onCreateAudioItemContextMenu(menu, position);
            addTrackActions(menu, position);
        }
    }
}
