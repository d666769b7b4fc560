/*
 * Shows the songs of one folder, which arrives as the "folder" intent extra, in a list with a
 * header row, a fast-scroll section letter, a shuffle button and a sort popup. setupContent reads
 * the folder, starts with an empty song list and installs SongAdapter. refresh loads the folder's
 * songs on a background executor, then on the main thread replaces the list and updates the footer
 * count, total duration, shuffle button and adapter. The static accessors let the inner adapter
 * and tasks read and write the activity's fields. The sort popup stores the key and direction in
 * default shared preferences and calls refresh only when either value changes.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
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

import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.model.Folder;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.AttrRes;
import unnamed.DrawableRes;
import unnamed.EmptyViewHolder;
import unnamed.LayoutIds;
import unnamed.Comparators;
import unnamed.MediaStoreQueries;
import unnamed.MenuIds;
import unnamed.MusicController;
import unnamed.OptionMenuPopup;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.PlayerItemHolder;
import unnamed.PluralStrings;
import unnamed.AppUtils;
import unnamed.SongRowBinder;
import unnamed.SelectionActionMode;
import unnamed.AppRater;
import unnamed.StringRes;
import unnamed.ThreadPools;
import unnamed.ViewIds;

/**
 * Activitate de detaliu pentru un folder conținând piese.
 */
public class FolderActivity extends DetailActivity {

    /**
     * Plain field accessors that the inner adapter, selection callbacks and load task use to reach
     * this activity's state; nothing is copied, so callers get the live list.
     */
    public static Folder getFolder(FolderActivity activity) {
        return activity.folder;
    }

    public static List getSongs(FolderActivity activity) {
        return activity.songs;
    }

    /**
     * Returns the list it just stored, so a caller can assign and use it in one expression.
     */
    public static List setSongs(FolderActivity activity, List list) {
        activity.songs = list;
        return list;
    }

    public static boolean isLoaded(FolderActivity activity) {
        return activity.loaded;
    }

    public static boolean setLoaded(FolderActivity activity, boolean z) {
        activity.loaded = z;
        return z;
    }

    public static SongAdapter getAdapter(FolderActivity activity) {
        return activity.adapter;
    }

