/*
 * Shows one playlist's songs below a header and keeps that list in step with the stored playlist,
 * the saved sort settings and the current playback. refresh() loads the tracks on a background
 * executor, sorts them by the "playlistSort" and "playlistSortAsc" preferences, and then swaps
 * them into the shared songs list that the adapter, the shuffle button and the footer all read.
 * PlaylistAdapter draws a header row, then either the song rows or one empty row. It turns drag
 * gestures into one move task per drag and passes row removals to save tasks. QueueItemHolder
 * supplies the drag handle and the highlight shown while a row is dragged.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.AppRater;
import unnamed.AttrRes;
import unnamed.ContextTask;
import unnamed.DragViewHolder;
import unnamed.DrawableRes;
import unnamed.EmptyViewHolder;
import unnamed.LayoutIds;
import unnamed.Comparators;
import unnamed.MenuIds;
import unnamed.MoveSongTask;
import unnamed.MusicController;
import unnamed.OptionMenuPopup;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.PlayerItemHolder;
import unnamed.PlaylistSaveTask;
import unnamed.PlaylistStore;
import unnamed.PluralStrings;
import unnamed.AppUtils;
import unnamed.SelectionActionMode;
import unnamed.SongRowBinder;
import unnamed.SwipeDragListener;
import unnamed.StringRes;
import unnamed.SwipeDragCallback;
import unnamed.ThemeUtils;
import unnamed.ThreadPools;
import unnamed.ViewIds;

/**
 * Detail activity for a single playlist, showing the playlist's songs with
 * drag sort and multi-selection.
 */
public class PlaylistActivity extends DetailActivity {

    /**
     * Latest load started by refresh(); it is kept so that a new refresh can cancel a load that
     * has not finished.
     */
    public AsyncTask<Void, Void, List<Song>> loadTask;

    public PlaylistAdapter adapter;
    /**
     * Drag handle icon tinted with the theme's secondary text color, shared by every song row.
     */
    public Drawable dragHandle;
    /**
     * Songs as shown, in display order. The adapter reads it and drags reorder it in place, so it
     * is never null once setup gets past the playlist check.
     */
    public List<Song> songs;
    public Playlist playlist;
    public ItemTouchHelper itemTouchHelper;

    // Sort modes: 0 default, 1 title, 2 album, 3 artist, 4 folder, 5 duration
    public int anchorColor, sortMode = 0;
    /**
     * shown turns true after the first load delivers songs; until then the empty row stays
     * invisible and the shuffle button is not yet shown.
     */
    public boolean shown, sortAscending = true;

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        // The drag handle and overlay color below are set before the null check, so they exist
        // even when the activity finishes at once.
        playlist = (Playlist) AppUtils.getParcelableExtra(getIntent(), "playlist");
        dragHandle = AppUtils.getTintedDrawable(this, DrawableRes.ve_drag,
                AppUtils.getThemeAttrValue(this, android.R.attr.textColorSecondary));

        // Overlay with alpha 0x24 (about 14% opacity): black on light themes, white on dark ones,
        // so a dragged row stands out on either.
        anchorColor = Color.parseColor(ThemeUtils.isLightTheme(this) ? "#24000000" : "#24FFFFFF");

        if (playlist == null) {
            finish();
            return;
        }

        // Starts as an empty immutable list so the adapter can count and bind a header and empty
        // row before the first load completes.
        songs = Collections.emptyList();

        inflateHeader(recyclerView);

        adapter = new PlaylistAdapter();

        recyclerView.setAdapter(adapter);

        // The callback reports moves and drag end back to the adapter through its
        // SwipeDragListener methods.
        itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean canUseSharedTransition() {

        // Fills the header with a playlist icon and the song count stored on the playlist, then
        // returns false so no shared transition is used.
        Drawable icon = AppUtils.getTintedDrawable(this, DrawableRes.ve_playlist,
                AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));

        headerImage.setImageDrawable(icon);

        categoryTitle.setText(getString(StringRes.tracks));
        titleText.setText(getHeaderTitle());
        footerText.setText(PluralStrings.songCountText(getResources(), playlist.songCount));

