/*
 * Binds a Playlist to RecyclerView rows, showing each track's title and description with the
 * playlist's current track in bold. The click and context-menu listeners are attached once per
 * holder and read the holder's adapter position when the event fires, so a recycled row reports
 * its present index. While the playlist is null the list shows no rows.
 */
package com.sydetro.avicii;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per track of a playlist in the screen's row layout (row_title, row_description),
 * the current track's title in bold. A tap and the row's context menu are reported to the
 * screen with the row's index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		/**
		 * index is negative for a row without a position.
		 */
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(final View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(final Context context, final ItemClickListener clickListener,
							final ContextMenuListener contextMenuListener,
							final Playlist playlist, final int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Without this call the view would keep the old list's rows and row count.
		notifyDataSetChanged();
	}

	/**
	 * The track at position, or null when there is none.
	 */
	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// getAdapterPosition is read at tap time, not captured at bind time. It is
				// RecyclerView.NO_POSITION (-1) while the row has no position, which is the
				// negative index the listener receives.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View view,
											final ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		// The playlist is not null-checked here because RecyclerView binds only positions below
		// getItemCount, which is 0 while the playlist is null.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Both typefaces are set on every bind, because a recycled holder may still be bold from
		// the row it showed before.
		holder.title.setTypeface(playlist.isCurrent(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}
}
