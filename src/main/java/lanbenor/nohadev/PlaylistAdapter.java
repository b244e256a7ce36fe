/*
 * Binds a Playlist's tracks into RecyclerView rows, each inflated from playlist_row and held in a
 * ViewHolder that looks up its three text views once. getItemCount treats a null playlist as
 * empty, so onBindViewHolder is only reached when a playlist is set. setPlaylist swaps the
 * playlist and redraws every row. Taps and long presses on a row go through its holder to the two
 * listeners given at construction, each with the row's adapter position.
 */
package lanbenor.nohadev;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with title and description; the current track has
 * a bold title and its play state below. A tap reports the row's position to the click listener;
 * a long press opens a context menu filled by the context-menu listener, whose choice reaches the
 * activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The index is the tapped row's adapter position, which is also the track's index in the
     * playlist.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Called while the menu is being built, so the listener can add items for the long-pressed
     * track at that index.
     */
    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /** May be null: the list is then empty. */
    public Playlist playlist;
    /**
     * Created once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Assigning the field alone does not redraw anything; notifyDataSetChanged rebinds all rows,
     * since the new list may differ in size and order.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies the layout parameters.
        return new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description hides its view, so the row is only as tall as its title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Position 2 with current index 2 gives a bold title and a state line; every other row is
        // set back to NORMAL, which matters because holders are recycled.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 means no string resource; it stays 0 for rows that are not current and for any
        // playback state other than the three listed.
        int state = 0;
        if (current) {
            switch (playlist.playbackState) {
                case Preparing:
                    state = R.string.playlist_state_preparing;
                    break;
                case Playing:
                    state = R.string.playlist_state_playing;
                    break;
                case Paused:
                    state = R.string.playlist_state_paused;
                    break;
                default:
                    break;
            }
        }
        // setText(int) takes a resource id, so it is only called with a real one; with 0 the view
        // is hidden instead, and old text on a recycled holder stays out of sight.
        if (state != 0) {
            holder.state.setText(state);
        }
        holder.state.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.playlist_row_title);
            description = row.findViewById(R.id.playlist_row_description);
            state = row.findViewById(R.id.playlist_row_state);
            row.setOnClickListener(this);
            // Makes the row long-clickable; the menu it opens belongs to the activity's window.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens rather than stored at bind time, so it
            // stays right after rows move.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
