package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the track list. Each row shows its track's title; the current track is marked
 * with a play or pause sign while the player is on it. A tap calls onItemClick, and a long press
 * opens the window's context menu, which onCreateItemContextMenu fills, so that the choice
 * reaches the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns the AudioItem at the position, or null without a playlist or for a bad position.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        // Preparing counts as playing: the track is on its way to play.
        AudioService.PlaybackState state = position == playlist.getCurrentIndex()
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_play);
            holder.stateView.setContentDescription(
                    holder.itemView.getContext().getString(R.string.track_list_playing));
            holder.stateView.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_pause);
            holder.stateView.setContentDescription(
                    holder.itemView.getContext().getString(R.string.track_list_paused));
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            holder.stateView.setImageDrawable(null);
            holder.stateView.setContentDescription(null);
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final ImageView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            stateView = (ImageView) itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press then shows the context menu through
            // the window, whose choice goes to the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
