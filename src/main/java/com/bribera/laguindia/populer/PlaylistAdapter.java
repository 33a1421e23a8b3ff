/*
 * Binds each track of a Playlist to a row inflated from the layout id its screen passes. The
 * current track is shown activated and bold, and an optional status line is filled from the
 * playlist's playback state and the audio cache. Taps and long presses are forwarded with the
 * holder's adapter position. Cache state is looked up from AudioCacheService every time a row is
 * bound or a menu is built, so the adapter keeps none of it. setPlaylist swaps the data and
 * rebinds every row.
 */
package com.bribera.laguindia.populer;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row layout per screen. A row shows its title, description, and
 * whether it is the current track and what the audio cache holds for it. A long press builds the
 * row's context menu: the screen's entries first, then the playback and cache entries (groups
 * 11-19, item id = row position) that every screen's onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** The cache file every screen makes current in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Rebinds every row, since no finer change is known for a replaced playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row, or null if there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the layout's params apply and
        // RecyclerView adds the view itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Needs a playlist. Rows are only bound while getItemCount is above zero, and it is zero
        // for a null playlist.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        setText(holder.description, item != null ? item.description : null);
        setText(holder.status, item != null ? describeState(position, item) : null);
    }

    /**
     * Description and status views are optional in a row layout, so a missing one is skipped. Null
     * or empty text hides the view with GONE so it takes no space.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /** Current row's playback state, then the cache state, e.g. "Playing · Saved on this device". */
    private String describeState(int position, AudioItem item) {
        StringBuilder text = new StringBuilder();
        // Playback words only go on the current row, and Stopped or any other state adds nothing.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playbackState) {
            case Preparing:
                text.append(context.getString(R.string.row_state_preparing));
                break;
            case Playing:
                text.append(context.getString(R.string.row_state_playing));
                break;
            case Paused:
                text.append(context.getString(R.string.row_state_paused));
                break;
            default:
                break;
            }
        }
        CacheItem cacheItem = getCacheItem(item);
        int cacheText = 0;
        // Queued and downloading are checked before saved, so a saved track shows its download
        // state. For example, a paused current row that is queued reads as the paused text, the
        // separator, then the queued text. A non-current row with nothing cached gives an empty
        // string, which hides the status view.
        if (cacheItem.state == CacheItem.CacheState.QUEUED)
            cacheText = R.string.row_state_queued;
        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            cacheText = R.string.row_state_downloading;
        else if (cacheItem.saved)
            cacheText = R.string.row_state_saved;
        if (cacheText != 0) {
            if (text.length() > 0)
                text.append(" \u00b7 ");
            text.append(context.getString(cacheText));
        }
        return text.toString();
    }

    private static CacheItem getCacheItem(AudioItem item) {
        // The map is looked up on each call; without one, CacheItem.empty() is returned so callers
        // never get null.
        AudioCacheMap cacheMap = AudioCacheService.lookupCache(CACHE_FILE);
        return cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
    }

    /** Adds the row's playback (14-18) and cache (11-13, 19) entries. */
    void addRowMenuItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // No track at this position means no entries, for example with no playlist or a -1
        // position from a removed row.
        if (item == null)
            return;
        // Rows other than the current one count as Stopped, so they get Play and never Pause,
        // Resume or Stop.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        CacheItem cacheItem = getCacheItem(item);

        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            // Order 0 keeps entries in the order they are added, and a Preparing track is offered
            // Pause like a playing one.
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart needs a non-live track that is playing, paused or has cache progress above zero.
        // A current track still Preparing with zero progress gets none.
        if (!item.type.isLive() && (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused || cacheItem.progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }

        // Download entries appear only for cacheable, non-live tracks: Cancel while queued or
        // downloading, otherwise both download entries until the file is saved.
        if (item.isCacheable() && !item.type.isLive()) {
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!cacheItem.saved) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Delete is offered for any saved copy, live or not, and can appear next to Cancel.
        if (cacheItem.saved) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            status = (TextView) itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 while the row is being removed; the listener gets that
            // value unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's listener runs first, so its entries sit above the shared ones.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addRowMenuItems(menu, position);
        }
    }
}
