/*
 * Shows the player's queue as a list the user can reorder and keeps it in step with the player
 * controller. When the service connects, onServiceConnected copies the controller's queue into a
 * QueueAdapter, attaches an ItemTouchHelper for dragging, and scrolls near the current song. It
 * relies on setupContent having already assigned recyclerView and emptyView. Each drag step
 * changes the local list and sends the whole list back to the controller. Removals, clearing and
 * playback events refresh currentIndex and playbackState, which QueueSelectionHandler reads to
 * mark the playing row.
 */
package dall.studio.Dall.Player;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.BaseListAdapter;
import unnamed.CreatePlaylistTask;
import unnamed.DrawableRes;
import unnamed.DragViewHolder;
import unnamed.LayoutIds;
import unnamed.MusicController;
import unnamed.PlayerItemHolder;
import unnamed.PlaybackEvent;
import unnamed.PlaybackState;
import unnamed.ProgressEvent;
import unnamed.AppUtils;
import unnamed.SelectionActionMode;
import unnamed.SongRowBinder;
import unnamed.StringRes;
import unnamed.SwipeDragCallback;
import unnamed.SwipeDragListener;
import unnamed.TextInputDialog;
import unnamed.ThemeUtils;
import unnamed.ThreadPools;
import unnamed.ViewIds;

public class QueueActivity extends MusicActivity {

    public RecyclerView recyclerView;
    public TextView emptyView;
    public QueueAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    /**
     * Tinted once in setupContent; bindViews puts this same instance on every row's drag handle.
     */
    public Drawable dragDrawable;
    /**
     * Row background while a drag is in progress; onDragEnd in SongViewHolder resets it to
     * transparent.
     */
    public int overlayColor;
    /**
     * Position of the playing song in the adapter's list; -1 until the controller reports one.
     */
    public int currentIndex = -1;
    public PlaybackState playbackState = PlaybackState.STATE_NONE;
    /**
     * While true, updateState skips its redraws so a running delete is not disturbed.
     */
    public boolean deleting = false;

    /**
     * Holds the activity's copy of the queue and is the SwipeDragListener that the
     * ItemTouchHelper's callback reports moves to. Row binding and clicks are passed to
     * QueueSelectionHandler.
     */
    public class QueueAdapter extends BaseListAdapter<Song, SongViewHolder> implements SwipeDragListener, FastScroller.SectionTextProvider {

        public SelectionActionMode selectionCallback;
        public SongRowBinder selectionController;

