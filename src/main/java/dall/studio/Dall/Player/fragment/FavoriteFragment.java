package dall.studio.Dall.Player.fragment;

import android.app.Activity;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.MenuItemHelper;
import unnamed.ViewIds;
import unnamed.SelectionActionMode;
import unnamed.StringRes;
import unnamed.ActionModeHandle;
import unnamed.PlayerDatabaseHelper;
import unnamed.FavoritesDb;

/**
 * Song list backed by the favorites database through dbHelper, which is opened in n0 and closed in
 * s0.
 */
public class FavoriteFragment extends AbsSongFragment {

    public SQLiteOpenHelper dbHelper;

    @Override
    public void n0(@Nullable Bundle savedInstanceState) {
        super.n0(savedInstanceState);
        dbHelper = new PlayerDatabaseHelper(n());
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public int getEmptyTextRes() {
        return StringRes.no_songs_favorites;
    }

    @Override
    public List<Song> loadSongs() {
        // Without n() the result is an empty list, never null.
        if (n() != null) {
            return FavoritesDb.loadFavorites(n(), dbHelper);
        }
        return new ArrayList<>();
    }

    @Override
    public void addSongMenuItems(@NonNull final Menu menu) {
        MenuItemHelper.setContentDescription(menu.add(0, ViewIds.menu_remove_favorite, 0, StringRes.remove_from_favorites),
                S(StringRes.remove_from_favorites));
    }

    @Override
    public void onSongMenuItemClick(@NonNull final MenuItem item, @Nullable final Song song) {
        // Removes the song from the database first, then from the shown list. A null song is
        // ignored.
        if (item.getItemId() == ViewIds.menu_remove_favorite && song != null) {
            FavoritesDb.removeFavorite(dbHelper, song.id);
            removeSong(song);
        }
    }

    @Override
    public SelectionActionMode createSelectionMode() {
        return new FavoriteActionMode(n());
    }

    @Override
    public void s0() {
        // dbHelper is still null if n0 never ran.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.s0();
    }

    public class FavoriteActionMode extends AbsSongFragment.SongSelectionMode {

        public FavoriteActionMode(final Activity activity) {
            super(activity);
        }

        @Override
        public boolean onActionItemClicked(@NonNull final ActionModeHandle mode, @NonNull final MenuItem i) {
            if (i.getItemId() == ViewIds.selection_remove_favorite) {
                // Each selected song is removed from the database, the same list goes to
                // onSelectionChanged, and the mode ends. An empty selection just ends the mode.
                final List<Song> songs = getSongs();
                for (final Song s : songs) {
                    FavoritesDb.removeFavorite(dbHelper, s.id);
                }
                onSelectionChanged(songs);
                finishActionMode();
                return true;
            }
            return super.onActionItemClicked(mode, i);
        }

        @Override
        public void addPlaybackMenuItems(Menu menu) {
            // All four actions go to the overflow (SHOW_AS_ACTION_NEVER). The remove item's id is
            // the one onActionItemClicked handles.
            final MenuItem play = menu.add(0, ViewIds.selection_play, 0, StringRes.play);
            play.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemHelper.setContentDescription(play, S(StringRes.play));
            final MenuItem addPlaylist = menu.add(0, ViewIds.selection_add_playlist, 0, StringRes.add_to_playlist);
            addPlaylist.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemHelper.setContentDescription(addPlaylist, S(StringRes.add_to_playlist));
            final MenuItem addQueue = menu.add(0, ViewIds.selection_add_queue, 0, StringRes.add_to_queue);
            addQueue.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemHelper.setContentDescription(addQueue, S(StringRes.add_to_queue));
            final MenuItem removeFavorite = menu.add(0, ViewIds.selection_remove_favorite, 0, StringRes.remove_from_favorites);
            removeFavorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemHelper.setContentDescription(removeFavorite, S(StringRes.remove_from_favorites));
        }

    }
    
}
