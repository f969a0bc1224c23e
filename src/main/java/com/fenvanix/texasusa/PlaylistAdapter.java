/*
 * Binds one row per track of the current playlist. At bind time it reads the track's text, whether
 * it is the current track of a playing or paused player, and its entry in the shared audio cache.
 * Taps and long presses go to the listeners, with the row's adapter position as the track index.
 * setPlaylist swaps the playlist and redraws every row; any other change to the playlist or the
 * cache shows only when rows are bound again.
 */
package com.fenvanix.texasusa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, the playing or paused mark of the current track and
 * the track's state in the offline cache.
 * A tap plays the row and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0
				? View.VISIBLE : View.GONE);
		// The mark shows only on the current track while the player is not stopped; INVISIBLE
		// keeps the mark's space in the row.
		boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
		holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// Paused shows the pause icon; every other state shows the play icon.
		holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
				? R.drawable.ic_pause : R.drawable.ic_play);
		// If the shared cache is not available or lacks the track's address, the row uses an empty
		// item and shows no cache label.
		AudioCacheMap cache = AudioCacheService.getCache(CacheItem.SHARED_CACHE);
		CacheItem cached = cache != null && cache.contains(item.uri) ? cache.getItem(item.uri) : CacheItem.empty();
		// A complete download shows the offline label whatever its state. QUEUED and DOWNLOADING
		// both show the downloading label, and every other state shows nothing.
		holder.cache.setText(cached.downloaded ? holder.cache.getResources().getString(R.string.cache_state_offline)
				: cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED
						? holder.cache.getResources().getString(R.string.cache_state_downloading) : "");
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;
		final TextView cache;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			cache = (TextView) row.findViewById(R.id.row_cache);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while the list is updating, and the
			// listener receives it as it is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// The listener fills the menu for this row's current position.
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