    /**
     * Row 0 is the header and rows 1..n are songs offset by one; an empty list gives exactly two
     * rows, the header and an empty-view message in row 1.
     */
    public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionTextProvider {

        /**
         * Binds each song row and receives selection callbacks; after removals the callbacks keep
         * the song list, footer count, total duration, shuffle button and rows in step.
         */
        public final SongRowBinder selector = new SongRowBinder(FolderActivity.this, new SelectionActionMode(FolderActivity.this) {
            @Override
            public void onSongsRemoved(List<Song> removed) {
                // removeAll may drop rows from anywhere in the list, so the whole adapter is
                // redrawn instead of notifying single positions.
                if (FolderActivity.getSongs(FolderActivity.this) != null) {
                    FolderActivity.getSongs(FolderActivity.this).removeAll(removed);
                    footerText.setText(PluralStrings.songCountText(FolderActivity.this.getResources(), FolderActivity.getSongs(FolderActivity.this).size()));
                    updateTotalDuration(FolderActivity.getSongs(FolderActivity.this));
                    SongAdapter.this.notifyDataSetChanged();
                    updateShuffleVisibility();
                }
            }

            @Override
            public void onSelectionUpdated() {
                SongAdapter.this.notifyDataSetChanged();
            }

            @Override
            public List<Song> getAllSongs() { return FolderActivity.getSongs(FolderActivity.this); }
        }) {
            @Override
            public List<Song> getSongList() {
                return FolderActivity.getSongs(FolderActivity.this);
            }

            @Override
            public boolean isSongSelected(Song song) {
                // A row counts as the current song only when its id matches the inherited songId
                // and playback is not stopped, so a stopped track is not highlighted.
                return songId == song.id && playState != PlaybackState.STATE_STOPPED;
            }

            @Override
            public boolean isPlaying() {
                return PlaybackState.isActive(playState);
            }

            @Override
            public void onSongRemoved(Song song) {
                if (FolderActivity.getSongs(FolderActivity.this) != null) {
                    // indexOf finds the first equal song; -1 means the song is not in this
                    // folder's list, so nothing is changed.
                    int index = FolderActivity.getSongs(FolderActivity.this).indexOf(song);
                    if (index != -1) {
                        FolderActivity.getSongs(FolderActivity.this).remove(index);
                        footerText.setText(PluralStrings.songCountText(FolderActivity.this.getResources(), FolderActivity.getSongs(FolderActivity.this).size()));
                        updateTotalDuration(FolderActivity.getSongs(FolderActivity.this));
                        // A single-row removal is only valid while songs remain: removing the last
                        // song keeps the count at 2 (1 + 1 before, header + empty view after) but
                        // turns row 1 from a song into the empty view, which needs a full redraw.
                        if (FolderActivity.getSongs(FolderActivity.this).size() > 0) {
                            // Position 0 is the header row
                            SongAdapter.this.notifyItemRemoved(index + 1);
                        } else {
                            SongAdapter.this.notifyDataSetChanged();
                        }
                        updateShuffleVisibility();
                    }
                }
            }
        };

        /**
         * Maps an adapter position to a list index by subtracting the header: position 3 gives
         * index 2, while position 0 or any position past the end gives null.
         */
        public Song getSongAt(int pos) {
            int songPos = pos - 1;
            if (getSongs(FolderActivity.this) != null && songPos < getSongs(FolderActivity.this).size() && songPos >= 0) {
                return (Song) getSongs(FolderActivity.this).get(songPos);
            }
            return null;
        }

        public List<Song> getSongList() { return getSongs(FolderActivity.this); }

        public final void bindSongHolder(PlayerItemHolder holder, Song song) { selector.bindSong(holder, song); }

        @Override
        public String getSectionText(int pos) {
            Song song = getSongAt(pos);
            return (song == null || TextUtils.isEmpty(song.title)) ? null : AppUtils.getFirstLetter(song.title, false);
        }

        @Override
        public int getItemCount() {
            // With n songs the count is n + 1; with none it is 2, so the empty-view row still
            // appears under the header.
            if (getSongs(FolderActivity.this).size() == 0) {
                return 2;
            }
            return getSongs(FolderActivity.this).size() + 1;
        }

        // 1 = header, 2 = song row, 3 = empty view
        @Override
        public int getItemViewType(int pos) {
            // The header is always type 1; row 1 becomes the empty view (3) only while the list is
            // empty, and every other row is a song (2).
            if (pos == 0) {
                return 1;
            }
            return (pos == 1 && getSongs(FolderActivity.this).size() == 0) ? 3 : 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            // The header holder needs no binding. The empty-view message stays INVISIBLE, keeping
            // its space, until the first load result sets loaded, so "no songs" is not shown
            // before loading.
            if (holder instanceof PlayerItemHolder) {
                bindSongHolder((PlayerItemHolder) holder, getSongAt(pos));
            } else if ((holder instanceof EmptyViewHolder) && ((EmptyViewHolder) holder).viewType == 3) {
                holder.itemView.setVisibility(isLoaded(FolderActivity.this) ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    // The header row wraps the activity's existing contentView instead of
                    // inflating a new view.
                    return new EmptyViewHolder(FolderActivity.this.contentView, 1);
                case 2:
                    return new PlayerItemHolder(FolderActivity.this.layoutInflater.inflate(LayoutIds.song, parent, false));
                case 3:
                    TextView emptyView = (TextView) FolderActivity.this.layoutInflater.inflate(LayoutIds.empty_view, parent, false);
                    emptyView.setText(StringRes.no_songs_folder);
                    return new EmptyViewHolder(emptyView, 3);
                default:
                    // Not reached through getItemViewType, which returns only 1, 2 or 3.
                    return null;
            }
        }
    }

    /**
     * folder comes from the intent; songs is replaced whole by each load result; loaded turns true
     * with the first load result that is applied.
     */
    public Folder folder;
    public List<Song> songs;
    public SongAdapter adapter;
    public AsyncTask<Void, Void, List<Song>> loadTask;
    public boolean loaded;

    @Override
    public int getContentLayout() { return LayoutIds.content_header_mini; }

    @Override
    public String getHeaderTitle() {
        Folder folder = this.folder;
        // Gives an empty title while no folder has been read yet.
        return folder == null ? "" : folder.name;
    }

    @Override
    public boolean canUseSharedTransition() {
        // Fills the header from folder metadata, so the footer uses folder.songCount until the
        // loaded list replaces it; folder must already be set here. Returning false tells the
        // caller not to use a shared transition.
        Drawable folderIcon = AppUtils.getTintedDrawable(this, DrawableRes.ve_folder, AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));
        headerImage.setImageDrawable(folderIcon);
        categoryTitle.setText(getString(StringRes.tracks));
        titleText.setText(folder.name);
        subtitleText.setText(folder.getDisplayPath());
        footerText.setText(PluralStrings.songCountText(getResources(), folder.songCount));
        return false;
    }

