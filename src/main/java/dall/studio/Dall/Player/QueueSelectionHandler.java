/*
 * Binds queue rows and handles their taps and per-row menu for QueueActivity. A tap outside action
 * mode toggles pause or play on the current song, or restarts the controller's queue at the tapped
 * song. Inside action mode the tap toggles that song's selection. Removing a row updates the
 * controller first, then the adapter list, then the activity's index, state and empty view. Tag
 * editing, deleting, play next and add to queue are switched off for these rows.
 */
package dall.studio.Dall.Player;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;

import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.List;

import unnamed.MusicController;
import unnamed.PlaybackState;
import unnamed.SelectionActionMode;
import unnamed.SongRowBinder;
import unnamed.StringRes;
import unnamed.ViewIds;

/**
 * Row binding and click handling for queue rows. It writes directly to the activity's index, state
 * and deleting flag.
 */
public class QueueSelectionHandler extends SongRowBinder {

    private final QueueActivity.QueueAdapter adapter;
    private final QueueActivity activity;

    public QueueSelectionHandler(QueueActivity.QueueAdapter adapter, Context context,
                                 SelectionActionMode callback, QueueActivity activity) {
        super(context, callback);
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onSongRemoved(Song song) {
        // Only a song that was actually in the local list triggers a refresh. The deleting flag
        // is reset in either case.
        if (adapter.getItems() != null && adapter.getItems().remove(song)) {
            MusicController controller = activity.getPlayerService();
            if (controller != null) {
                activity.currentIndex = controller.getQueueIndex();
                activity.playbackState = controller.getState();
            }
            if (activity.adapter != null) {
                activity.adapter.notifyDataSetChanged();
            }
            activity.updateEmptyView();
        }
        activity.deleting = false;
    }

    @Override
    public void onDeleteStarted() {
        super.onDeleteStarted();
        // A delete under way stops updateState from redrawing until onSongRemoved clears the flag.
        activity.deleting = true;
    }

    @Override
    public boolean canEditTag() {
        return false;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canPlayNext() {
        return false;
    }

    @Override
    public boolean canAddToQueue() {
        return false;
    }

    @Override
    public void onPrepareMenu(Menu menu) {
        MenuItem item;
        // Adds a single remove-from-queue entry with no show-as-action setting of its own.
        item = menu.add(Menu.NONE, ViewIds.menu_remove_queue, Menu.NONE, StringRes.remove_from_queue);
        MenuItemCompat.setTooltipText(item, activity.getText(StringRes.remove_from_queue));
    }

    @Override
    public List<Song> getSongList() {
        return adapter.getItems();
    }

    @Override
    public boolean isSongSelected(Song song) {
        // A row is highlighted when its first position in the adapter list equals currentIndex and
        // playback is not stopped. For example, with currentIndex 2, the song at index 2 stays
        // marked while paused.
        return activity.currentIndex == adapter.getItems().indexOf(song)
                && activity.playbackState != PlaybackState.STATE_STOPPED;
    }

    @Override
    public boolean isPlaying() {
        return PlaybackState.isActive(activity.playbackState);
    }

    @Override
    public boolean canOpenMenu(Song song) {
        // A null song returns true without calling the controller.
        if (song == null) {
            return true;
        }
        MusicController controller = activity.getPlayerService();
        if (controller != null) {
            List<Song> queue = controller.getQueue();
            int playerIndex = controller.getQueueIndex();
            // Both positions come from the controller's queue, not the adapter's copy, so they are
            // compared on the same list.
            int songIndex = queue.indexOf(song);
            // Tapping the current song toggles pause and play. Tapping any other song restarts the
            // queue at that song with the same shuffle flag.
            if (songIndex == playerIndex) {
                if (PlaybackState.isActive(controller.getState())) {
                    controller.pausePlayback();
                } else {
                    controller.playCurrent();
                }
            } else if (songIndex >= 0 && songIndex < queue.size()) {
                controller.setQueue(queue, songIndex, controller.isShuffleEnabled());
            }
        }
        // Returns true on every path, including when no controller is connected.
        return true;
    }

    @Override
    public void onMenuItemSelected(MenuItem item, Song song) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menu_remove_queue) {
            MusicController controller = activity.getPlayerService();
            if (controller != null && song != null) {
                List<Song> list = new ArrayList<>();
                list.add(song);
                // The controller is updated first, then onSongRemoved removes the same song from
                // the local list.
                controller.removeSongs(list);
                onSongRemoved(song);
            }
        }
    }

    @Override
    public View.OnClickListener createClickListener(final Song song) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an action mode open, a tap changes the selection and does not play the
                // song.
                if (playbackController != null && playbackController.isActionModeActive()) {
                    if (playbackController.isSelected(song)) {
                        playbackController.removeSong(song);
                    } else {
                        playbackController.selectSong(song);
                    }
                } else {
                    canOpenMenu(song);
                }
            }
        };
    }
}
