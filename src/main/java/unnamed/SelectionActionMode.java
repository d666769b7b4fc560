/*
 * Handles multi-selection of songs through an AppCompat action mode. Selecting a first song starts
 * the mode, and every selection change goes through updateActionModeTitle. That method sets the
 * count title or finishes the mode when nothing is selected, notifies the subclass and refreshes
 * the share intent. Menu items act on the selected list: play, play next, add to playlist, add to
 * queue, favorite, delete, select all and share. Destroying the mode clears the selection.
 * Subclasses supply the full song list and react to removals and selection updates.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;

import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class SelectionActionMode implements ActionMode.Callback {
    public final Activity activity;
    /**
     * Songs in the order they were selected; selectSong keeps duplicates out.
     */
    public final List<Song> selectedSongs = new ArrayList<>();
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode. isActionModeActive,
     * finishActionMode and title updates all test it.
     */
    public ActionMode actionMode = null;
    /**
     * Created along with the Share item and cleared when the mode ends, so shareSelectedSongs does
     * nothing while no mode is active.
     */
    public ShareActionProvider shareProvider;
    /**
     * Kept so the delayed styling runnable can find the close button.
     */
    public ViewGroup decorView;

    public SelectionActionMode(Activity activity) {
        this.activity = activity;
    }

    public final List<Song> getSongs() {
        return selectedSongs;
    }

    public abstract List<Song> getAllSongs();

    public abstract void onSongsRemoved(List<Song> selected);

    public abstract void onSelectionUpdated();

    /**
     * Favorites need a database helper, so the item is shown only for a DatabaseHelperProvider
     * activity, the same check onActionItemClicked makes before writing.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Update 'Add to favorites' visibility.
        MenuItem addToFavorites = menu.findItem(ViewIds.selection_add_favorite);
        if (addToFavorites != null) {
            addToFavorites.setVisible(activity instanceof DatabaseHelperProvider);
        }

        // Style the action mode.
        if (ThemeUtils2.isCustomThemeEnabled(activity) && activity.getWindow() != null) {
            decorView = (ViewGroup) activity.getWindow().getDecorView();
            if (decorView != null) {
                // The styling is posted with a 100 ms delay, so it runs after this prepare call
                // has returned.
                decorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Looks up the platform close button id first and falls back to the
                            // app's own id if no view is found.
                            int closeButtonId = activity.getResources().getIdentifier(
                                    "action_mode_close_button", "id", "android");
                            View view = decorView.findViewById(closeButtonId);
                            if (view == null)
                                view = decorView.findViewById(ViewIds.action_mode_close_button);
                            if (view != null) {
                                GradientDrawable background = new GradientDrawable();
                                background.setShape(GradientDrawable.RECTANGLE);
                                background.setColor(Color.parseColor(
                                        ThemeUtils.isLightTheme(activity) ? "#FAFAFA" : "#303030"));
                                background.setStroke(AppUtils.dipToPixelsInt(activity.getResources(), 2),
                                        ThemeUtils2.getAccentColor(activity));

                                Drawable[] layers = { background };
                                LayerDrawable layerDrawable = new LayerDrawable(layers);
                                // Negative insets on the left, top and right extend the drawable 3
                                // dp beyond its view's bounds on those sides, while the bottom
                                // stays flush.
                                int padding = -AppUtils.dipToPixelsInt(activity.getResources(), 3);
                                layerDrawable.setLayerInset(0, padding, padding, padding, 0);
                                // The background goes on the close button's parent, not on the
                                // button itself.
                                ViewCompat.setBackground((View) view.getParent(), layerDrawable);
                            }
                        } catch (Throwable ex) {
                            Logger2.logError(ex);
                        }
                    }
                }, 100);
            }
        }

        // Returning true tells the framework the menu or mode may have been updated.
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        // actionMode is cleared before updateActionModeTitle runs, so that call does not call
        // finish on the mode being destroyed. With the provider also cleared, the call only
        // notifies the subclass.
        selectedSongs.clear();
        this.actionMode = null;
        shareProvider = null;
        updateActionModeTitle();
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        // Each handled id returns true; any other id returns false. Only the delete path finishes
        // the mode directly, though select all with an empty song list also ends it through
        // updateActionModeTitle.
        int itemId = item.getItemId();
        if (itemId == ViewIds.selection_play) {
            PlaybackQueueHelper.playFrom(activity, selectedSongs, null);
            return true;
        } else if (itemId == ViewIds.selection_play_next) {
            PlaybackQueueHelper.enqueueAllNext(activity, selectedSongs);
            return true;
        } else if (itemId == ViewIds.selection_add_playlist) {
            new PlaylistPickerDialog2(activity, selectedSongs, null).show();
            return true;
        } else if (itemId == ViewIds.selection_add_queue) {
            int songCount = selectedSongs.size();
            // The toast appears only when playAll reports success, and it uses the count read just
            // before the call.
            if (PlaybackQueueHelper.playAll(activity, selectedSongs)) {
                Toast.makeText(activity,
                        PluralStrings.addToQueueText(activity.getResources(), songCount), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (itemId == ViewIds.selection_delete) {
            // Deletion waits for the confirmation dialog, takes its song list from that dialog,
            // and runs on ThreadPools.EXECUTOR.
            new DeleteConfirmDialog(activity, selectedSongs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DeleteConfirmDialog dialog = (DeleteConfirmDialog) dialogInterface;
                    new DeleteTask(activity, dialog.getSongs()) {
                        @Override
                        public void deleteInBackground(ContentResolver contentResolver) {
                            try {
                                // The loop walks a copy of the task's song list. One try wraps the
                                // whole loop, so an error is logged and the remaining songs in the
                                // copy are not deleted.
                                ArrayList<Song> songs = new ArrayList<>(getSongs());
                                for (Song deletedSong : songs) {
                                    MediaStoreQueries.deleteSong(contentResolver, deletedSong);
                                }
                            } catch (Throwable ex) {
                                Logger2.logError(ex);
                            }
                        }

                        // Runs after the background step: the subclass is told which songs were
                        // removed, then the mode is finished, which clears the selection through
                        // onDestroyActionMode.
                        @Override
                        public void onDeleteFinished(Void aVoid) {
                            onSongsRemoved(getSongs());
                            finishActionMode();
                        }
                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                }
            }).show();
            return true;
        } else if (itemId == ViewIds.selection_add_favorite) {
            if (activity instanceof DatabaseHelperProvider) {
                SQLiteOpenHelper dbHelper = ((DatabaseHelperProvider) activity).getDatabaseHelper();
                // Paths already in favorites are skipped, so repeating the action adds no
                // duplicates; the toast still shows when nothing new was added.
                for (Song song : selectedSongs) {
                    if (!FavoritesDb.isFavorite(dbHelper, song.path)) {
                        FavoritesDb.addFavorite(dbHelper, song.path);
                    }
                }
                Toast.makeText(activity, StringRes.added_to_favorites, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (itemId == ViewIds.selection_all) {
            // A null list leaves the selection as it is. Otherwise the selection is replaced
            // rather than merged and follows the order of getAllSongs.
            List<Song> allSongs = getAllSongs();
            if (allSongs != null) {
                selectedSongs.clear();
                selectedSongs.addAll(allSongs);
                updateActionModeTitle();
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Storing the mode here is what marks the selection active for the other methods.
        this.actionMode = actionMode;

        // Add menu items.
        addShareAndAllMenuItems(menu);
        addPlaybackMenuItems(menu);

        return true;
    }

    /**
     * The title, subclass and share intent are refreshed only when the song was actually selected;
     * removing the last one finishes the mode.
     */
    public final void removeSong(Song song) {
        if (selectedSongs.remove(song)) {
            updateActionModeTitle();
        }
    }

    /**
     * ActionMode.finish leads to onDestroyActionMode, which clears the selection.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public final boolean isActionModeActive() {
        return actionMode != null;
    }

    public final boolean isSelected(Song song) {
        // Membership uses Song.equals, as do selectSong and removeSong.
        return selectedSongs.contains(song);
    }

    public final void addShareAndAllMenuItems(Menu menu) {
        // Add 'All' item.
        MenuItem allItem = menu.add(0, ViewIds.selection_all, 0, StringRes.select_all);
        allItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setContentDescription(allItem, activity.getText(StringRes.select_all));

        int iconColor = Color.parseColor(ThemeUtils.isLightTheme(activity) ? "#343434" : "#FFFFFF");
        // Icons are mutated before tinting so the color filter does not change the drawable shared
        // by other users of that resource. The tint is dark gray on light themes and white
        // otherwise.
        Drawable allIcon = activity.getResources().getDrawable(
                DrawableRes.ic_select_all_24dp).mutate();
        allIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        allItem.setIcon(allIcon);

        // Add 'Share' item.
        MenuItem shareItem = menu.add(0, ViewIds.menu_share, 0, StringRes.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setContentDescription(shareItem, activity.getText(StringRes.share));

        shareProvider = new ShareActionProvider(activity) {
            @Override
            public View onCreateActionView() {
                return null;
            }
        };
        MenuItemCompat.setActionProvider(shareItem, shareProvider);
        Drawable shareIcon = ContextCompat.getDrawable(activity,
                DrawableRes.abc_ic_menu_share_mtrl_alpha).mutate();
        shareIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        shareItem.setIcon(shareIcon);
    }

    /**
     * Adds six items, all to the overflow. The method is not final, so subclasses can change which
     * playback items appear.
     */
    public void addPlaybackMenuItems(Menu menu) {
        // Add 'Play' item.
        MenuItem item = menu.add(0, ViewIds.selection_play, 0, StringRes.play);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setContentDescription(item, activity.getText(StringRes.play));

        // Add 'Play next' item.
        item = menu.add(0, ViewIds.selection_play_next, 0, StringRes.play_next);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setContentDescription(item, activity.getText(StringRes.play_next));

        // Add 'Add to playlist' item.
        item = menu.add(0, ViewIds.selection_add_playlist, 0, StringRes.add_to_playlist);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setContentDescription(item, activity.getText(StringRes.add_to_playlist));

        // Add 'Add to queue' item.
        item = menu.add(0, ViewIds.selection_add_queue, 0, StringRes.add_to_queue);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setContentDescription(item, activity.getText(StringRes.add_to_queue));

        // Add 'Add to favorites' item.
        item = menu.add(0, ViewIds.selection_add_favorite, 0, StringRes.add_to_favorites);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setContentDescription(item, activity.getText(StringRes.add_to_favorites));

        // Add 'Delete' item.
        item = menu.add(0, ViewIds.selection_delete, 0, StringRes.delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setContentDescription(item, activity.getText(StringRes.delete));
    }

    /**
     * An empty selection finishes the mode; otherwise the selected_count plural shows the count,
     * so 3 songs gives the quantity string for 3. The subclass callback and the share refresh run
     * whether or not a mode is active.
     */
    public final void updateActionModeTitle() {
        if (actionMode != null) {
            int size = selectedSongs.size();
            if (size == 0) actionMode.finish();
            else actionMode.setTitle(activity.getResources().getQuantityString(StringResourceIds.selected_count,
                    size, size));
        }
        onSelectionUpdated();
        shareSelectedSongs();
    }

    public final void selectSong(Song song) {
        // Only songs that are not yet selected are added.
        boolean changed = !selectedSongs.contains(song)
                && selectedSongs.add(song);
        // The mode starts only on an AppCompatActivity and only if none is active.
        // startSupportActionMode calls onCreateActionMode, which sets actionMode before the title
        // update below.
        if (changed) {
            if (!selectedSongs.isEmpty() && actionMode == null && activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).startSupportActionMode(this);
            }
            updateActionModeTitle();
        }
    }

    public final void shareSelectedSongs() {
        if (shareProvider != null && selectedSongs.size() > 0) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (Song selectedSong : selectedSongs) {
                uris.add(Uri.fromFile(new File(selectedSong.path)));
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareIntent.setType("audio/*");
            try {
                shareProvider.setShareIntent(shareIntent);
            } catch (Throwable ex) {
                Logger2.logError(ex);
            }
        }
    }
}
