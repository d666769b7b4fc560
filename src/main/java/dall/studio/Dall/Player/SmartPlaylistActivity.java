/*
 * Shows the songs of a smart playlist taken from the launching intent as a list with a header row,
 * and lets the user shuffle-play them, re-sort them (type 0 only) and remove songs. setupContent
 * reads the playlist and installs SongAdapter over an empty list. refresh then loads the songs on
 * a background executor and swaps them into the shared songs field on the main thread. SongAdapter
 * reads that same field directly, so every change to it must be followed by a notify call. The
 * single-row and multi-select removal paths both shrink the list and delete the song from
 * favorites or play history, chosen by playlist.type.
 */
package dall.studio.Dall.Player;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.model.SmartPlaylist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.AttrRes;
import unnamed.AppRater;
import unnamed.DrawableRes;
import unnamed.EmptyViewHolder;
import unnamed.FavoritesDb;
import unnamed.LayoutIds;
import unnamed.Comparators;
import unnamed.MenuIds;
import unnamed.MusicController;
import unnamed.OptionMenuPopup;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.PlayerItemHolder;
import unnamed.PluralStrings;
import unnamed.AppUtils;
import unnamed.SelectionActionMode;
import unnamed.SongRowBinder;
import unnamed.SmartPlaylistDao;
import unnamed.StringRes;
import unnamed.ThreadPools;
import unnamed.ViewIds;

public class SmartPlaylistActivity extends DetailActivity {
    /**
     * Read from the intent in setupContent; if it is absent the activity finishes before any
     * adapter is created.
     */
    public SmartPlaylist playlist;
    /**
     * The live list the adapter and selection helper read. It starts as an empty list and is
     * replaced by each changed refresh result, or shrunk in place by the removal handlers.
     */
    public List<Song> songs;
    public SongAdapter adapter;
    /**
     * The most recent load; refresh cancels it if it has not finished before starting a new one.
     */
    public AsyncTask<Void, Void, List<Song>> loadTask;
    /**
     * Stays false until the first non-null refresh result arrives. It gates row updates on song
     * change, the first showing of the shuffle button and the visibility of the empty-list
     * message.
     */
    public boolean loaded;

    @Override
    public int getContentLayout() {
        return LayoutIds.content_header_mini;
    }

    @Override
    public String getHeaderTitle() {
        return playlist == null ? "" : playlist.name;
    }