    @Override
    public boolean canShowShuffle() { return songs != null && songs.size() > 0; }

    @Override
    public void onShuffleClicked() {
        // Copies the adapter's list so shuffling does not reorder the rows on screen; the sequence
        // is set from the unshuffled order before the shuffled copy is queued from index 0.
        List<Song> songs = new ArrayList<>(adapter.getSongList());
        MusicController controller = getPlayerService();
        if (songs.size() > 0 && controller != null) {
            controller.setSequence(PlaybackQueueHelper.toIds(songs));
            Collections.shuffle(songs, new Random());
            controller.setQueue(songs, 0, true);
            AppRater.showRatingPromptIfDue(this);
        }
    }

    @Override
    public void onSongChanged() {
        // Before the first load there are no song rows to repaint.
        if (adapter != null && loaded) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void refresh() {
        // Cancelling an unfinished earlier load keeps its result from being applied, since
        // AsyncTask skips onPostExecute for a cancelled task.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // The snapshot is taken on the main thread so the background comparison never reads the
        // list while it is being changed.
        final List<Song> current = songs == null ? null : new ArrayList<>(songs);
        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            public List<Song> doInBackground(Void... params) {
                List<Song> load = MediaStoreQueries.getFolderSongs(FolderActivity.this, getFolder(FolderActivity.this), false);
                // null means the list is unchanged and nothing has to be updated
                if (!load.isEmpty() && Comparators.songListsEqual(load, current)) {
                    return null;
                }
                return load;
            }

            @Override
            public void onPostExecute(List<Song> songsList) {
                // A null result means nothing changed, so no view is touched.
                if (songsList != null) {
                    setSongs(FolderActivity.this, songsList);
                    // The footer may not exist when the result arrives, so it is updated only if
                    // present.
                    if (footerText != null) {
                        footerText.setText(PluralStrings.songCountText(getResources(), getSongs(FolderActivity.this).size()));
                    }
                    updateTotalDuration(getSongs(FolderActivity.this));
                    // The first applied result marks the list loaded and shows the shuffle button;
                    // later results only recheck its visibility, for example after the list
                    // empties.
                    if (!isLoaded(FolderActivity.this)) {
                        setLoaded(FolderActivity.this, true);
                        showShuffleFab();
                    } else {
                        updateShuffleVisibility();
                    }
                    if (getAdapter(FolderActivity.this) != null) {
                        getAdapter(FolderActivity.this).notifyDataSetChanged();
                    }
                }
            }
        };
        // Runs on ThreadPools.EXECUTOR instead of AsyncTask's default serial executor.
        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        // Without a folder the activity finishes and returns before the adapter exists, which is
        // why onSongChanged and onPostExecute check adapter for null.
        folder = (Folder) AppUtils.getParcelableExtra(getIntent(), "folder");
        if (folder == null) {
            finish();
            return;
        }
        // An empty list until the first load, so getItemCount and canShowShuffle work from the
        // first layout.
        songs = Collections.emptyList();
        inflateHeader(recyclerView);
        adapter = new SongAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the sort action, which onOptionsItemSelected opens as a popup.
        getMenuInflater().inflate(MenuIds.sort_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_sort) {
            // Two option groups: sort keys, created with 0 as their second argument, and
            // directions, created with 1.
            List<List<OptionMenuPopup.MenuOption>> options = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> sortOptions = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> orderOptions = new ArrayList<>();
            options.add(sortOptions);
            options.add(orderOptions);
            final OptionMenuPopup.MenuOption alpha = new OptionMenuPopup.MenuOption(ViewIds.sort_alpha, 0, StringRes.sort_alpha);
            final OptionMenuPopup.MenuOption album = new OptionMenuPopup.MenuOption(ViewIds.sort_album, 0, StringRes.album_uppercase);
            final OptionMenuPopup.MenuOption artist = new OptionMenuPopup.MenuOption(ViewIds.sort_artist, 0, StringRes.artist_uppercase);
            final OptionMenuPopup.MenuOption dateOption = new OptionMenuPopup.MenuOption(ViewIds.sort_date, 0, StringRes.date_added);
            final OptionMenuPopup.MenuOption fileOption = new OptionMenuPopup.MenuOption(ViewIds.sort_file, 0, StringRes.file_name);
            final OptionMenuPopup.MenuOption durationOption = new OptionMenuPopup.MenuOption(ViewIds.sort_duration, 0, StringRes.duration);
            sortOptions.add(alpha);
            sortOptions.add(album);
            sortOptions.add(artist);
            sortOptions.add(dateOption);
            sortOptions.add(fileOption);
            sortOptions.add(durationOption);
            final OptionMenuPopup.MenuOption asc = new OptionMenuPopup.MenuOption(ViewIds.sort_asc, 1, StringRes.ascending);
            final OptionMenuPopup.MenuOption desc = new OptionMenuPopup.MenuOption(ViewIds.sort_desc, 1, StringRes.descending);
            orderOptions.add(asc);
            orderOptions.add(desc);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored codes are 0 title, 1 album, 2 artist, 3 date added, 4 file name, 5 duration;
            // any other stored value checks the title option.
            int savedSort = prefs.getInt("folderSort", 0);
            switch (savedSort) {
                case 0:
                default:
                    alpha.setChecked(true);
                    break;
                case 1:
                    album.setChecked(true);
                    break;
                case 2:
                    artist.setChecked(true);
                    break;
                case 3:
                    dateOption.setChecked(true);
                    break;
                case 4:
                    fileOption.setChecked(true);
                    break;
                case 5:
                    durationOption.setChecked(true);
                    break;
            }
            // Ascending is the default when no direction has been stored.
            if (prefs.getBoolean("folderSortAsc", true)) {
                asc.setChecked(true);
            } else {
                desc.setChecked(true);
            }
            OptionMenuPopup popup = new OptionMenuPopup(this, StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {

                @Override
                public void onOptionSelected(int optionId) {
                    // Maps the chosen option back to the same codes; a direction choice leaves
                    // sort null and a key choice leaves ascBool null, so each selection changes
                    // only one setting.
                    Integer sort;
                    Boolean ascBool = null;
                    boolean refresh = false;
                    if (optionId == ViewIds.sort_album) {
                        sort = 1;
                    } else if (optionId == ViewIds.sort_artist) {
                        sort = 2;
                    } else if (optionId == ViewIds.sort_file) {
                        sort = 4;
                    } else if (optionId == ViewIds.sort_date) {
                        sort = 3;
                    } else if (optionId == ViewIds.sort_alpha) {
                        sort = 0;
                    } else if (optionId == ViewIds.sort_duration) {
                        sort = 5;
                    } else {
                        sort = null;
                    }
                    if (optionId == ViewIds.sort_asc) {
                        ascBool = true;
                    } else if (optionId == ViewIds.sort_desc) {
                        ascBool = false;
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FolderActivity.this);
                    // Current values are read again so a selection that matches them causes no
                    // write and no reload.
                    int currentSort = prefs.getInt("folderSort", 0);
                    boolean currentAsc = prefs.getBoolean("folderSortAsc", true);
                    // Example: stored key 2, user picks artist, sort is 2, so nothing is written;
                    // picking album writes 1 and triggers a reload.
                    if (sort != null && sort != currentSort) {
                        prefs.edit().putInt("folderSort", sort).apply();
                        refresh = true;
                    }
                    if (ascBool != null && ascBool != currentAsc) {
                        prefs.edit().putBoolean("folderSortAsc", ascBool.booleanValue()).apply();
                        refresh = true;
                    }
                    if (refresh) {
                        FolderActivity.this.refresh();
                    }
                }
            }, options);
            // The popup is shown only when a toolbar exists, but the item is still reported as
            // handled.
            if (toolbar != null) {
                popup.showBelow(toolbar);
            }
            return true;
        }
        // Items other than sort are passed to the parent activity.
        return super.onOptionsItemSelected(item);
    }
}
