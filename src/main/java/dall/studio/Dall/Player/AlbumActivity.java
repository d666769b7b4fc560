/*
 * Shows one album's songs on a detail screen. The track list is loaded off the main thread, sorted
 * by the "albumSort" and "albumAsc" shared preferences, and served to a RecyclerView adapter whose
 * position 0 is the header row. setupContent reads the album from the intent's "album" extra and
 * finishes if it is missing. Otherwise it prepares the placeholder, an empty song list, the header
 * and the adapter. refresh swaps in a new list on the main thread and sets loaded, which gates the
 * empty view and the shuffle button. The sort popup and the tag editor result both feed back into
 * refresh or the header.
 */
package dall.studio.Dall.Player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.DrawableRes;
import unnamed.EmptyViewHolder;
import unnamed.LayoutIds;
import unnamed.MediaStoreQueries;
import unnamed.Comparators;
import unnamed.MenuIds;
import unnamed.MusicController;
import unnamed.ViewIds;
import unnamed.AppRater;
import unnamed.SelectionActionMode;
import unnamed.ArtistPickerTask;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.PlaybackQueueHelper;
import unnamed.PlayerItemHolder;
import unnamed.PlaybackState;
import unnamed.SongRowBinder;
import unnamed.AppUtils;
import unnamed.OptionMenuPopup;
import unnamed.PluralStrings;
import unnamed.AttrRes;

public class AlbumActivity extends DetailActivity {
    /**
     * Set from the intent in setupContent and replaced when the tag editor returns an edited
     * album.
     */
    public Album album;
    /**
     * Shared by the load task, the adapter and the selection callbacks. It starts empty and is
     * replaced as a whole by each delivered load.
     */
    public List<Song> songs;
    public AlbumAdapter adapter;
    /**
     * False until the first load delivers a list. Until then the empty-state row stays invisible
     * and the shuffle button has not been shown.
     */
    public boolean loaded;
    /**
     * Holds the most recent load so refresh can cancel it before starting another.
     */
    public AsyncTask<Void, Void, List<Song>> loadTask;
    public Drawable placeholderDrawable;

    @Override
    public String getHeaderTitle() {
        // Returns an empty string while no album has been set yet.
        return album == null ? "" : album.title;
    }

    @Override
    public boolean canUseSharedTransition() {
        // Returns true only when a bitmap is available immediately, because the header image is
        // then set before the transition runs. Otherwise the loader displays into headerImage with
        // the placeholder.
        boolean canUseTransition = false;
        if (isShowArtwork()) {
            Bitmap bitmap = imageLoader.loadAlbumBitmap(album, true);
            if (bitmap != null) {
                canUseTransition = true;
                headerImage.setImageBitmap(bitmap);
            } else {
                imageLoader.displayAlbumWithDrawable(album, null, headerImage, placeholderDrawable, true, false, true);
            }
        } else {
            headerImage.setImageDrawable(placeholderDrawable);
        }
        // The footer count comes from album.songCount in the parcel until a finished load
        // overwrites it with the real list size.
        categoryTitle.setText(getString(StringRes.tracks));
        titleText.setText(album.title);
        subtitleText.setText(album.artist);
        footerText.setText(PluralStrings.songCountText(getResources(), album.songCount));
        return canUseTransition;
    }

    @Override
    public boolean canShowShuffle() {
        // Shuffle is offered only once a non-empty list has been loaded.
        return songs != null && songs.size() > 0;
    }

    @Override
    public void onShuffleClicked() {
        // Works on a copy so shuffling cannot reorder the adapter's list. The sequence gets the
        // ids in list order before the shuffle, and the queue then starts at index 0 of the
        // shuffled copy. For example, songs A,B,C give sequence A,B,C and a queue such as C,A,B
        // starting at C.
        List<Song> trackList = new ArrayList<>(adapter.getSongs());
        MusicController binder = getPlayerService();
        if (trackList.size() > 0 && binder != null) {
            binder.setSequence(PlaybackQueueHelper.toIds(trackList));
            Collections.shuffle(trackList, new Random());
            binder.setQueue(trackList, 0, true);
            AppRater.showRatingPromptIfDue(this);
        }
    }

