/*
 * Binds a Playlist to RecyclerView rows. The item count and each row's texts come from the
 * playlist, and a row is activated when its position equals the playlist's current index. A row's
 * tap or context-menu request is passed on, by adapter position, to the two listeners given at
 * construction. setPlaylist swaps the data and rebinds every row. While no playlist is set, the
 * list has no rows.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's list: each shows its track's title and description, and the
 * playlist's current track is marked (the row is activated). A tap selects the track; a long
 * press opens the row's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface OnTrackSelectedListener
	{
		void onTrackSelected(int position);
	}
	
	public interface OnTrackContextListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}
	
	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayoutRes;
	/**
	 * Null gives a count of 0. onBindViewHolder reads getCurrentIndex without a null check, and it
	 * only runs while rows exist.
	 */
	private Playlist playlist;
	
	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
		OnTrackContextListener contextListener, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, because the new playlist may differ in both its items and its
		// current index.
		notifyDataSetChanged();
	}
	
	/** The AudioItem at position, or null. */
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}
	
	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// A null item clears both texts and hides the description.
		AudioItem item = (AudioItem) getItem(position);
		RowHolder row = (RowHolder) holder;
		row.title.setText(item != null ? item.title : null);
		row.description.setText(item != null ? item.description : null);
		// GONE rather than INVISIBLE, so an empty or missing description takes no room in the row.
		row.description.setVisibility(item != null && item.description != null
			&& item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Set on every bind, to true or false, because a recycled row keeps the activation of the
		// track it showed before.
		row.itemView.setActivated(position == playlist.getCurrentIndex());
	}
	
	private class RowHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		
		RowHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}
		
		@Override
		public void onClick(View view)
		{
			// getAdapterPosition is the row's place in the data now, which can differ from the
			// position it was bound at once the data has changed.
			selectedListener.onTrackSelected(getAdapterPosition());
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
		{
			contextListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
