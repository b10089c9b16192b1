/*
 * Shows a playlist in a RecyclerView and derives each row's state label and long-press menu from
 * the playlist's current index and player state, together with the audio cache's record of the
 * track. Binding and menu building both go through getCacheItem, so a row's label and its menu
 * agree on whether a track is downloaded, queued or downloading. RowHolder passes taps to the
 * click listener and long presses first to the menu listener, then to addRowActions. A new
 * playlist must come in through setPlaylist, which redraws every row.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio player screen: a row per playlist item with its title, description
 * and a state marker. The current track's row is activated and names the player's state while it
 * plays, is paused or loads; otherwise a row names its download, if any. A tap selects the row's track. A long press opens the row's
 * context menu, which the screen fills first; the row actions that apply to the track follow.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the position that getAdapterPosition reports when the row is tapped, so it indexes
     * the playlist as it is currently bound.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Called before the row actions are added, with the same position, so the screen's own items
     * come first in the menu.
     */
    public interface ItemContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /* Group ids of the row actions; the screens' onContextItemSelected switch on them and take
       the item id as the row's position. */
    private static final int DOWNLOAD_MENU = 11;
    private static final int DOWNLOAD_LATER_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int STREAM_MENU = 14;
    private static final int PLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_POSITION_MENU = 18;
    private static final int DELETE_MENU = 19;

    /**
     * The audio cache whose downloads AudioService plays.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced only through setPlaylist; while it is null, getItemCount is 0 and addRowActions
     * adds nothing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null for a bad position or without a playlist.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so that the layout's params resolve against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // the playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // The player state takes priority over the download state. For example, a current track
        // that is playing shows "playing" even when it is downloaded. A current track whose state
        // has no label (0) falls through to its download label, as every other row does.
        int stateText = current ? getPlayerStateText(playlist.playerState) : 0;
        if (stateText == 0) {
            stateText = getDownloadStateText(item);
        }
        if (stateText != 0) {
            holder.state.setText(stateText);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so a label left from an earlier bind must be hidden
            // explicitly; GONE also collapses the space it took.
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Only Preparing, Playing and Paused have a label; any other state yields 0, which means no
     * text.
     */
    private static int getPlayerStateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return R.string.audio_row_preparing;
            case Playing:
                return R.string.audio_row_playing;
            case Paused:
                return R.string.audio_row_paused;
            default:
                return 0;
        }
    }

    /**
     * downloaded is checked before state, so a finished download reads as downloaded whatever its
     * state field holds; a record that is neither downloaded, downloading nor queued gives 0.
     */
    private static int getDownloadStateText(AudioItem item) {
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem == null) {
            return 0;
        } else if (cacheItem.downloaded) {
            return R.string.audio_row_downloaded;
        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.audio_row_downloading;
        } else if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            return R.string.audio_row_queued;
        }
        return 0;
    }

    /**
     * The cache's record of a track that can be downloaded (a remote file, not a live stream), or
     * null for other tracks or while no cache is loaded.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // Fetched on every call, so each bind and each menu sees the cache map as
        // AudioCacheService holds it at that moment; records are keyed by the track's url.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap == null || !item.isRemote() || item.source.isLiveStream()) {
            return null;
        }
        return cacheMap.getItem(item.url);
    }

    /**
     * Download actions for a remote file as its download stands; play or stream unless the track
     * plays; pause and stop for the current track; reset for a track with a position; delete for
     * a download.
     */
    private void addRowActions(ContextMenu menu, int position) {
        // A position without an item, or no playlist at all, adds no row actions.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        // Only the current track has a live player state; every other row counts as Stopped, so it
        // is never offered pause or stop.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ?
                playlist.playerState : AudioService.PlaybackState.Stopped;
        boolean downloadable = item.isRemote() && !item.source.isLiveStream();
        CacheItem cacheItem = getCacheItem(item);
        boolean downloaded = cacheItem != null && cacheItem.downloaded;
        // Because downloading excludes finished downloads, a downloadable track falls into exactly
        // one case: nothing started (download and download later), queued or downloading (cancel),
        // or downloaded (delete).
        boolean downloading = cacheItem != null && !downloaded
                && (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING);

        if (downloadable && !downloaded && !downloading) {
            menu.add(DOWNLOAD_MENU, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(DOWNLOAD_LATER_MENU, position, Menu.NONE, R.string.audio_context_menu_download_later);
        }
        if (downloading) {
            menu.add(CANCEL_DOWNLOAD_MENU, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Playing gets pause, and Preparing gets neither pause nor play. Any other state gets play
        // when the audio is on the device (an asset or a download) and stream otherwise. For
        // example, a stopped remote file that is not downloaded offers stream.
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(PAUSE_MENU, position, Menu.NONE, R.string.audio_context_menu_pause);
        } else if (state != AudioService.PlaybackState.Preparing) {
            if (item.isLocalAsset() || downloaded) {
                menu.add(PLAY_MENU, position, Menu.NONE, R.string.audio_context_menu_play);
            } else {
                menu.add(STREAM_MENU, position, Menu.NONE, R.string.audio_context_menu_stream);
            }
        }
        // Every state except Stopped offers stop, so a preparing or paused current track can be
        // stopped.
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(STOP_MENU, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // A live stream has no position to reset. Other tracks qualify while playing or paused, or
        // when their cache record holds progress above zero.
        if (!item.source.isLiveStream() && (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused
                || (cacheItem != null && cacheItem.progress > 0))) {
            menu.add(RESET_POSITION_MENU, position, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
        if (downloaded) {
            menu.add(DELETE_MENU, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * An inner class, so its handlers reach the adapter's listeners and addRowActions; the row's
     * views are looked up once here and reused on every bind.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than stored at bind time, so it stays right
            // after items move.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Both the screen's items and the row actions get this position; the row actions use
            // it as their item id.
            menuListener.onCreateTrackMenu(menu, position);
            addRowActions(menu, position);
        }
    }
}