    @Override
    public void onSongChanged() {
        // Redraws rows so isSongSelected reflects the new song. Before the first load there is
        // nothing to redraw.
        if (adapter != null && loaded) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        // Cancelling an unfinished earlier load stops it from reaching onPostExecute, so an older
        // result cannot overwrite a newer one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // The snapshot is taken on the main thread so the background comparison does not read
        // songs while it may change. It is null if songs was never set.
        final List<Song> current = songs == null ? null : new ArrayList<>(songs);
        loadTask = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            public List<Song> doInBackground(Void... args) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AlbumActivity.this);
                // These are the same keys and defaults the sort popup reads and writes. The value
                // is an index from 0 to 4 plus a direction flag.
                int sortBy = preferences.getInt("albumSort", 0);
                boolean asc = preferences.getBoolean("albumAsc", true);
                List<Song> songList = MediaStoreQueries.getAlbumSongs(AlbumActivity.this, album, sortBy, asc);
                // an unchanged result needs no redraw
                if (!songList.isEmpty() && Comparators.songListsEqual(songList, current)) {
                    // Null tells onPostExecute to leave songs, footer and adapter untouched. An
                    // empty result is never treated as unchanged, so it is always delivered.
                    return null;
                }
                return songList;
            }

            @Override
            public void onPostExecute(List<Song> songList) {
                // Runs on the main thread, so replacing songs here cannot race the adapter.
                if (songList != null) {
                    songs = songList;
                    if (footerText != null) {
                        footerText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                    }
                    updateTotalDuration(songs);
                    // The first delivery marks the screen loaded and shows the shuffle button.
                    // Later deliveries only recheck its visibility, for example after the list
                    // became empty.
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
        };
        // Runs on the shared executor instead of AsyncTask's default serial one.
        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        // Without an album nothing on this screen can be built, so the activity closes before any
        // field that depends on it is set.
        album = (Album) AppUtils.getParcelableExtra(getIntent(), "album");
        if (album == null) {
            finish();
            return;
        }
        placeholderDrawable = AppUtils.getTintedDrawable(this, DrawableRes.ve_album_micro,
                AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));
        // With an empty list the adapter reports two rows, the header and the empty-state row,
        // until the first load arrives.
        songs = Collections.emptyList();
        inflateHeader(recyclerView);
        adapter = new AlbumAdapter();
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 103 is the request code that onOptionsItemSelected uses to start TagAlbumActivity.
        if (requestCode == 103 && resultCode == RESULT_OK && data != null) {
            Album modified = (Album) AppUtils.getParcelableExtra(data, "album");
            if (modified != null) {
                // update album
                album = modified;
                // Writing the edited album back into the intent means a later read of the "album"
                // extra, such as in setupContent on recreation, sees the edit.
                AppUtils.putParcelableExtra(getIntent(), "album", album);
                imageLoader.displayAlbumWithDrawable(album, null, headerImage, placeholderDrawable, true, false, true);
                titleText.setText(album.title);
                subtitleText.setText(album.artist);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.sort_menu, menu);
        // Both items are added in code and set to SHOW_AS_ACTION_NEVER, so they stay in the
        // overflow menu. Their tooltip text repeats the title.
        MenuItem artistMI = menu.add(0, ViewIds.menu_artist, 0, StringRes.artist_uppercase);
        artistMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(artistMI, getText(StringRes.artist_uppercase));
        MenuItem menuTag = menu.add(0, ViewIds.menu_edit_tag, 0, StringRes.edit_tags);
        menuTag.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(menuTag, getText(StringRes.edit_tags));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_edit_tag) {
            if (album != null) {
                Intent intent = new Intent(this, TagAlbumActivity.class);
                AppUtils.putParcelableExtra(intent, "album", album);
                // The edited album comes back through onActivityResult.
                startActivityForResult(intent, 103);
            }
            return true;
        } else if (item.getItemId() == ViewIds.menu_artist) {
            if (album != null) {
                // The task gets album.artistId. Its callback opens ArtistActivity only when a
                // non-null artist comes back.
                new ArtistPickerTask(this, album.artistId, 9) {
                    @Override
                    public void onArtistLoaded(Artist artist) {
                        if (artist != null) {
                            Intent intent = new Intent(AlbumActivity.this, ArtistActivity.class);
                            AppUtils.putParcelableExtra(intent, "artist", artist);
                            startActivity(intent);
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            }
            return true;
        } else if (item.getItemId() == ViewIds.menu_sort) {
            List<OptionMenuPopup.MenuOption> sortOptions = new ArrayList<>();
            // Two radio groups are built: the first holds the sort fields and the second the
            // direction. The second MenuOption argument is 0 for field options and 1 for direction
            // options.
            List<List<OptionMenuPopup.MenuOption>> optionGroups = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> radioOptions = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> radioOrderOptions = new ArrayList<>();
            optionGroups.add(radioOptions);
            optionGroups.add(radioOrderOptions);

            OptionMenuPopup.MenuOption sortDefault = new OptionMenuPopup.MenuOption(ViewIds.sort_default,
                    0, StringRes.default_value);
            OptionMenuPopup.MenuOption sortNumber = new OptionMenuPopup.MenuOption(ViewIds.sort_track,
                    0, getString(StringRes.track_uppercase) + " #");
            OptionMenuPopup.MenuOption sortTitle = new OptionMenuPopup.MenuOption(ViewIds.sort_alpha,
                    0, StringRes.sort_alpha);
            OptionMenuPopup.MenuOption sortDuration = new OptionMenuPopup.MenuOption(ViewIds.sort_duration,
                    0, StringRes.duration);
            OptionMenuPopup.MenuOption sortDateAdded = new OptionMenuPopup.MenuOption(ViewIds.sort_file,
                    0, StringRes.file_name);

            OptionMenuPopup.MenuOption sortAsc = new OptionMenuPopup.MenuOption(ViewIds.sort_asc,
                    1, StringRes.ascending);
            OptionMenuPopup.MenuOption sortDesc = new OptionMenuPopup.MenuOption(ViewIds.sort_desc,
                    1, StringRes.descending);

            sortOptions.add(sortDefault);
            sortOptions.add(sortNumber);
            sortOptions.add(sortTitle);
            sortOptions.add(sortDuration);
            sortOptions.add(sortDateAdded);
            radioOptions.addAll(sortOptions);
            radioOrderOptions.add(sortAsc);
            radioOrderOptions.add(sortDesc);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored index maps to the options: 1 is track number, 2 title, 3 duration, 4 file
            // name. 0 or any unknown value checks Default, so exactly one field option starts
            // checked.
            int sortOption = preferences.getInt("albumSort", 0);
            switch (sortOption) {
                case 1:
                    sortNumber.setChecked(true);
                    break;
                case 2:
                    sortTitle.setChecked(true);
                    break;
                case 3:
                    sortDuration.setChecked(true);
                    break;
                case 4:
                    sortDateAdded.setChecked(true);
                    break;
                default:
                    sortDefault.setChecked(true);
                    break;
            }
            // The direction defaults to ascending, matching the default used when loading.
            boolean isAsc = preferences.getBoolean("albumAsc", true);
            if (isAsc) {
                sortAsc.setChecked(true);
            } else {
                sortDesc.setChecked(true);
            }

            OptionMenuPopup optionMenuPopup = new OptionMenuPopup(this, StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                @Override
                public void onOptionSelected(int itemId) {
                    // A null value means the tapped item did not belong to that group, so that
                    // preference is left alone.
                    Integer sortBy = null;
                    Boolean ascending = null;
                    if (itemId == ViewIds.sort_track) {
                        sortBy = 1;
                    } else if (itemId == ViewIds.sort_default) {
                        sortBy = 0;
                    } else if (itemId == ViewIds.sort_alpha) {
                        sortBy = 2;
                    } else if (itemId == ViewIds.sort_duration) {
                        sortBy = 3;
                    } else if (itemId == ViewIds.sort_file) {
                        sortBy = 4;
                    }
                    if (itemId == ViewIds.sort_asc) {
                        ascending = true;
                    } else if (itemId == ViewIds.sort_desc) {
                        ascending = false;
                    }
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AlbumActivity.this);
                    boolean isChanged = false;
                    int sortPres = preferences.getInt("albumSort", 0);
                    boolean isAscPres = preferences.getBoolean("albumAsc", true);
                    // A preference is written only when it differs from the stored value, and
                    // refresh runs only if something changed. For example, with 0 stored, tapping
                    // Duration stores 3 and reloads. Tapping the option that is already checked
                    // does nothing.
                    if (sortBy != null && sortBy != sortPres) {
                        preferences.edit().putInt("albumSort", sortBy).apply();
                        isChanged = true;
                    }
                    if (ascending != null && ascending != isAscPres) {
                        preferences.edit().putBoolean("albumAsc", ascending).apply();
                        isChanged = true;
                    }
                    if (isChanged) {
                        refresh();
                    }
                }
            }, optionGroups);

            // The popup opens only when a toolbar exists to anchor it.
            if (toolbar != null) {
                optionMenuPopup.showBelow(toolbar);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshArtwork() {
        super.refreshArtwork();
        // Both checks guard calls that arrive before setupContent has set the album and header.
        if (album != null && headerImage != null) {
            imageLoader.displayAlbumWithDrawable(album, null, headerImage, placeholderDrawable, true, false, true);
        }
    }

    public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements FastScroller.SectionTextProvider {
        /**
         * Binds each song row. The selection callbacks below edit the same songs list that the
         * adapter reads.
         */
        public final SongRowBinder selector = new SongRowBinder(AlbumActivity.this,
                new SelectionActionMode(AlbumActivity.this) {
                    @Override
                    public void onSongsRemoved(List<Song> selectedSongs) {
                        // remove these songs from the album list
                        songs.removeAll(selectedSongs);
                        // Footer count, total duration, rows and shuffle visibility are all
                        // recomputed from the shrunken list.
                        footerText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                        updateTotalDuration(songs);
                        AlbumAdapter.this.notifyDataSetChanged();
                        updateShuffleVisibility();
                    }

                    @Override
                    public void onSelectionUpdated() {
                        AlbumAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public List<Song> getAllSongs() {
                        return songs;
                    }
                }) {
            @Override
            public void onSongRemoved(Song song) {
                // A song not found in the list gives -1, and the removal is skipped.
                int position = songs.indexOf(song);
                if (position != -1) {
                    songs.remove(position);
                    footerText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                    updateTotalDuration(songs);
                    if (songs.size() > 0) {
                        // adapter positions are shifted by the header row
                        AlbumAdapter.this.notifyItemRemoved(position + 1);
                    } else {
                        // When the last song goes, the row count stays 2, because one song gives 2
                        // rows and zero songs give 2 rows. Row 1 changes from a song to the empty
                        // view, so a single removal notice would be wrong and a full refresh is
                        // used.
                        AlbumAdapter.this.notifyDataSetChanged();
                    }
                    updateShuffleVisibility();
                }
            }

            @Override
            public boolean canShowAlbum() {
                return false;
            }

            @Override
            public List<Song> getSongList() {
                return songs;
            }

            @Override
            public boolean isSongSelected(Song song) {
                // A row counts as current when its id matches the playing song id and playback is
                // not stopped.
                return songId == song.id && playState != PlaybackState.STATE_STOPPED;
            }

            @Override
            public boolean isPlaying() {
                return PlaybackState.isActive(playState);
            }
        };

        public Song getSong(int pos) {
            // position 0 is the header
            int location = pos - 1;
            if (songs != null && location < songs.size() && location >= 0) {
                return songs.get(location);
            }
            return null;
        }

        public List<Song> getSongs() {
            return songs;
        }

        public final void bindSongHolder(PlayerItemHolder holder, Song song) {
            selector.bindSong(holder, song);
        }

        @Override
        public String getSectionText(int position) {
            // The header row and songs with an empty title get no fast-scroll section text.
            Song song = getSong(position);
            // The header row and songs with an empty title get no fast-scroll section text.
            if (song == null || TextUtils.isEmpty(song.title)) {
                return null;
            }
            return AppUtils.getFirstLetter(song.title, false);
        }

        @Override
        public int getItemCount() {
            // Zero songs give 2 rows, the header plus the empty-state row. Five songs give 6 rows,
            // the header plus one row each.
            return songs.size() == 0 ? 2 : songs.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header, 3 is the empty-state row (only when the list is empty), and 2
            // is a song row.
            if (position == 0) {
                return 1;
            } else if (position == 1 && songs.size() == 0) {
                return 3;
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlayerItemHolder) {
                bindSongHolder((PlayerItemHolder) holder, getSong(position));
            } else if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                if (emptyViewHolder.viewType == 3) {
                    // INVISIBLE rather than GONE keeps the row's space while hiding the "no songs"
                    // text until a load has actually finished, so it does not flash during
                    // loading.
                    holder.itemView.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            switch (type) {
                case 2:
                    return new PlayerItemHolder(layoutInflater.inflate(LayoutIds.song, parent, false));
                case 1:
                    // The header row wraps the existing contentView instead of inflating a new
                    // view.
                    return new EmptyViewHolder(contentView, 1);
                case 3:
                    TextView emptyView = (TextView) layoutInflater
                            .inflate(LayoutIds.empty_view, parent, false);
                    emptyView.setText(StringRes.no_songs_album);
                    return new EmptyViewHolder(emptyView, 3);
            }
            // Only types 1 to 3 come from getItemViewType. Any other type yields null.
            return null;
        }

    }
}