    @Override
    public boolean canUseSharedTransition() {
        // Fills the header views directly and returns false. The subtitle uses the count stored in
        // the playlist object until refresh replaces it with songs.size().
        Drawable icon = AppUtils.getTintedDrawable(this, DrawableRes.ve_playlist, AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));
        headerImage.setImageDrawable(icon);
        categoryTitle.setText(getString(StringRes.tracks));
        titleText.setText(getHeaderTitle());
        subtitleText.setText(PluralStrings.songCountText(getResources(), playlist.songCount));
        footerText.setVisibility(View.GONE);
        return false;
    }

    @Override
    public boolean canShowShuffle() {
        return songs != null && songs.size() > 0;
    }

    @Override
    public void onShuffleClicked() {
        // Copies the adapter list so the shuffle below does not reorder the rows on screen.
        List<Song> list = new ArrayList<>(adapter.getSongList());

        MusicController service = getPlayerService();
        if (list.size() > 0 && service != null) {
            // The unshuffled order is handed over as ids before the copy is shuffled and queued
            // from index 0.
            service.setSequence(PlaybackQueueHelper.toIds(list));

            Collections.shuffle(list, new Random());
            service.setQueue(list, 0, true);
            AppRater.showRatingPromptIfDue(this);
        }
    }

    @Override
    public void onSongChanged() {
        // Rebinds rows so the playing-song highlight from isSongSelected follows the player;
        // before the first load there is nothing to update.
        if (adapter != null && loaded) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // Snapshot taken on the main thread, so the background comparison does not read the live
        // list while removal handlers may be editing it.
        final List<Song> current = songs == null ? null : new ArrayList<>(songs);
        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            public List<Song> doInBackground(Void... voids) {
                // Runs off the main thread and compares against a copy of the songs field taken
                // when the refresh started.
                List<Song> list = SmartPlaylistDao.getSmartPlaylistSongs(SmartPlaylistActivity.this, playlist.type);
                // Returning null means "unchanged" and makes onPostExecute do nothing. An empty
                // result is always returned, even when it matches the empty starting list, so that
                // an empty playlist still sets loaded and reveals the empty message. Example:
                // current [A, B] and loaded [A, B] gives null; loaded [A] is returned.
                if ((list != null && list.isEmpty())
                        || !Comparators.songListsEqual(list, current)) {
                    return list;
                }
                return null;
            }

            @Override
            public void onPostExecute(List<Song> result) {
                // A null result leaves songs, the header and loaded untouched.
                if (result != null) {
                    songs = result;
                    if (subtitleText != null) {
                        subtitleText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                    }
                    updateTotalDuration(songs);
                    // The first result shows the shuffle button; later results only update its
                    // visibility, for example after the list became empty.
                    if (!loaded) {
                        loaded = true;
                        showShuffleFab();
                    } else {
                        updateShuffleVisibility();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        // The parent setup runs first because recyclerView and the header views used below come
        // from it.
        super.setupContent(savedInstanceState);

        playlist = (SmartPlaylist) AppUtils.getParcelableExtra(getIntent(), "playlist");
        // Without a playlist the method returns before adapter is set, which is why other methods
        // check adapter for null.
        if (playlist == null) {
            finish();
            return;
        }

        // Gives getItemCount a non-null list to size before the first load completes.
        songs = Collections.emptyList();

        inflateHeader(recyclerView);

        adapter = new SongAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Only type 0 playlists get the sort menu; other types keep their own order.
        if (playlist != null && playlist.type == 0) {
            getMenuInflater().inflate(MenuIds.sort_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_sort && playlist != null && playlist.type == 0) {
            // Two option groups: what to sort by, and the direction.
            List<List<OptionMenuPopup.MenuOption>> groups = new ArrayList<>();

            List<OptionMenuPopup.MenuOption> subject = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> mode = new ArrayList<>();
            groups.add(subject);
            groups.add(mode);

            OptionMenuPopup.MenuOption alpha = new OptionMenuPopup.MenuOption(ViewIds.sort_alpha, 0, StringRes.sort_alpha);
            OptionMenuPopup.MenuOption album = new OptionMenuPopup.MenuOption(ViewIds.sort_album, 0, StringRes.album_uppercase);
            OptionMenuPopup.MenuOption artist = new OptionMenuPopup.MenuOption(ViewIds.sort_artist, 0, StringRes.artist_uppercase);
            OptionMenuPopup.MenuOption folder = new OptionMenuPopup.MenuOption(ViewIds.sort_folder, 0, StringRes.folder_uppercase);
            OptionMenuPopup.MenuOption duration = new OptionMenuPopup.MenuOption(ViewIds.sort_duration, 0, StringRes.duration);

            subject.add(alpha);
            subject.add(album);
            subject.add(artist);
            subject.add(folder);
            subject.add(duration);

            OptionMenuPopup.MenuOption asc = new OptionMenuPopup.MenuOption(ViewIds.sort_asc, 1, StringRes.ascending);
            OptionMenuPopup.MenuOption desc = new OptionMenuPopup.MenuOption(ViewIds.sort_desc, 1, StringRes.descending);

            mode.add(asc);
            mode.add(desc);

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored codes 0 to 4 mean title, album, artist, folder and duration; any other stored
            // value checks the title option.
            final int sort = p.getInt("favoriteSort", 0);

            switch (sort) {
                case 4:
                    duration.setChecked(true);
                    break;
                case 3:
                    folder.setChecked(true);
                    break;
                case 2:
                    artist.setChecked(true);
                    break;
                case 1:
                    album.setChecked(true);
                    break;
                default:
                    alpha.setChecked(true);
                    break;
            }

            // Direction defaults to ascending when never saved.
            final boolean asc1 = p.getBoolean("favoriteSortAsc", true);
            if (asc1) {
                asc.setChecked(true);
            } else {
                desc.setChecked(true);
            }

            OptionMenuPopup popup = new OptionMenuPopup(this, StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                @Override
                public void onOptionSelected(int which) {
                    // A selection matches either a subject option or a direction option, so at
                    // most one of these stays non-null and only that preference can change.
                    Integer newSort = null;
                    Boolean newOrder = null;
                    if (which == ViewIds.sort_alpha) {
                        newSort = 0;
                    } else if (which == ViewIds.sort_album) {
                        newSort = 1;
                    } else if (which == ViewIds.sort_artist) {
                        newSort = 2;
                    } else if (which == ViewIds.sort_folder) {
                        newSort = 3;
                    } else if (which == ViewIds.sort_duration) {
                        newSort = 4;
                    }
                    if (which == ViewIds.sort_asc) {
                        newOrder = Boolean.TRUE;
                    } else if (which == ViewIds.sort_desc) {
                        newOrder = Boolean.FALSE;
                    }

                    // Preferences are read again at selection time instead of reusing the values
                    // captured when the popup was built.
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SmartPlaylistActivity.this);

                    final int sort = p.getInt("favoriteSort", 0);
                    final boolean asc = p.getBoolean("favoriteSortAsc", true);

                    boolean changed = false;

                    // Example: stored sort 1, user picks artist, so newSort is 2, it is saved and
                    // refresh runs; picking album again changes nothing and skips refresh.
                    if (newSort != null && newSort != sort) {
                        p.edit().putInt("favoriteSort", newSort).apply();
                        changed = true;
                    }
                    if (newOrder != null && newOrder != asc) {
                        p.edit().putBoolean("favoriteSortAsc", newOrder).apply();
                        changed = true;
                    }
                    if (changed) {
                        refresh();
                    }
                }
            }, groups);
            // With no toolbar the popup is not shown, but the item still counts as handled.
            if (toolbar != null) {
                popup.showBelow(toolbar);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter position 0 is the header row and songs occupy positions 1 to n; an empty list shows
     * one message row at position 1 instead.
     */
    public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionTextProvider {

        /**
         * Row binding and multi-select action mode; the overrides route removals to the playlist's
         * storage and keep the shown list in step.
         */
        public final SongRowBinder selection = new SongRowBinder(SmartPlaylistActivity.this, new SelectionActionMode(SmartPlaylistActivity.this) {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == ViewIds.selection_remove_favorite) {
                    // Passes the selected songs to onSongsRemoved, which removes them from
                    // their source and from the list. Then the action mode ends.
                    onSongsRemoved(getSongs());
                    finishActionMode();
                    return true;
                }
                return super.onActionItemClicked(mode, item);
            }

            @Override
            public List<Song> getAllSongs() {
                // Returns the live list, not a copy.
                return SmartPlaylistActivity.this.songs;
            }

            @Override
            public void onSongsRemoved(List<Song> list) {
                // Type 0 removes the favorite by path, types 1 and 2 delete play history, and
                // other types only drop songs from the shown list. Songs with no path skip storage
                // but are still removed from the list below.
                for (Song song: list) {
                    if (playlist != null && song != null && !TextUtils.isEmpty(song.path)) {
                        if (playlist.type == 0) {
                            FavoritesDb.removeFavorite(getDatabaseHelper(), song.path);
                        } else if (playlist.type == 2 || playlist.type == 1) {
                            SmartPlaylistDao.removePlayHistory(getDatabaseHelper(), song);
                        }
                    }
                }
                if (songs != null) {
                    songs.removeAll(list);
                    subtitleText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                    updateTotalDuration(songs);
                    // A full rebind is used because the removed rows may be scattered across the
                    // list.
                    SongAdapter.this.notifyDataSetChanged();
                    updateShuffleVisibility();
                }
            }

            @Override
            public void onSelectionUpdated() {
                SongAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void addPlaybackMenuItems(Menu menu) {
                // Favorites get a fixed set of four overflow items, including remove from
                // favorites; other types keep the default items.
                if (playlist != null && playlist.type == 0) {
                    MenuItem add = menu.add(Menu.NONE, ViewIds.selection_play, 0, StringRes.play);
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setContentDescription(add, getText(StringRes.play));
                    add = menu.add(Menu.NONE, ViewIds.selection_add_playlist, 0, StringRes.add_to_playlist);
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setContentDescription(add, getText(StringRes.add_to_playlist));
                    add = menu.add(Menu.NONE, ViewIds.selection_add_queue, 0, StringRes.add_to_queue);
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setContentDescription(add, getText(StringRes.add_to_queue));
                    add = menu.add(Menu.NONE, ViewIds.selection_remove_favorite, 0, StringRes.remove_from_favorites);
                    add.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    MenuItemCompat.setContentDescription(add, getText(StringRes.remove_from_favorites));
                } else {
                    super.addPlaybackMenuItems(menu);
                }
            }
        }) {
            @Override
            public boolean isPlaying() {
                return PlaybackState.isActive(playState);
            }

            @Override
            public void onSongRemoved(Song song) {
                // Same storage rule as the multi-select path.
                if (playlist != null && song != null && !TextUtils.isEmpty(song.path)) {
                    if (playlist.type == 0) {
                        FavoritesDb.removeFavorite(getDatabaseHelper(), song.path);
                    } else if (playlist.type == 2 || playlist.type == 1) {
                        SmartPlaylistDao.removePlayHistory(getDatabaseHelper(), song);
                    }
                }
                if (songs != null) {
                    // Removing by index gives the exact row to animate instead of a full rebind.
                    int pos = songs.indexOf(song);
                    if (pos != -1) {
                        songs.remove(pos);

                        subtitleText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                        updateTotalDuration(songs);

                        // adapter positions are shifted by one for the header row
                        if (songs.size() > 0) {
                            SongAdapter.this.notifyItemRemoved(pos + 1);
                        } else {
                            SongAdapter.this.notifyDataSetChanged();
                        }

                        updateShuffleVisibility();
                    }
                }
            }

            @Override
            public void onMenuItemSelected(MenuItem menuItem, Song song) {
                // Only the remove-from-favorites item is handled here; it is added only for
                // favorites in onPrepareMenu.
                if (menuItem.getItemId() == ViewIds.menu_remove_favorite) {
                    onSongRemoved(song);
                }
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                if (playlist != null && playlist.type == 0) {
                    MenuItem add = menu.add(Menu.NONE, ViewIds.menu_remove_favorite, 0, StringRes.remove_from_favorites);
                    MenuItemCompat.setContentDescription(add, getText(StringRes.remove_from_favorites));
                }
            }

            @Override
            public List<Song> getSongList() {
                return songs;
            }

            @Override
            public boolean canDelete() {
                // Favorites cannot be deleted from this screen; other types use the default rule.
                if (playlist != null && playlist.type == 0) {
                    return false;
                }
                return super.canDelete();
            }

            @Override
            public boolean isSongSelected(Song song) {
                // Marks the row whose id matches the current song, unless playback is stopped.
                return songId == song.id && playState != PlaybackState.STATE_STOPPED;
            }
        };

        public final void bindSongViewHolder(PlayerItemHolder holder, Song song) {
            selection.bindSong(holder, song);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Type 1 wraps the existing content view as the header, type 2 is a song row, type 3
            // is the empty message; any other type yields null.
            switch (type) {
                case 1:
                    return new EmptyViewHolder(contentView, type);
                case 2:
                    View view = layoutInflater.inflate(LayoutIds.song, parent, false);
                    return new PlayerItemHolder(view);
                case 3:
                    TextView textView = (TextView) layoutInflater.inflate(LayoutIds.empty_view, parent, false);
                    textView.setText(getEmptyMessageId());

                    return new EmptyViewHolder(textView, type);
            }

            return null;
        }

        public final int getEmptyMessageId() {
            // Type 0 is favorites, 3 newly added, 1 and 2 history; any other type uses the generic
            // playlist message.
            int emptyMessageId = StringRes.no_songs_playlist;
            switch (playlist.type) {
                case 0:
                    emptyMessageId = StringRes.no_songs_favorites;
                    break;
                case 3:
                    emptyMessageId = StringRes.no_newly_added;
                    break;
                case 1:
                case 2:
                    emptyMessageId = StringRes.no_history;
                    break;
            }
            return emptyMessageId;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlayerItemHolder) {
                bindSongViewHolder((PlayerItemHolder) holder, getSong(position));
            } else if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder h = (EmptyViewHolder)holder;
                if (h.viewType == 3) {
                    // INVISIBLE keeps the row's space but hides the message while the first load
                    // is still running.
                    h.itemView.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        public Song getSong(int position) {
            // position 0 is the header row
            position--;

            if (songs != null  && position < songs.size() && position >= 0) {
                return songs.get(position);
            }
            return null;
        }

        public List<Song> getSongList() {
            return songs;
        }

        @Override
        public int getItemCount() {
            // Example: 0 songs gives 2 rows (header and message), 3 songs gives 4 rows.
            if (songs.size() == 0) {
                return 2;
            }
            return songs.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            }
            // Position 1 is the message row only when there are no songs; every other position
            // past the header is a song row.
            if (position == 1 && songs.size() == 0) {
                return 3;
            }
            return 2;
        }

        @Override
        public String getSectionText(int position) {
            // The fast scroller shows the title's first letter; header and empty rows give null.
            Song s = getSong(position);
            if (s != null && !TextUtils.isEmpty(s.title)) {
                return AppUtils.getFirstLetter(s.title, false);
            }

            return null;
        }
    }
}