        subtitleText.setVisibility(View.GONE);
        return false;
    }

    @Override
    public void refresh() {
        // Only one load may run at a time; an older unfinished load is cancelled so it cannot
        // overwrite newer results.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // Snapshot taken on the calling thread so the background comparison is not affected by
        // later edits to songs.
        final List<Song> current = songs == null ? null : new ArrayList<>(songs);

        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            int loadedSortMode;
            boolean loadedSortAscending;

            @Override
            public List<Song> doInBackground(Void... voids) {

                List<Song> songList = PlaylistStore.getPlaylistTracks(
                        PlaylistActivity.this, playlist);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        PlaylistActivity.this);

                int ps = prefs.getInt("playlistSort", 0);
                boolean pa = prefs.getBoolean("playlistSortAsc", true);

                // Compares the stored settings with those of the list now shown; a changed sort
                // must be reapplied even if the tracks are identical.
                boolean changed = pa != sortAscending || ps != sortMode;

                // These locals shadow the activity fields. The loaded values are also kept in the
                // task so onPostExecute can publish them on the main thread.
                int sortMode = loadedSortMode = ps;
                boolean sortAscending = loadedSortAscending = pa;

                // Mode 0 keeps the order returned by PlaylistStore, which is the order drags
                // change.
                if (sortMode != 0) {

                    if (sortMode == 1) {

                        AppUtils.sortSafely(songList, Comparators.getSongTitleComparator());
                    } else if (sortMode == 3) {

                        AppUtils.sortSafely(songList, Comparators.getSongArtistComparator());
                    } else if (sortMode == 2) {

                        AppUtils.sortSafely(songList, Comparators.getSongAlbumComparator());
                    } else if (sortMode == 4) {

                        AppUtils.sortSafely(songList, Comparators.songFolderComparator);
                    } else if (sortMode == 5) {

                        AppUtils.sortSafely(songList, Comparators.songTimestampComparator);
                    }
                }

                // Descending is the ascending result reversed, so mode 0 descending shows the
                // stored order backwards.
                if (!sortAscending) Collections.reverse(songList);

                // Nothing to update when the sort is unchanged and the songs are the same
                if (!changed && !songList.isEmpty() && Comparators.songListsEqual(songList, current)) {
                    return null;
                }

                return songList;
            }

            @Override
            public void onPostExecute(List<Song> result) {
                // Sort fields are published even when the result is null, which happens when
                // nothing changed.
                sortMode = loadedSortMode;
                sortAscending = loadedSortAscending;

                if (result != null) {
                    songs = result;
                } else {
                    return;
                }

                if (footerText != null)
                    footerText.setText(PluralStrings.songCountText(
                            getResources(), songs.size()));

                updateTotalDuration(songs);

                // The first successful load reveals the shuffle button; later loads only recheck
                // whether it should be visible for the new song count.
                if (!shown) {
                    shown = true;
                    showShuffleFab();
                } else {
                    updateShuffleVisibility();
                }

                // Rebinds every row and drops the remembered highlighted song, which must be
                // chosen again among the new rows.
                if (adapter != null) adapter.clearSelection();
            }
        };

        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void onSongChanged() {
        // Clearing forgets which row held the playing song, so the next bind highlights the row
        // for the new song.
        if (adapter != null && shown) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onShuffleClicked() {
        // Copied so that shuffling does not reorder the displayed list.
        List<Song> ls = new ArrayList<>(adapter.getSongList());

        MusicController musicController = getPlayerService();

        if (ls.size() > 0 && musicController != null) {
            // The unshuffled order is passed as the sequence before the shuffled copy is queued
            // from its first item.
            musicController.setSequence(PlaybackQueueHelper.toIds(ls));

            Collections.shuffle(ls, new Random());

            musicController.setQueue(ls, 0, true);

            AppRater.showRatingPromptIfDue(this);
        }
    }

    @Override
    public String getHeaderTitle() {
        // Empty when no playlist was passed in.
        return playlist == null ? "" : playlist.name;
    }

    @Override
    public boolean canShowShuffle() {
        return songs != null && songs.size() > 0;
    }

    @Override
    public int getContentLayout() {
        return LayoutIds.content_header_mini;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(MenuIds.sort_menu, menu);

        // Remove duplicates stays in the overflow menu next to the inflated sort item.
        MenuItem remove = menu.add(0, ViewIds.menu_remove_duplicates, 0, StringRes.remove_duplicates);
        remove.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(remove, getText(StringRes.remove_duplicates));

        return true;
    }

    @Override
    public void onDestroy() {

        // Detaches the adapter and animator before super.onDestroy so the view tree no longer
        // points at this adapter.
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        adapter = null;

        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == ViewIds.menu_remove_duplicates) {

            // Runs off the main thread; the result is used as a count of removed entries, and the
            // list is reloaded only when it is above zero.
            new ContextTask<Void, Integer>(this) {
                @Override
                public Integer doInBackground(Void... voids) {
                    return PlaylistStore.removeDuplicates(PlaylistActivity.this, playlist);
                }

                @Override
                public void onResult(Integer result) {
                    if (result != null && result > 0) refresh();
                }
            }.executeOnExecutor(ThreadPools.EXECUTOR);

            return true;
        } else if (item.getItemId() == ViewIds.menu_sort) {

            // Two option groups: the sort key (group 0) and the direction (group 1), each with one
            // checked entry.
            List<List<OptionMenuPopup.MenuOption>> optionsList = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> sortOptions = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> orderOptions = new ArrayList<>();

            optionsList.add(sortOptions);
            optionsList.add(orderOptions);

            OptionMenuPopup.MenuOption sd = new OptionMenuPopup.MenuOption(ViewIds.sort_default, 0, StringRes.default_value);
            OptionMenuPopup.MenuOption sa = new OptionMenuPopup.MenuOption(ViewIds.sort_alpha, 0, StringRes.sort_alpha);
            OptionMenuPopup.MenuOption sb = new OptionMenuPopup.MenuOption(ViewIds.sort_album, 0, StringRes.album_uppercase);
            OptionMenuPopup.MenuOption sc = new OptionMenuPopup.MenuOption(ViewIds.sort_artist, 0, StringRes.artist_uppercase);
            OptionMenuPopup.MenuOption sf = new OptionMenuPopup.MenuOption(ViewIds.sort_folder, 0, StringRes.folder_uppercase);
            OptionMenuPopup.MenuOption sg = new OptionMenuPopup.MenuOption(ViewIds.sort_duration, 0, StringRes.duration);

            sortOptions.add(sd);
            sortOptions.add(sa);
            sortOptions.add(sb);
            sortOptions.add(sc);
            sortOptions.add(sf);
            sortOptions.add(sg);

            OptionMenuPopup.MenuOption ad = new OptionMenuPopup.MenuOption(ViewIds.sort_asc, 1, StringRes.ascending);
            OptionMenuPopup.MenuOption dd = new OptionMenuPopup.MenuOption(ViewIds.sort_desc, 1, StringRes.descending);

            orderOptions.add(ad);
            orderOptions.add(dd);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Mode 0 and any unknown stored value both check Default.
            switch (prefs.getInt("playlistSort", 0)) {

                default: sd.setChecked(true); break;
                case 1:  sa.setChecked(true); break;
                case 2: sb.setChecked(true); break;
                case 3: sc.setChecked(true); break;
                case 4: sf.setChecked(true); break;
                case 5: sg.setChecked(true); break;
            }

            if (prefs.getBoolean("playlistSortAsc", true)) {
                ad.setChecked(true);
            } else {
                dd.setChecked(true);
            }

            OptionMenuPopup menuPopup = new OptionMenuPopup(this,
                    StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                @Override
                public void onOptionSelected(int id) {

                    // Null when the selected option does not belong to that group
                    Integer type = null;
                    Boolean asc = null;

                    // These ids map to the same sort mode numbers that refresh reads from
                    // "playlistSort".
                    if (id == ViewIds.sort_default) type = 0;
                    else if (id == ViewIds.sort_album) type = 2;
                    else if (id == ViewIds.sort_artist) type = 3;
                    else if (id == ViewIds.sort_folder) type = 4;
                    else if (id == ViewIds.sort_alpha) type = 1;
                    else if (id == ViewIds.sort_duration) type = 5;

                    if (id == ViewIds.sort_asc) asc = true;
                    else if (id == ViewIds.sort_desc) asc = false;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this);

                    // Each preference is written only when it differs from what is stored. For
                    // example, picking Album while "playlistSort" is 0 stores 2 and refreshes;
                    // picking Ascending when it is already set writes nothing and triggers no
                    // reload.
                    int pt = prefs.getInt("playlistSort", 0);
                    boolean pa = prefs.getBoolean("playlistSortAsc", true);

                    boolean update = false;

                    if (type != null && type != pt) {
                        prefs.edit().putInt("playlistSort", type).apply();
                        update = true;
                    }

                    if (asc != null && asc != pa) {
                        prefs.edit().putBoolean("playlistSortAsc", asc).apply();
                        update = true;
                    }

                    if (update) refresh();
                }
            }, optionsList);

            if (toolbar != null) menuPopup.showBelow(toolbar);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter with a header (view type 1), the song rows (view type 2) and an
     * empty view (view type 3), with drag sort and selection.
     */
    public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements SwipeDragListener, FastScroller.SectionTextProvider {

        /**
         * List indices where the current drag started and where it is now; -1 means no drag is in
         * progress.
         */
        public int moveFrom = -1, moveTo = -1;

        /**
         * Row object chosen to show as the playing song. Because it is compared by reference, only
         * one of several equal-id entries in the playlist is highlighted.
         */
        public Song selectedSong;

        /**
         * Binds rows and handles single and multi-selection actions. The anonymous
         * SelectionActionMode supplies the playlist-specific menu entries and the removal
         * handling.
         */
        public final SongRowBinder selection = new SongRowBinder(PlaylistActivity.this,
                new SelectionActionMode(PlaylistActivity.this) {
            @Override
            public void onSongsRemoved(List<Song> songs) {
                // The highlighted row is dropped when it is among the removed songs, so a later
                // bind can pick another instance.
                if (selectedSong != null && songs.contains(selectedSong)) {
                    selectedSong = null;
                }

                // The database save runs in the background while the in-memory list below is
                // updated right away.
                new PlaylistSaveTask(PlaylistActivity.this, playlist, songs)
                        .executeOnExecutor(ThreadPools.EXECUTOR);

                if (PlaylistActivity.this.songs != null) {
                    // removeAll changes the shared songs list in place, which the adapter then
                    // redraws in full.
                    PlaylistActivity.this.songs.removeAll(songs);

                    footerText.setText(PluralStrings.songCountText(
                            getResources(), PlaylistActivity.this.songs.size()));

                    updateTotalDuration(PlaylistActivity.this.songs);

                    notifyDataSetChanged();

                    updateShuffleVisibility();
                }
            }

            @Override
            public void onSelectionUpdated() {
                notifyDataSetChanged();
            }

            @Override
            public List<Song> getAllSongs() {
                return songs;
            }

            @Override
            public void addPlaybackMenuItems(Menu menu) {
                MenuItem play = menu.add(0, ViewIds.selection_play, 0, StringRes.play);
                play.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setTooltipText(play, PlaylistActivity.this.getText(StringRes.play));

                MenuItem addPlaylist = menu.add(0, ViewIds.selection_add_playlist, 0, StringRes.add_to_playlist);
                addPlaylist.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setTooltipText(addPlaylist, PlaylistActivity.this.getText(StringRes.add_to_playlist));

                MenuItem addQueue = menu.add(0, ViewIds.selection_add_queue, 0, StringRes.add_to_queue);
                addQueue.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setTooltipText(addQueue, PlaylistActivity.this.getText(StringRes.add_to_queue));

                MenuItem removePlaylist = menu.add(0, ViewIds.selection_remove_playlist, 0, StringRes.remove_from_playlist);
                removePlaylist.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setTooltipText(removePlaylist, PlaylistActivity.this.getText(StringRes.remove_from_playlist));

                MenuItem delete = menu.add(0, ViewIds.selection_delete, 0, StringRes.delete);
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                MenuItemCompat.setTooltipText(delete, PlaylistActivity.this.getText(StringRes.delete));
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Remove-from-playlist is handled here with the currently selected songs; other
                // actions go to the base class.
                if (item.getItemId() == ViewIds.selection_remove_playlist) {
                    onSongsRemoved(getSongs());
                    finishActionMode();
                    return true;
                }

                return super.onActionItemClicked(mode, item);
            }
        }) {
            @Override
            public void onSongRemoved(Song song) {
                // A single song is wrapped in a list so it uses the same save task as a batch
                // removal.
                List<Song> list = new ArrayList<>();
                list.add(song);

                new PlaylistSaveTask(PlaylistActivity.this, playlist, list)
                        .executeOnExecutor(ThreadPools.EXECUTOR);

                if (songs != null) {
                    if (selectedSong == song) selectedSong = null;

                    // indexOf finds the first equal entry, so when duplicates exist the first
                    // matching row is the one removed.
                    int pos = songs.indexOf(song);

                    if (pos != -1) {
                        songs.remove(pos);

                        footerText.setText(PluralStrings.songCountText(
                                getResources(), songs.size()));

                        updateTotalDuration(songs);

                        // Adapter positions are shifted by the header row
                        if (songs.size() > 0) {
                            notifyItemRemoved(pos + 1);
                        } else {
                            // When the last song is gone, a full rebind is needed so the empty row
                            // replaces the removed song row.
                            clearSelection();
                        }

                        updateShuffleVisibility();
                    }
                }
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                MenuItem remove = menu.add(0, ViewIds.menu_remove_playlist, 0,
                        StringRes.remove_from_playlist);

                MenuItemCompat.setTooltipText(remove, PlaylistActivity.this.getText(StringRes.remove_from_playlist));
            }

            @Override
            public List<Song> getSongList() {
                return songs;
            }

            @Override
            public void onPlaylistAdded() {
                refresh();
            }

            @Override
            public boolean isSongSelected(Song song) {
                DetailActivity activity = PlaylistActivity.this;

                // A row counts as playing when its id matches the current song and playback is not
                // stopped. The first matching row bound becomes selectedSong, and other rows with
                // that id return false. For example, with song 7 at rows 2 and 5, row 2 is bound
                // first and highlighted, and row 5 is not. A different id means the song changed,
                // so that row takes over the highlight.
                if (activity.songId == song.id &&
                        activity.playState != PlaybackState.STATE_STOPPED) {

                    if (selectedSong == null) {
                        selectedSong = song;
                    } else {
                        if (selectedSong == song) {
                            return true;
                        } else if (selectedSong.id == song.id) {
                            return false;
                        } else {
                            selectedSong = song;
                            return true;
                        }
                    }

                    return true;
                }

                return false;
            }

            @Override
            public boolean isPlaying() {
                return PlaybackState.isActive(playState);
            }

            @Override
            public void onMenuItemSelected(MenuItem item, Song song) {

                if (item.getItemId() == ViewIds.menu_remove_playlist) {
                    onSongRemoved(song);
                }
            }
        };

        @Override
        public int getItemCount() {
            // An empty list still shows 2 items: the header and the empty-playlist row. Otherwise
            // it is the header plus one row per song.
            if (songs.size() == 0) {
                return 2;
            }

            return 1 + songs.size();
        }

        @Override
        public int getItemViewType(int position) {

            // View types: 1 header, 3 empty row (only at position 1 of an empty list), 2 song row.
            if (position == 0) {
                return 1;
            } else if (position == 1 && songs.size() == 0) {
                return 3;
            }

            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof QueueItemHolder) {
                final QueueItemHolder queueItemHolder = (QueueItemHolder) holder;

                selection.bindSong(queueItemHolder, getSong(position));

                // Touching the handle starts a drag at once, without waiting for a long press.
                // Returning false leaves the event for other handlers.
                queueItemHolder.anchorView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {

                            if (itemTouchHelper != null) {
                                itemTouchHelper.startDrag(queueItemHolder);
                            }
                        }

                        return false;
                    }
                });

                // Manual reordering only applies to the default ascending order
                queueItemHolder.anchorView.setVisibility(sortMode != 0 ||
                        !sortAscending ? View.GONE : View.VISIBLE);
            } else if (holder instanceof EmptyViewHolder) {

                if (((EmptyViewHolder) holder).viewType == 3) {
                    // Stays invisible before the first load so the empty message does not flash
                    // while songs are still loading.
                    holder.itemView.setVisibility(!shown ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 1) {
                // The header row reuses the activity's existing contentView instead of inflating a
                // new view.
                return new EmptyViewHolder(contentView, 1);
            } else if (viewType == 2) {
                return new QueueItemHolder(layoutInflater.inflate(
                        LayoutIds.queue_item, parent, false));
            } else if (viewType == 3) {

                TextView emptyText = (TextView) layoutInflater.inflate(
                        LayoutIds.empty_view, parent, false);

                emptyText.setText(StringRes.no_songs_playlist);

                return new EmptyViewHolder(emptyText, 3);
            }

            // Unknown view types get null; getItemViewType only returns 1, 2 or 3.
            return null;
        }

        public void clearSelection() {
            selectedSong = null;
            notifyDataSetChanged();
        }

        @Override
        public void onDragEnd() {

            // A drag is saved as a single move from its starting index to its final index. For
            // example, dragging adapter row 2 down two places calls onItemMove(2,3) then (3,4),
            // which gives moveFrom 1 and moveTo 3. Dropping a row back where it started leaves the
            // two equal, so nothing is saved.
            if (moveFrom != -1 && moveTo != -1 && moveFrom != moveTo) {
                new MoveSongTask(PlaylistActivity.this, playlist, songs, moveFrom, moveTo)
                        .executeOnExecutor(ThreadPools.EXECUTOR);
            }

            // Resets the indices so the next drag records its own start.
            moveTo = moveFrom = -1;
        }

        @Override
        public boolean onItemMove(int fromPos, int toPos) {
            // Adapter positions are one higher than list indices because of the header, so the
            // header and empty row fall outside the range and are refused.
            int from = fromPos - 1;
            int to = toPos - 1;

            if (from >= 0 && to >= 0 && from < songs.size() && to < songs.size()) {
                // Only the first step of a drag records the start; each later step only moves the
                // target.
                if (moveFrom == -1) moveFrom = from;
                moveTo = to;
                // Swaps in the shared list itself, so the list must be mutable and the shown order
                // follows the drag before it is saved.
                Collections.swap(songs, from, to);
                notifyItemMoved(fromPos, toPos);
                return true;
            }

            return false;
        }

        public Song getSong(int pos) {
            // Converts an adapter position to a list index; the header position and positions past
            // the end give null.
            pos -= 1;

            if (songs != null && pos < songs.size() && pos >= 0) {
                return songs.get(pos);
            } else {
                return null;
            }
        }

        public List<Song> getSongList() {
            return songs;
        }

        @Override
        public String getSectionText(int position) {
            Song song = getSong(position);

            // The fast scroller gets no label for the header row or for songs without a title.
            if (song == null || TextUtils.isEmpty(song.title)) {
                return null;
            } else {
                return AppUtils.getFirstLetter(song.title, false);
            }
        }
    }

    /**
     * Queue-style song row with a drag anchor and a selection highlight.
     */
    public class QueueItemHolder extends PlayerItemHolder implements DragViewHolder {

        public ImageView anchorView;
        public View content;

        public QueueItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View root) {
            super.bindViews(root);

            content = root.findViewById(ViewIds.content);
            anchorView = (ImageView) root.findViewById(ViewIds.anchor);

            anchorView.setImageDrawable(dragHandle);
        }

        @Override
        public void onDragStart() {
            // Tints the row with the theme overlay while it is dragged; onDragEnd makes it
            // transparent again.
            content.setBackgroundColor(anchorColor);
        }

        @Override
        public void onDragEnd() {
            content.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
