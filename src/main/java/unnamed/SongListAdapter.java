/*
 * List adapter for Song rows that hands all per-row work to a SongRowBinder. The constructor
 * builds an anonymous binder whose callbacks forward to this adapter's abstract methods, so
 * subclasses answer the binder's questions, such as playing state, edit and delete permissions and
 * selection. bindItem passes each holder and song to that binder, and createViewHolder wraps row
 * views in PlayerItemHolder.
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import dall.studio.Dall.Player.model.Song;

import java.util.List;

public abstract class SongListAdapter extends BaseListAdapter<Song, PlayerItemHolder> {
    public final SongRowBinder menuHandler;

    public SongListAdapter(Context context, List<Song> list, SelectionActionMode selectionActionMode) {
        super(LayoutIds.song, list);
        // The anonymous binder keeps a reference to this adapter, and each override simply calls
        // the matching adapter method.
        this.menuHandler = new SongRowBinder(context, selectionActionMode) {
            @Override
            public void onSongRemoved(Song song) {
                SongListAdapter.this.onSongRemoved(song);
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                SongListAdapter.this.onPrepareMenu(menu);
            }

            @Override
            public boolean isPlaying() {
                return SongListAdapter.this.isPlaying();
            }

            @Override
            public boolean canEditTag() {
                return SongListAdapter.this.canEditTag();
            }

            @Override
            public boolean canDelete() {
                return SongListAdapter.this.canDelete();
            }

            @Override
            public boolean isSongSelected(Song song) {
                return SongListAdapter.this.isSongSelected(song);
            }

            @Override
            public void onMenuItemSelected(MenuItem menuItem, Song song) {
                // The binder's onMenuItemSelected maps onto the adapter's onMenuItemClicked, so
                // subclasses override the latter.
                SongListAdapter.this.onMenuItemClicked(menuItem, song);
            }

            @Override
            public List<Song> getSongList() {
                // Gives the binder the adapter's current item list rather than the list passed to
                // the constructor.
                return SongListAdapter.this.getItems();
            }
        };
    }

    @Override
    public void bindItem(PlayerItemHolder playerItemHolder, Song song) {
        // All row binding goes through the binder built in the constructor.
        this.menuHandler.bindSong(playerItemHolder, song);
    }

    @Override
    public PlayerItemHolder createViewHolder(View view) {
        return new PlayerItemHolder(view);
    }

    public abstract boolean canDelete();

    public abstract boolean canEditTag();

    public abstract boolean isPlaying();

    public abstract void onMenuItemClicked(MenuItem menuItem, Song song);

    public abstract void onPrepareMenu(Menu menu);

    public abstract void onSongRemoved(Song song);

    public abstract boolean isSongSelected(Song song);
}
