/*
 * Binds a Playlist to a RecyclerView. The row count and each row's texts come from the playlist,
 * and the row at the playlist's current index is styled from the playlist's player state. The
 * playlist can be swapped or refreshed through setPlaylist, which rebinds every row. Each
 * RowHolder wires its row's tap and long press to the two listeners given at construction, passing
 * the row's position as it stands when the event happens.
 */
package com.garberex.yegorcreedsongs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track in the screen's row layout: the title and the
 * description. The current track's row is activated, its title bold and marked with the player
 * state (play or pause icon). Adapter positions are playlist indices.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told about a tap on a row. */
    public interface ItemClickListener {
        /** position may be RecyclerView.NO_POSITION (-1) for a row being removed. */
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Made once from the constructor's context and used for every row the RecyclerView asks for.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout inflated for each row; it must hold views with the ids row_title and
     * row_description, which RowHolder looks up.
     */
    private final int rowLayoutId;
    /**
     * May be null; then getItemCount is 0, so onBindViewHolder, which reads it directly, is never
     * asked for a row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist (or the same one after a change). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since any row's text, current mark or state icon may differ after the
        // change.
        notifyDataSetChanged();
    }

    /** The track at a position, or null outside the playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout parameters are resolved, but the row is not
        // attached, since RecyclerView adds it itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Every field is set even when empty, because a recycled holder still shows the last track
        // it was bound to.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is hidden so the title alone fills the row.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // Activation, typeface and icon are set both ways for the same reason: a holder that was
        // the current row may now show another track.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 means no icon. The current row gets the pause icon while paused, the play icon while
        // playing or preparing, and none in any other state; other rows never get one.
        int stateIcon = 0;
        if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            stateIcon = R.drawable.ic_pause;
        } else if (current && (playlist.playerState == AudioService.PlayerState.Playing
                || playlist.playerState == AudioService.PlayerState.Preparing)) {
            stateIcon = R.drawable.ic_play;
        }
        Drawable icon = null;
        // The drawable is mutated before tinting, so the color filter changes only this copy and
        // not the shared state of the same icon elsewhere.
        if (stateIcon != 0) {
            // The player's white icon, drawn at the title's line height in the title's color.
            icon = ContextCompat.getDrawable(holder.itemView.getContext(), stateIcon).mutate();
            icon.setColorFilter(holder.title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
            // setCompoundDrawables draws with the bounds the drawable already has, so they are set
            // here: a square the size of the line height, e.g. 48 by 48 for a 48 px line.
            icon.setBounds(0, 0, holder.title.getLineHeight(), holder.title.getLineHeight());
        }
        // Passing null on rows that are not current removes an icon left by an earlier bind.
        holder.title.setCompoundDrawables(icon, null, null, null);
    }

    /** A row: a tap reports its position, a long press opens its context menu. */
    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Looked up once per holder and reused on every bind.
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, so the position stays right if rows
                    // moved after this holder was bound.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Same position rule as the tap; the listener fills the menu for that track.
                    contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
