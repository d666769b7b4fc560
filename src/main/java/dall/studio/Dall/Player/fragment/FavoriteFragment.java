/*
 * Lists the user's favorite songs in the shared song-list screen, reading them through FavoritesDb
 * with a database helper that lives from onCreate to onDestroy. A favorite can be removed from one
 * song's menu or from a multi-selection. Either way it is deleted from the database by file path
 * first and then removed from the shown list.
 */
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

import androidx.core.view.MenuItemCompat;
import unnamed.ViewIds;
import unnamed.SelectionActionMode;
import unnamed.StringRes;
import androidx.appcompat.view.ActionMode;
import unnamed.PlayerDatabaseHelper;
import unnamed.FavoritesDb;

public class FavoriteFragment extends AbsSongFragment {

    /**
     * Opened in onCreate and closed in onDestroy; loading and removals use it, so they must happen
     * between the two.
     */
    public SQLiteOpenHelper dbHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new PlayerDatabaseHelper(getActivity());
    }

    /**
     * Returns false, so this list reports itself as not sortable.
     */
    public boolean isSortable() {
        return false;
    }

    @Override
    public int getEmptyTextRes() {
        return StringRes.no_songs_favorites;
    }

    @Override
    public List<Song> loadSongs() {
        // Without getActivity() the result is an empty list, never null.
        if (getActivity() != null) {
            return FavoritesDb.loadFavorites(getActivity(), dbHelper);
        }
        return new ArrayList<>();
    }

    @Override
    public void addMenuItems(@NonNull final Menu menu) {
        // Adds a single remove-from-favorites entry to each song's menu, with a content
        // description equal to its title.
        MenuItemCompat.setContentDescription(menu.add(0, ViewIds.menu_remove_favorite, 0, StringRes.remove_from_favorites),
                getText(StringRes.remove_from_favorites));
    }

    @Override
    public void onSongMenuItemClicked(@NonNull final MenuItem item, @Nullable final Song song) {
        // Handles only that entry, and only with a song: the database row goes first, then
        // removeSong updates the list.
        if (item.getItemId() == ViewIds.menu_remove_favorite && song != null) {
            FavoritesDb.removeFavorite(dbHelper, song.path);
            removeSong(song);
        }
    }

    @Override
    public SelectionActionMode createActionCallback() {
        return new FavoriteActionMode(getActivity());
    }

    @Override
    public void onDestroy() {
        // Closes the helper before the base onDestroy runs; skipped if it was never created.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Selection mode that adds a remove-from-favorites action to the base song actions.
     */
    public class FavoriteActionMode extends AbsSongFragment.SongActionCallback {

        public FavoriteActionMode(final Activity activity) {
            super(activity);
        }

        @Override
        public boolean onActionItemClicked(@NonNull final ActionMode mode, @NonNull final MenuItem i) {
            if (i.getItemId() == ViewIds.selection_remove_favorite) {
                // Each selected song is removed from the database, the same list goes to
                // onSongsRemoved, and the mode ends. An empty selection just ends the mode.
                final List<Song> songs = getSongs();
                for (final Song s : songs) {
                    FavoritesDb.removeFavorite(dbHelper, s.path);
                }
                onSongsRemoved(songs);
                finishActionMode();
                return true;
            }
            // Any other action keeps the base behavior.
            return super.onActionItemClicked(mode, i);
        }

        @Override
        public void addPlaybackMenuItems(Menu menu) {
            // Adds play, add to playlist, add to queue and remove from favorites, in that order.
            // Each stays in the overflow and is described by its own title.
            final MenuItem play = menu.add(0, ViewIds.selection_play, 0, StringRes.play);
            play.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setContentDescription(play, getText(StringRes.play));
            final MenuItem addPlaylist = menu.add(0, ViewIds.selection_add_playlist, 0, StringRes.add_to_playlist);
            addPlaylist.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setContentDescription(addPlaylist, getText(StringRes.add_to_playlist));
            final MenuItem addQueue = menu.add(0, ViewIds.selection_add_queue, 0, StringRes.add_to_queue);
            addQueue.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setContentDescription(addQueue, getText(StringRes.add_to_queue));
            final MenuItem removeFavorite = menu.add(0, ViewIds.selection_remove_favorite, 0, StringRes.remove_from_favorites);
            removeFavorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItemCompat.setContentDescription(removeFavorite, getText(StringRes.remove_from_favorites));
        }

    }
    
}
