/*
 * Shows a playlist's tracks as RecyclerView rows with a title and a description, and passes taps
 * and context-menu requests to two listeners by row index. Each holder stores the index it was
 * last bound to. The listeners are attached once when the holder is created and read that stored
 * index when they fire, so a recycled row reports the track it shows now. The playlist can be
 * swapped at any time, and a null playlist shows no rows.
 */
package com.bramemex.viavallenmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: a tap selects a track, a long press opens its menu, and the current
 * track's row is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Stays NO_POSITION until the holder is first bound; each bind overwrites it.
         */
        int position = RecyclerView.NO_POSITION;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Replaces every row at once. notifyDataSetChanged rebinds all visible rows, so the
     * current-track mark is redrawn as well. Passing null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int index) {
        return (playlist != null) ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        // Attached once per holder rather than on each bind, so the listener reads holder.position
        // when it fires instead of keeping a fixed index.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackSelected(holder.position);
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A recycled holder still carries the index of the row it showed before, until this line
        // runs.
        holder.position = position;
        // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
        // playlist is non-null here.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Colour 0 is fully transparent. It clears a highlight left over from the row this holder
        // showed before, so a recycled row does not keep the mark.
        holder.itemView.setBackgroundColor(playlist.isCurrentTrack(position)
                ? context.getColor(R.color.current_track) : 0);
    }
}
