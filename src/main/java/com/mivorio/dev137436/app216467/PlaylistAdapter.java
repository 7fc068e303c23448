/*
 * Binds a Playlist to a RecyclerView and reads it afresh at each bind. The row count follows the
 * playlist's size. A row is styled as current by asking the playlist for its current index, so
 * after moving that index the owner must have rows redrawn. Clicks and context-menu requests are
 * passed to the two callbacks by adapter position. setPlaylist swaps the list and redraws every
 * row.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title; the current track's row is highlighted.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface OnItemClick {
		void onItemClick(int position);
	}

	public interface OnContextMenu {
		void onItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClick onItemClick;
	private final OnContextMenu onContextMenu;
	/**
	 * May be null, which gives zero rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClick onItemClick, OnContextMenu onContextMenu, Playlist playlist) {
		this.context = context;
		this.onItemClick = onItemClick;
		this.onContextMenu = onContextMenu;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Positions come from getItemCount, so getItem finds an item while the list stays
		// unchanged between count and bind.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// Both branches set a style, so a recycled row that was bold is reset.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// 0 is fully transparent, which clears a highlight a recycled view may still carry.
		holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.current_row) : 0);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is NO_POSITION (-1) while the row is being removed or the data
			// has changed but not yet been laid out, and the callback gets that value as is.
			onItemClick.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The same -1 position can reach the context-menu callback.
			onContextMenu.onItemContextMenu(menu, getAdapterPosition());
		}
	}
}
