/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the shared
 * playlist field, and each holder's click and context-menu listeners are set once, at creation,
 * and pass the holder's adapter position at the moment of the event to the two callbacks given to
 * the constructor. setPlaylist swaps the playlist and rebinds every row. A null playlist gives an
 * empty list, so onBindViewHolder is never reached without one.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row, title over description, the current track in bold. A tap
 * selects the track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextListener contextListener;
    /**
     * Package-private and may be null; replace it through setPlaylist so the rows are rebound.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in length, items and current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so a
                // recycled holder reports the row it shows now. While a full rebind is pending it
                // can be RecyclerView.NO_POSITION, and the listener receives that value unchanged.
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item clears both texts, so a recycled row never keeps the previous track's title
        // or description.
        AudioItem item = playlist.getItem(position);
        boolean current = (position == playlist.getCurrentIndex());
        holder.title.setText(item == null ? null : item.title);
        // Bold and activated are set on every bind, in both directions, because holders are
        // reused. A row that stops being current drops its bold, for example.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item == null ? null : item.description);
        holder.itemView.setActivated(current);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The ids must exist in R.layout.playlist_row, the layout inflated in
            // onCreateViewHolder.
            title = (TextView) itemView.findViewById(R.id.playlist_row_title);
            description = (TextView) itemView.findViewById(R.id.playlist_row_description);
        }
    }
}
