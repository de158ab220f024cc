/*
 * Shows a Playlist in a RecyclerView, one row per track, built from a layout that must contain
 * title and description TextViews. Each holder reports taps and context-menu requests to the
 * listeners, using the adapter position as the track index. The adapter never changes the
 * playlist; setPlaylist swaps it and rebinds every row.
 */
package com.elmemex.lagupapualengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, with the current track in bold. A tap plays
 * the track and a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface TrackClickListener {
		void onTrackClicked(int trackIndex);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int trackIndex);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new playlist may differ in any of them.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, so onBindViewHolder is never reached without one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The current row is marked only while playback is not Stopped. The activated state lets
		// the row's background show this too.
		boolean current = playlist.isCurrentIndex(position) && playlist.state != AudioService.State.Stopped;
		// Both branches set the typeface, so a recycled row that was bold returns to normal.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			// rowLayout must contain views with R.id.title and R.id.description.
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// clickListener must be non-null. The position can be RecyclerView.NO_POSITION during
			// a layout change and is passed on as is.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// menuListener must be non-null, and it gets the adapter position in the same way.
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
