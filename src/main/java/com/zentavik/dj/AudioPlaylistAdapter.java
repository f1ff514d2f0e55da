/*
 * Binds a swappable Playlist to a RecyclerView. The adapter keeps no copy, so the count and each
 * row read the playlist every time, and setPlaylist rebinds every row. Each ViewHolder passes the
 * adapter position at the moment of a tap or long press to one of the two listeners given at
 * construction.
 */
package com.zentavik.dj;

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
 * One row per playlist track with its title and description; the current track is activated and
 * its title bold. A tap selects the track; a long press opens a context menu that the context menu
 * listener fills, and whose picks reach the activity's onContextItemSelected through its window.
 */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.ViewHolder>
{
	public interface OnTrackSelectedListener
	{
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener trackSelectedListener;
	private final OnTrackContextMenuListener trackContextMenuListener;
	/**
	 * May be null, in which case the list shows no rows.
	 */
	private Playlist playlist;

	public AudioPlaylistAdapter(
		Context context,
		OnTrackSelectedListener trackSelectedListener,
		OnTrackContextMenuListener trackContextMenuListener,
		Playlist playlist)
	{
		inflater = LayoutInflater.from(context);
		this.trackSelectedListener = trackSelectedListener;
		this.trackContextMenuListener = trackContextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is rebound because the adapter keeps nothing to compare the old playlist
		// against.
		notifyDataSetChanged();
	}

	/**
	 * Null without a playlist or when the position is out of range.
	 */
	public AudioItem getItem(int position)
	{
		return ((playlist != null) ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount()
	{
		return ((playlist != null) ? playlist.size() : 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return (new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false)));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// Only called for positions below getItemCount, so the playlist is non-null here.
		// isCurrentIndex decides both the activated state and the bold title.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so a row without a description takes no space for it.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
	}

	class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			// Both listeners are called without null checks, so each one must be given.
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's layout is
			// pending, and the listener receives that value unchanged.
			trackSelectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			trackContextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
