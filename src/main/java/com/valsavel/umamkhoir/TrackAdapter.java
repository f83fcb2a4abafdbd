/*
 * Binds a Playlist to RecyclerView rows. Each row shows a track's title, or its url when the title
 * is empty, and the row at the playlist's current index is drawn bold and activated. Taps and
 * context-menu requests reach the listeners with the row's adapter position. The playlist is read
 * only while binding, so after the current index or the tracks change, the owner calls setPlaylist
 * or a notify method to redraw.
 */
package com.valsavel.umamkhoir;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold. A tap selects a track;
 * a long press opens a context menu filled by the long-click listener.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

	public interface OnTrackClickListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackLongClickListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackLongClickListener longClickListener;
	/**
	 * Not final: setPlaylist swaps it and redraws every row.
	 */
	private Playlist playlist;

	public TrackAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackLongClickListener longClickListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.playlist = playlist;
	}

	/**
	 * The track at position, or null without a playlist or when position is out of range.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getTrack(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ in any row and in its current track.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.audio_track_row, parent, false);
		final TrackViewHolder holder = new TrackViewHolder(view);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
					// removed or before layout, so the listener checks the index.
					clickListener.onTrackSelected(holder.getAdapterPosition());
				}
			}
		});
		// A long press shows the context menu; the activity handles the chosen item.
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				if (longClickListener != null) {
					// The same index rules as for a tap apply. The menu is filled at the moment of
					// the long press, so it reflects the list at that time.
					longClickListener.populateContextMenu(menu, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = "";
		if (item != null) {
			title = (item.title != null && item.title.length() > 0) ? item.title : item.url;
		}
		holder.titleView.setText(title);

		// Rows follow track order, so the bold row is the current track index even in SHUFFLE
		// mode.
		boolean current = playlist != null && position == playlist.getCurrentIndex();
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Puts the row in the activated state, which any state-list drawable on the row can show.
		holder.itemView.setActivated(current);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_row_title);
		}
	}
}
