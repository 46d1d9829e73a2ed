/*
 * Binds a Playlist's tracks to recycled rows inflated from a caller-chosen layout, showing title,
 * description and an optional download-cache state per row. Each bind reads the current index from
 * the playlist, so a change of current track shows only after the adapter is notified. Taps and
 * context-menu requests go from the row's ViewHolder to the two listeners, keyed by adapter
 * position. Swapping playlists through setPlaylist redraws all rows.
 */
package com.torvelio.azc;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the screen's row layout. The current track is
 * selected and its title bold. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports zero rows, so binding never runs without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because nothing tells which tracks differ between the old and new
        // playlist.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is no such track. */
    public AudioItem getItem(int position) {
        // Guards positions coming from clicks, which may be RecyclerView.NO_POSITION (-1) while
        // rows are relaid.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false keeps the row detached; RecyclerView attaches it itself and would fail on
        // an already parented view.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Bold title and selected state must both be set on every bind, since recycled rows keep
        // the previous track's look.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setSelected(current);
        // The result is a string resource id, so it goes straight to setText(int); 0 means no
        // label and hides the view entirely.
        int cacheState = cacheStateText(item);
        holder.cacheState.setVisibility(cacheState != 0 ? View.VISIBLE : View.GONE);
        if (cacheState != 0) {
            holder.cacheState.setText(cacheState);
        }
    }

    /** A downloadable track's state in the download cache: cached, downloading, queued, or 0 for none. */
    private static int cacheStateText(AudioItem item) {
        // Looked up by file name on every bind; with no map available, every track shows no cache
        // label.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        if (cache == null || !item.isDownloadable()) {
            return 0;
        }
        // A cached file wins over any download status the map still holds for the same URI.
        if (cache.isCached(item.uri)) {
            return R.string.cache_state_cached;
        }
        CacheItem.CacheState state = cache.getItemStatus(item.uri);
        // Any other status, such as a failed or unknown one, yields 0 and hides the label.
        return state == CacheItem.CacheState.DOWNLOADING ? R.string.cache_state_downloading
                : state == CacheItem.CacheState.QUEUED ? R.string.cache_state_queued : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView cacheState;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            cacheState = (TextView) itemView.findViewById(R.id.cache_state);
            // Each row owns its listeners, so the clicked position is read at event time rather
            // than fixed at creation.
            itemView.setOnClickListener(this);
            // This also makes the row long-clickable: a long press opens its context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is the adapter's live one, which can differ from the bound position
            // after inserts or removals.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