        public QueueAdapter(List<Song> items) {
            super(LayoutIds.queue_item, items);
            // Multi-select action mode over the live adapter list; removals and selection changes
            // redraw the whole list.
            selectionCallback = new SelectionActionMode(QueueActivity.this) {
                @Override
                public List<Song> getAllSongs() {
                    return getItems();
                }

                @Override
                public void addPlaybackMenuItems(Menu menu) {
                    MenuItem item;
                    // The playlist, favorites and remove-from-queue entries all stay in the
                    // overflow menu.
                    item = menu.add(0, ViewIds.selection_add_playlist, 0, StringRes.add_to_playlist);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setTooltipText(item, getText(StringRes.add_to_playlist));
                    item = menu.add(0, ViewIds.selection_add_favorite, 0, StringRes.add_to_favorites);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setTooltipText(item, getText(StringRes.add_to_favorites));
                    item = menu.add(0, ViewIds.selection_remove_queue, 0, StringRes.remove_from_queue);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setTooltipText(item, getText(StringRes.remove_from_queue));
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == ViewIds.selection_remove_queue) {
                        MusicController controller = getPlayerService();
                        if (controller != null) {
                            // The controller is changed first and the local list second. If no
                            // controller is connected, the item is still consumed but nothing is
                            // removed and the action mode stays open.
                            controller.removeSongs(getSongs());
                            onSongsRemoved(getSongs());
                            finishActionMode();
                        }
                        return true;
                    }
                    return super.onActionItemClicked(mode, item);
                }

                @Override
                public void onSongsRemoved(List<Song> songs) {
                    if (QueueAdapter.this.getItems() != null) {
                        // removeAll drops every entry equal to a removed song, so repeated copies
                        // of it leave the local list too.
                        QueueAdapter.this.getItems().removeAll(songs);
                        MusicController controller = getPlayerService();
                        if (controller != null) {
                            // The index is read back from the controller because removing rows
                            // before the playing song shifts its position.
                            currentIndex = controller.getQueueIndex();
                            playbackState = controller.getState();
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                    }
                }

                @Override
                public void onSelectionUpdated() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            // The handler gets both the adapter and the activity so it can update currentIndex,
            // playbackState and deleting.
            selectionController = new QueueSelectionHandler(this, QueueActivity.this, selectionCallback, QueueActivity.this);
        }

        @Override
        public SongViewHolder createViewHolder(View view) {
            return new SongViewHolder(view);
        }

        @Override
        public void bindItem(SongViewHolder holder, final Song song) {
            selectionController.bindSong(holder, song);
            // Pressing the handle starts a drag at once, without a long press. Returning false
            // lets the view go on handling the event.
            holder.anchorView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN && itemTouchHelper != null) {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean onItemMove(int src, int dst) {
            List<Song> queue = getItems();
            if (queue == null) {
                return false;
            }
            int queueSize = queue.size();
            if (src < 0 || dst < 0 || src >= queueSize || dst >= queueSize) {
                return false;
            }

            Song currentSong = null;
            if (currentIndex >= 0 && currentIndex < queue.size()) {
                currentSong = queue.get(currentIndex);
            }

            // Example: queue A B C D with B playing at index 1. Swapping positions 1 and 2 gives A
            // C B D, and indexOf(B) moves currentIndex to 2.
            Collections.swap(queue, src, dst);
            notifyItemMoved(src, dst);

            // Keep the index pointing at the song that was playing before the swap
            if (currentSong != null) {
                currentIndex = queue.indexOf(currentSong);
            }

            MusicController controller = getPlayerService();
            if (controller != null) {
                // The whole reordered list is sent to the controller after every step, keeping its
                // shuffle flag, without restarting the song.
                controller.playQueue(queue, currentIndex, controller.isShuffleEnabled());
            }
            return true;
        }

        /**
         * Nothing to do here because the controller already received the new order on each move.
         */
        @Override
        public void onDragEnd() {
        }

        @Override
        public String getSectionText(int position) {
            Song song = getItem(position);
            if (song == null || TextUtils.isEmpty(song.title)) {
                return null;
            }
            return AppUtils.getFirstLetter(song.title, false);
        }
    }

    /**
     * Row view for one queue entry. The anchor view is the drag handle, and contentView is the
     * part tinted during a drag.
     */
    public class SongViewHolder extends PlayerItemHolder implements DragViewHolder {
        public View contentView;
        public ImageView anchorView;

        public SongViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View root) {
            super.bindViews(root);
            contentView = root.findViewById(ViewIds.content);
            anchorView = root.findViewById(ViewIds.anchor);
            anchorView.setImageDrawable(dragDrawable);
        }

        @Override
        public void onDragStart() {
            contentView.setBackgroundColor(overlayColor);
        }

        @Override
        public void onDragEnd() {
            contentView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        MusicController controller = getPlayerService();
        if (controller == null) {
            return;
        }

        List<Song> queue = new ArrayList<>(controller.getQueue());
        currentIndex = controller.getQueueIndex();

        // Only the first connection builds the adapter and the touch helper. Later connections
        // just replace the items, so only one ItemTouchHelper is ever attached.
        if (adapter == null) {
            adapter = new QueueAdapter(queue);
            recyclerView.setAdapter(adapter);

            SwipeDragCallback callback = new SwipeDragCallback(adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            adapter.setItems(queue);
            adapter.notifyDataSetChanged();
        }

        // Scrolls to the row above the current song so that song is not pinned to the top edge.
        // For example, currentIndex 5 scrolls to position 4. Index 0 is skipped because it is
        // already at the top.
        if (currentIndex > 0 && currentIndex < queue.size()) {
            recyclerView.scrollToPosition(currentIndex - 1);
        }

        updateEmptyView();
    }

    @Override
    public void onItemAdded(ProgressEvent event) {
        super.onItemAdded(event);
        updateState(currentIndex, event.state);
    }

    @Override
    public void onItemRemoved(PlaybackEvent event) {
        super.onItemRemoved(event);
        int updatedIndex = currentIndex;
        MusicController controller = getPlayerService();
        if (controller != null) {
            updatedIndex = controller.getQueueIndex();
        }
        updateState(updatedIndex, playbackState);
    }

    /**
     * Redraws only when the index changes or isEquivalent reports a different state. While
     * deleting is true, the fields are still updated but the redraw is skipped.
     */
    public final void updateState(int index, PlaybackState state) {
        if (index != currentIndex || !PlaybackState.isEquivalent(playbackState, state)) {
            currentIndex = index;
            playbackState = state;
            if (adapter != null && !deleting) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public final void updateEmptyView() {
        // Shown when there is no adapter yet, before the service connects, or when the queue is
        // empty. INVISIBLE keeps the view's layout space.
        emptyView.setVisibility((adapter == null || adapter.getItemCount() <= 0) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(LayoutIds.recycler_page);
        setTitle(StringRes.playing_queue);

        recyclerView = findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(this));

        emptyView = findViewById(ViewIds.empty_view);
        emptyView.setText(StringRes.no_songs_queue);

        FastScroller fastScroller = findViewById(ViewIds.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        dragDrawable = AppUtils.getTintedDrawable(QueueActivity.this,
                DrawableRes.ve_drag, AppUtils.getThemeAttrValue(this, android.R.attr.textColorSecondary));
        // Uses a translucent black overlay on a light theme and a translucent white one on a dark
        // theme.
        overlayColor = Color.parseColor(ThemeUtils.isLightTheme(this) ? "#24000000" : "#24FFFFFF");
    }

    @Override
    public int getDefaultNavItemId() {
        return ViewIds.queue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item;
        item = menu.add(Menu.NONE, ViewIds.menu_clear_queue, Menu.NONE, StringRes.clear_queue);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(item, getText(StringRes.clear_queue));
        item = menu.add(Menu.NONE, ViewIds.menu_save_as_playlist, Menu.NONE, StringRes.save_as_playlist);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(item, getText(StringRes.save_as_playlist));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items are disabled until the adapter exists and whenever the queue is empty.
        boolean enabled = adapter != null ? adapter.getItemCount() > 0 : false;
        MenuItem item;
        item = menu.findItem(ViewIds.menu_clear_queue);
        if (item != null) {
            item.setEnabled(enabled);
        }
        item = menu.findItem(ViewIds.menu_save_as_playlist);
        if (item != null) {
            item.setEnabled(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == ViewIds.menu_save_as_playlist) {
            if (adapter != null && adapter.getItemCount() > 0) {
                TextInputDialog dialog = new TextInputDialog(this,
                        StringRes.new_playlist, getString(StringRes.playlist_message), "");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringRes.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked again because the queue can change while the dialog is
                                // open. The copy taken here is what the task saves, not the list
                                // at the moment the dialog opened.
                                if (adapter != null && adapter.getItemCount() > 0) {
                                    List<Song> queue = new ArrayList<>(adapter.getItems());
                                    String playlistName = ((TextInputDialog) dialog).getInputText();
                                    CreatePlaylistTask task = new CreatePlaylistTask(QueueActivity.this, playlistName, queue);
                                    // Playlist creation runs on ThreadPools.EXECUTOR instead of
                                    // the UI thread.
                                    task.executeOnExecutor(ThreadPools.EXECUTOR);
                                }
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringRes.cancel), (DialogInterface.OnClickListener) null);
                dialog.show();
            }
        } else if (itemId == ViewIds.menu_clear_queue) {
            MusicController controller = getPlayerService();
            if (controller != null) {
                // The list is then rebuilt from whatever the controller still holds rather than
                // just emptied locally, and the index is read back from the controller too.
                controller.clearQueue();
                if (adapter != null) {
                    List<Song> queue = new ArrayList<>(controller.getQueue());
                    adapter.setItems(queue);
                    currentIndex = controller.getQueueIndex();
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                }
            }
        }
        // Returns true for every item id, including ids not handled above.
        return true;
    }

    @Override
    public void onDestroy() {
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
        super.onDestroy();
    }
}
