/*
 * Turns a Playlist into RecyclerView rows and reports taps and long presses back by adapter
 * position. The playlist can be null until setPlaylist hands one over. The row count is then zero,
 * so binding never reads a null list. Each ViewHolder registers itself as its row's click and
 * context-menu listener, and both callbacks forward to the listeners given at construction, either
 * of which may be null.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, showing its title; the current track is shown in bold. A tap
 * goes to the click listener, a long press opens a context menu filled by the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * Rebinds every row, which also moves the bold style when the current track has changed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		// A track with a null or empty title shows its url instead.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
		// Both styles are set because a recycled row keeps the style of the track it showed
		// before.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.playlist_item_title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, so it follows later inserts and moves. It can be
			// RecyclerView.NO_POSITION (-1) while an update is pending, so listeners have to check
			// it.
			if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
		}
	}
}
