/*
 * Shows one artist's detail screen in a single RecyclerView driven by a VirtualLayoutManager: a
 * header with artwork and counts, a grid of the artist's albums, a tracks heading and the artist's
 * songs. setupContent reads the artist from a parcelable intent extra and installs a two-row
 * loading layout. refresh then loads albums and songs on ThreadPools.EXECUTOR and, on the main
 * thread, replaces the albums and songs fields and rebuilds the layout helpers.
 * ArtistContentAdapter reads those two fields directly, so its position mapping in getAlbum,
 * getSong, getItemCount and getItemViewType must change together with the helper list built in
 * onPostExecute. Sort choices live in default shared preferences under artistSort and
 * artistSortAsc, and changing either, editing tags or removing songs starts another refresh.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.DimenIds;
import unnamed.MediaStoreQueries;
import unnamed.DrawableIds;
import unnamed.MusicController;
import unnamed.ViewIds;
import unnamed.EmptyViewHolder;
import unnamed.LayoutIds;
import unnamed.AppRater;
import unnamed.MenuIds;
import unnamed.TintTouchListener;
import unnamed.SelectionActionMode;
import unnamed.ThreadPools;
import unnamed.StringIds;
import unnamed.PlaybackQueueHelper;
import unnamed.PlayerItemHolder;
import unnamed.PlaybackState;
import unnamed.SongRowBinder;
import unnamed.ThemeUtils2;
import unnamed.AlbumOpenClickListener;
import unnamed.AlbumMenuListener;
import unnamed.AppUtils;
import unnamed.CardColorCallback;
import unnamed.OptionMenuPopup;
import unnamed.CardViewHolder;
import unnamed.PluralStrings;
import unnamed.Comparators;
import unnamed.AttrIds;

public class ArtistActivity extends DetailActivity {
    /**
     * Built in setupContent after the header is inflated and null until then, which is why
     * refreshArtwork and onShuffle-related paths check it before use.
     */
    public ArtistContentAdapter contentAdapter;
    /**
     * Both lists start as empty immutable lists in setupContent and are only replaced wholesale in
     * onPostExecute, never edited in place; the adapter reads them for every position lookup.
     */
    public List<Song> songs;
    public List<Album> albums;

    public Artist artist;
    /**
     * Holds the latest load; refresh cancels it while still running so a superseded load does not
     * reach onPostExecute.
     */
    public AsyncTask<Void, Void, Pair<List<Album>, List<Song>>> loadTask;

    /**
     * loaded becomes true with the first delivered load result; until then the empty-state row
     * stays invisible and onSongChanged skips redraws.
     */
    public boolean loaded;
    /**
     * True while the list is scrolling and false once it settles; album menu listeners report it
     * as isScrolling.
     */
    public boolean resumed;

    /**
     * Artist icon tinted with the theme's secondary text color, shown in the header when no artist
     * bitmap is used.
     */
    public Drawable placeholderArt;
    /**
     * Set in setupLayoutManager; setupContent and the adapter constructor rely on it already
     * holding the manager.
     */
    public VirtualLayoutManager layoutManager;

    /**
     * Fills the header from the artist extra and returns true only when a bitmap came back
     * immediately; the album and song counts here come from the artist object and are later
     * replaced with the loaded list sizes in onPostExecute.
     */
    @Override
    public boolean canUseSharedTransition() {
        boolean hasImage = false;

        if (isShowArtwork()) {
            // A null bitmap falls back to displayArtistWithDrawable with the placeholder, and
            // hasImage stays false.
            Bitmap bitmap = imageLoader.loadArtistBitmap(artist, true);

            if (bitmap != null) {
                headerImage.setImageBitmap(bitmap);
                hasImage = true;
            } else {
                imageLoader.displayArtistWithDrawable(artist, null, headerImage, placeholderArt, true, false, true);
            }
        } else {
            headerImage.setImageDrawable(placeholderArt);
        }

        // The heading reads albums when any album is known, otherwise tracks; onPostExecute makes
        // the same choice after each load.
        if (albums.size() > 0) {
            categoryTitle.setText(getString(StringIds.albums));
        } else {
            categoryTitle.setText(getString(StringIds.tracks));
        }

        // The media store name "<unknown>" is swapped for the localized unknown-artist string;
        // getHeaderTitle applies the same rule.
        titleText.setText("<unknown>".equals(artist.name) ? getString(
                StringIds.unknown_artist) : artist.name);
        subtitleText.setText(PluralStrings.albumCountText(getResources(), artist.albumCount));
        footerText.setText(PluralStrings.songCountText(getResources(), artist.songCount));

        return hasImage;
    }

    @Override
    public String getHeaderTitle() {
        // Returns an empty title when the artist has not been read yet or the extra was missing.
        if (artist == null) {
            return "";
        } else if ("<unknown>".equals(artist.name)) {
            return getString(StringIds.unknown_artist);
        }
        return artist.name;
    }

    @Override
    public void refreshArtwork() {
        super.refreshArtwork();
        // Redisplays the header art, then rebinds every row so album cards reload their images as
        // well.
        if (artist != null && headerImage != null) {
            imageLoader.displayArtistWithDrawable(artist, null, headerImage, placeholderArt, true, false, true);
        }
        if (contentAdapter != null) {
            contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean canShowShuffle() {
        // Shuffle is offered only once at least one song has loaded; songs is null only before
        // setupContent runs.
        return songs != null && songs.size() > 0;
    }

    @Override
    public void onShuffleClicked() {
        // Copies the adapter's list so shuffling does not reorder the rows shown on screen.
        List<Song> songs = new ArrayList<Song>(contentAdapter.getSongs());
        MusicController controller = getPlayerService();

        if (songs.size() > 0 && controller != null) {
            // The unshuffled id order is handed over as the sequence first, then the shuffled copy
            // becomes the queue starting at its first song.
            controller.setSequence(PlaybackQueueHelper.toIds(songs));

            Collections.shuffle(songs, new Random());
            controller.setQueue(songs, 0, true);
            AppRater.showRatingPromptIfDue(this);
        }
    }

    @Override
    public void onSongChanged() {
        // Before the first load there are no song rows whose playing state could change.
        if (contentAdapter != null && loaded) {
            contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollSettled() {
        super.onScrollSettled();
        resumed = false;
    }

    @Override
    public void onScrolling() {
        super.onScrolling();
        resumed = true;
    }

    @Override
    public void setupLayoutManager(RecyclerView recyclerView) {
        // Kept in a field because setupContent and the adapter constructor must use this same
        // instance.
        recyclerView.setLayoutManager(layoutManager = new VirtualLayoutManager(this));
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void refresh() {
        // cancel(true) also asks the running background work to stop; a cancelled AsyncTask does
        // not call onPostExecute.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, Pair<List<Album>, List<Song>>>() {

            @Override
            public Pair<List<Album>, List<Song>> doInBackground(Void... params) {
                // Runs off the main thread; both lists are queried afresh on every refresh.
                List<Album> updateAlbums = MediaStoreQueries.getArtistAlbums(ArtistActivity.this, artist);
                List<Song> updateSongs = MediaStoreQueries.getArtistSongs(ArtistActivity.this, artist);

                // An artist with nothing left still returns a non-null pair, so onPostExecute
                // marks the screen loaded and shows the empty-state row.
                if (updateAlbums.isEmpty() && updateSongs.isEmpty()) {
                    return new Pair<>(updateAlbums, updateSongs);
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        ArtistActivity.this);
                // Sort key 2 is the value the sort menu stores for date added; with it, albums
                // follow the order in which their songs appear in the loaded song list.
                if (prefs.getInt("artistSort", 0) == 2) {
                    // Order albums by the first appearance of their songs
                    updateAlbums = sortAlbums(updateAlbums, updateSongs);
                }

                // Returning null when both lists match the current ones makes onPostExecute do
                // nothing, so an unchanged refresh causes no rebind.
                if (Comparators.songListsEqual(updateSongs, songs) && Comparators.albumListsEqual(
                        updateAlbums, albums)) {
                    return null;
                }

                return new Pair<>(updateAlbums, updateSongs);
            }

            @Override
            public void onPostExecute(Pair<List<Album>, List<Song>> result) {
                // A null result means nothing changed since the last load.
                if (result != null) {
                    albums = result.first;
                    songs = result.second;

                    if (subtitleText != null) {
                        subtitleText.setText(PluralStrings.albumCountText(getResources(),
                                albums.size()));
                    }

                    if (footerText != null) {
                        footerText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                    }

                    updateTotalDuration(songs);
                    categoryTitle.setText(getString(albums.size() > 0 ? StringIds.albums
                            : StringIds.tracks));

                    // The first result shows the shuffle button; later results call
                    // updateShuffleVisibility instead.
                    if (!loaded) {
                        loaded = true;
                        showShuffleFab();
                    } else {
                        updateShuffleVisibility();
                    }

                    if (contentAdapter != null) {
                        // Helpers are listed in row order and each must cover exactly as many
                        // items as the adapter reports for its section: one header, then either
                        // one empty-state row, the song rows alone, or the album grid, one tracks
                        // heading and the song rows. Example with 3 albums and 10 songs: 1 + 3 + 1
                        // + 10 = 15, matching getItemCount.
                        List<LayoutHelper> adapters = new LinkedList<>();
                        adapters.add(new SingleLayoutHelper());

                        if (albums.isEmpty()) {
                            if (songs.isEmpty()) {
                                adapters.add(new SingleLayoutHelper());
                            } else {
                                // Divider height 0 and one item per song.
                                adapters.add(new LinearLayoutHelper(0,
                                        songs.size()));
                            }
                        } else {
                            // The column count depends on the current configuration.
                            GridLayoutHelper albumsAdapter = new GridLayoutHelper(
                                    AppUtils.getGridColumnCount(getResources().getConfiguration()));
                            albumsAdapter.setItemCount(albums.size());
                            // Auto-expand is off so cards in a partly filled last row are not
                            // stretched to fill it.
                            albumsAdapter.setAutoExpand(false);

                            // One card padding value spaces cards vertically, horizontally and
                            // around the whole grid.
                            int padding = getResources().getDimensionPixelSize(DimenIds.card_padding);
                            albumsAdapter.setVGap(padding);
                            albumsAdapter.setHGap(padding);
                            albumsAdapter.setPadding(padding, padding, padding, padding);

                            adapters.add(albumsAdapter);

                            // Without songs the tracks heading is left out, matching getItemCount,
                            // which then adds only 1 for the header.
                            if (!songs.isEmpty()) {
                                adapters.add(new SingleLayoutHelper());
                                adapters.add(new LinearLayoutHelper(0,
                                        songs.size()));
                            }
                        }

                        // The helpers are replaced before notifyDataSetChanged so the relayout
                        // uses counts that match the new lists.
                        contentAdapter.setLayoutHelpers(adapters);
                        contentAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Reorders albums by where each album's first song appears in songs; albums no song
            // points to are appended afterwards in ascending id order, as LongSparseArray keeps
            // its keys sorted. Example: song album ids 7, 3, 7, 9 with albums 3, 7, 9, 12 give 7,
            // 3, 9, 12, the second 7 being skipped and 12 appended. Lists of zero or one album are
            // returned as they are.
            public final List<Album> sortAlbums(List<Album> albums, List<Song> songs) {
                if (albums.size() <= 1) {
                    return albums;
                }

                // Put the album of the songs in order
                Map<Long, Album> temp = new LinkedHashMap<>();

                // Indexed by album id; if two albums share an id, only the later one is kept.
                LongSparseArray<Album> albumArray = new LongSparseArray<>();
                for (Album album : albums) {
                    albumArray.put(album.id, album);
                }

                for (Song song : songs) {
                    // Only the first song of each album fixes that album's place.
                    if (temp.containsKey(song.albumId)) {
                        continue;
                    }

                    // Songs whose album id is not among the loaded albums are ignored.
                    Album album = albumArray.get(song.albumId);

                    if (album != null) {
                        temp.put(album.id, album);

                        // Remove retrieved album from albumArray
                        albumArray.remove(album.id);
                    }
                }

                // Create a list from the values of temp
                List<Album> result = new ArrayList<>(temp.values());

                // Append any remaining albums
                int numAlbums = albumArray.size();

                if (numAlbums > 0) {
                    for (int i = 0; i < numAlbums; i++) {
                        Album album = albumArray.valueAt(i);

                        // contains uses Album equality, so an album already placed above is not
                        // added a second time.
                        if (album != null && !result.contains(album)) {
                            result.add(album);
                        }
                    }
                }

                return result;
            }
        };
        // onPostExecute is delivered on the main thread, where the fields and views are changed.
        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        // Without an artist extra the activity finishes at once and nothing below runs, so the
        // remaining fields stay unset.
        artist = (Artist) AppUtils.getParcelableExtra(getIntent(), "artist");
        if (artist == null) {
            finish();
            return;
        }

        placeholderArt = AppUtils.getTintedDrawable(this, DrawableIds.ve_artist_micro,
                AppUtils.getThemeAttrValue(this, AttrIds.lightTextSecondary));
        // Empty lists rather than null let size checks in the adapter and canUseSharedTransition
        // work before the first load.
        albums = Collections.emptyList();
        songs = Collections.emptyList();

        inflateHeader(recyclerView);

        // Two single-item helpers match the adapter's count of 2 while both lists are empty: the
        // header and the empty-state row, which stays invisible until loaded.
        List<LayoutHelper> loadingList = new LinkedList<>();
        loadingList.add(new SingleLayoutHelper());
        loadingList.add(new SingleLayoutHelper());
        layoutManager.setLayoutHelpers(loadingList);

        contentAdapter = new ArtistContentAdapter(layoutManager);
        recyclerView.setAdapter(contentAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 104 is the request code used when TagArtistActivity is opened from the edit-tags menu
        // item.
        if (requestCode == 104 && resultCode == RESULT_OK && data != null) {
            Artist newArtist = (Artist) AppUtils.getParcelableExtra(data, "artist");

            if (newArtist != null) {
                this.artist = newArtist;
                // The intent extra is rewritten so it matches the artist field, which setupContent
                // reads from the intent.
                AppUtils.putParcelableExtra(getIntent(), "artist", newArtist);

                imageLoader.displayArtistWithDrawable(this.artist, null, headerImage, placeholderArt, true, false, true);
                titleText.setText(artist.name);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(MenuIds.sort_menu, menu);

        // The edit-tags item is added in code and kept in the overflow menu.
        MenuItem editTags = menu.add(0, ViewIds.menu_edit_tag, 0, StringIds.edit_tags);
        editTags.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setContentDescription(editTags, getText(StringIds.edit_tags));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_edit_tag) {
            if (artist != null) {
                Intent intent = new Intent(this, TagArtistActivity.class);
                AppUtils.putParcelableExtra(intent, "artist", artist);
                startActivityForResult(intent, 104);
            }

            return true;
        } else if (item.getItemId() == ViewIds.menu_sort) {
            // Options are split into an arrangement list and an order list, each shown as its own
            // group in the popup.
            List<List<OptionMenuPopup.MenuOption>> optionGroups = new ArrayList<>();

            List<OptionMenuPopup.MenuOption> arrangeGroup = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> orderGroup = new ArrayList<>();

            optionGroups.add(arrangeGroup);
            optionGroups.add(orderGroup);

            OptionMenuPopup.MenuOption arrangeAlbums = new OptionMenuPopup.MenuOption(
                    ViewIds.sort_album, 0, StringIds.album_uppercase);
            OptionMenuPopup.MenuOption arrangeAlpha = new OptionMenuPopup.MenuOption(
                    ViewIds.sort_alpha, 0, StringIds.sort_alpha);
            OptionMenuPopup.MenuOption arrangeDate = new OptionMenuPopup.MenuOption(
                    ViewIds.sort_date, 0, StringIds.date_added);
            OptionMenuPopup.MenuOption arrangeRelease = new OptionMenuPopup.MenuOption(
                    ViewIds.sort_release, 0, StringIds.release_date);
            OptionMenuPopup.MenuOption arrangeDuration = new OptionMenuPopup.MenuOption(
                    ViewIds.sort_duration, 0, StringIds.duration);

            arrangeGroup.add(arrangeAlbums);
            arrangeGroup.add(arrangeAlpha);
            arrangeGroup.add(arrangeDate);
            arrangeGroup.add(arrangeRelease);
            arrangeGroup.add(arrangeDuration);

            OptionMenuPopup.MenuOption arrangeAsc = new OptionMenuPopup.MenuOption(ViewIds.sort_asc,
                    1, StringIds.ascending);
            OptionMenuPopup.MenuOption arrangeDesc = new OptionMenuPopup.MenuOption(
                    ViewIds.sort_desc, 1, StringIds.descending);

            orderGroup.add(arrangeAsc);
            orderGroup.add(arrangeDesc);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Checks the option matching the stored sort key: 0 albums, 1 alphabetical, 2 date
            // added, 3 release date, 4 duration; any other stored value falls back to the albums
            // option.
            switch (prefs.getInt("artistSort", 0)) {
                case 1:
                    arrangeAlpha.setChecked(true);
                    break;
                case 2:
                    arrangeDate.setChecked(true);
                    break;
                case 3:
                    arrangeRelease.setChecked(true);
                    break;
                case 4:
                    arrangeDuration.setChecked(true);
                    break;
                case 0:
                default:
                    arrangeAlbums.setChecked(true);
                    break;
            }
            // Ascending is the default when no direction has been stored.
            if (prefs.getBoolean("artistSortAsc", true)) {
                arrangeAsc.setChecked(true);
            } else {
                arrangeDesc.setChecked(true);
            }

            OptionMenuPopup popup = new OptionMenuPopup(this, StringIds.sort_order,
                    new OptionMenuPopup.OptionSelectListener() {
                        @Override
                        public void onOptionSelected(int optionId) {
                            // A tap sets either sortBy or isAsc and leaves the other null; option
                            // ids map back to the same keys the switch above reads.
                            Integer sortBy = null;
                            Boolean isAsc = null;

                            if (optionId == ViewIds.sort_album) {
                                sortBy = 0;
                            } else if (optionId == ViewIds.sort_release) {
                                sortBy = 3;
                            } else if (optionId == ViewIds.sort_date) {
                                sortBy = 2;
                            } else if (optionId == ViewIds.sort_alpha) {
                                sortBy = 1;
                            } else if (optionId == ViewIds.sort_duration) {
                                sortBy = 4;
                            }
                            if (optionId == ViewIds.sort_asc) {
                                isAsc = true;
                            } else if (optionId == ViewIds.sort_desc) {
                                isAsc = false;
                            }

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                    ArtistActivity.this);
                            boolean requestRefresh = false;
                            int currentSort = prefs.getInt("artistSort", 0);
                            boolean currentSortAsc = prefs.getBoolean("artistSortAsc", true);

                            // Only values that differ from the stored ones are written, and at
                            // most one refresh runs. Example: with key 1 ascending stored, tapping
                            // descending writes false and refreshes, while tapping alphabetical
                            // again writes nothing.
                            if (sortBy != null && sortBy != currentSort) {
                                prefs.edit().putInt("artistSort", sortBy).apply();
                                requestRefresh = true;
                            }
                            if (isAsc != null && isAsc != currentSortAsc) {
                                prefs.edit().putBoolean("artistSortAsc", isAsc).apply();
                                requestRefresh = true;
                            }

                            if (requestRefresh) {
                                refresh();
                            }
                        }
                    }, optionGroups);

            // The popup is shown only when a toolbar exists to anchor it.
            if (toolbar != null) {
                popup.showBelow(toolbar);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps positions to rows: 0 is the header; with n albums, 1 to n are album cards, n + 1 is the
     * tracks heading and the rest are songs; without albums, songs start at 1, or position 1 is
     * the empty-state row when there are no songs. It also supplies fast-scroller section letters.
     */
    public class ArtistContentAdapter extends VirtualLayoutAdapter<RecyclerView.ViewHolder> implements
            FastScroller.SectionTextProvider {
        public final SongRowBinder songBinder;
        public int accentColor, secondaryTextColor, imageBackgroundColor, cardColor;
        public GradientDrawable cardDrawable;

        public ArtistContentAdapter(VirtualLayoutManager layout) {
            super(layout);

            // Row binding and multi-selection read the activity's current songs list, and any
            // removal reloads everything through refresh instead of editing the list.
            songBinder = new SongRowBinder(ArtistActivity.this, new SelectionActionMode(
                    ArtistActivity.this) {
                @Override
                public List<Song> getAllSongs() {
                    return songs;
                }

                @Override
                public void onSongsRemoved(List<Song> songs) {
                    ArtistActivity.this.refresh();
                }

                @Override
                public void onSelectionUpdated() {
                    ArtistContentAdapter.this.notifyDataSetChanged();
                }
            }) {
                @Override
                public List<Song> getSongList() {
                    return songs;
                }

                @Override
                public void onSongRemoved(Song song) {
                    ArtistActivity.this.refresh();
                }

                @Override
                public boolean isSongSelected(Song song) {
                    // A row counts as selected when its id matches the binder's songId and
                    // playback is not stopped.
                    return songId == song.id && playState != PlaybackState.STATE_STOPPED;
                }

                @Override
                public boolean isPlaying() {
                    return PlaybackState.isActive(playState);
                }

                @Override
                public boolean canShowArtist() {
                    return false;
                }
            };

            // A custom theme supplies the card, accent and image background colors; otherwise they
            // come from theme attributes.
            if (ThemeUtils2.isCustomThemeEnabled(ArtistActivity.this)) {
                cardColor = ThemeUtils2.getCardColor(ArtistActivity.this);
                accentColor = ThemeUtils2.getAccentColor(ArtistActivity.this);
                imageBackgroundColor = ThemeUtils2.getImageBackgroundColor(ArtistActivity.this);
            } else {
                accentColor = AppUtils.getThemeAttrValue(ArtistActivity.this, AttrIds.colorAccent);
                imageBackgroundColor = AppUtils.getThemeAttrValue(ArtistActivity.this,
                        AttrIds.imageBackground);
                cardColor = AppUtils.getThemeAttrValue(ArtistActivity.this, AttrIds.cardBackground);
            }

            secondaryTextColor = AppUtils.getThemeAttrValue(ArtistActivity.this, AttrIds.lightTextSecondary);
            // mutate gives this adapter its own drawable state, so setting its color does not
            // change other users of the same resource; this one instance becomes the background of
            // every album frame.
            cardDrawable = (GradientDrawable) AppUtils.getDrawable(ArtistActivity.this,
                    DrawableIds.sh_card_bg).mutate();
            cardDrawable.setColor(imageBackgroundColor);
        }

        /**
         * Subtracts 1 for the header, so position 1 is album 0; the heading, song rows and
         * anything out of range return null.
         */
        public Album getAlbum(int position) {
            // Account for Header
            position -= 1;

            if (albums != null && position < albums.size() && position >= 0) {
                return albums.get(position);
            }

            return null;
        }

        /**
         * Counts the rows ahead of the songs that are not albums: the header plus the tracks
         * heading when albums exist, only the header otherwise.
         */
        public final int getAlbumCount() {
            return albums.size() > 0 ? 2 : 1;
        }

        public Song getSong(int position) {
            // Account for header and albums
            position = position - getAlbumCount() - albums.size();

            if (songs != null && position < songs.size() && position >= 0) {
                return songs.get(position);
            }

            return null;
        }

        public List<Song> getSongs() {
            return songs;
        }

        /**
         * A new menu listener is made on each bind; it handles taps and long presses on the button
         * and long presses on the card, while a plain card tap opens the album. Changing an album
         * triggers a full refresh.
         */
        public final void bindAlbum(CardViewHolder holder, Album album) {
            holder.card.setCardBackgroundColor(cardColor);
            TintTouchListener.applyTint(holder.button,
                    AppUtils.getDrawable(ArtistActivity.this, DrawableIds.ic_more_24dp), secondaryTextColor, accentColor, true);
            holder.frame.setBackgroundDrawable(cardDrawable);

            holder.title.setText(album.title);
            // Same "<unknown>" rule as the header title, applied to the album's artist.
            holder.subtitle.setText("<unknown>".equals(album.artist) ? getResources().getString(
                    StringIds.unknown_artist) : album.artist);
            holder.extra.setText(PluralStrings.songCountText(getResources(), album.songCount));

            // Register listeners
            AlbumMenuListener listener = new AlbumMenuListener(ArtistActivity.this, album, holder.button) {
                @Override
                public void onAlbumChanged(Album album) {
                    ArtistActivity.this.refresh();
                }

                @Override
                public boolean isScrolling() {
                    return resumed;
                }

                @Override
                public boolean isFromAlbumView() {
                    return false;
                }
            };
            holder.button.setOnClickListener(listener);
            holder.button.setOnLongClickListener(listener);
            holder.ripple.setOnLongClickListener(listener);
            holder.ripple.setOnClickListener(
                    new AlbumOpenClickListener(ArtistActivity.this, imageLoader, album, holder.image));

            imageLoader.displayAlbum(album, new CardColorCallback(holder.card, album), holder.image,
                    DrawableIds.img_album, true, true, false);
        }

        public final void bindSong(PlayerItemHolder holder, Song song) {
            songBinder.bindSong(holder, song);
        }

        @Override
        public String getSectionText(int position) {
            // Album rows give their title's first letter; other positions fall through to getSong,
            // and rows with neither, such as the header or the heading, give null.
            Album album = getAlbum(position);

            if (album != null && !TextUtils.isEmpty(album.title)) {
                return AppUtils.getFirstLetter(album.title, true);
            }

            Song song = getSong(position);

            if (song != null && !TextUtils.isEmpty(song.title)) {
                return AppUtils.getFirstLetter(song.title, false);
            }

            return null;
        }

        @Override
        public int getItemCount() {
            // With nothing loaded the count is 2, the header plus the empty-state row. Otherwise
            // the header is always counted and the heading only when both albums and songs exist:
            // 3 albums and no songs give 3 + 0 + 1 = 4, no albums and 10 songs give 0 + 10 + 1 =
            // 11.
            if (albums.size() == 0 && songs.size() == 0) {
                return getAlbumCount() + 1;
            }

            return albums.size() + songs.size() + (songs.isEmpty() ? 1 : getAlbumCount());
        }

        @Override
        public int getItemViewType(int position) {
            // Types are 1 header, 2 album card, 3 tracks heading, 4 song row and 5 empty-state
            // row; the same numbers choose holders in onCreateViewHolder and the hidden row in
            // onBindViewHolder.
            if (position == 0) {
                return 1;
            }

            if (albums.size() > 0) {
                if (position - 1 < albums.size()) {
                    return 2;
                }

                // The row right after the last album is the heading; it lies inside the item count
                // only when songs exist.
                if (position - 1 == albums.size()) {
                    return 3;
                }

                return 4;
            }

            if (songs.size() == 0) {
                return 5;
            }

            return 4;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlayerItemHolder) {
                bindSong((PlayerItemHolder) holder, getSong(position));
            } else if (holder instanceof CardViewHolder) {
                bindAlbum((CardViewHolder) holder, getAlbum(position));
            } else if (holder instanceof EmptyViewHolder) {
                // The no-songs message stays invisible until the first load finishes, so it does
                // not show while loading.
                if (((EmptyViewHolder) holder).viewType == 5) {
                    holder.itemView.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                // The header row wraps the existing contentView instead of inflating a new view.
                return new EmptyViewHolder(contentView, 1);
            }

            if (viewType == 2) {
                return new CardViewHolder(
                        layoutInflater.inflate(LayoutIds.card, parent, false));
            } else if (viewType == 3) {
                View item = layoutInflater.inflate(LayoutIds.category, parent, false);
                TextView text = item.findViewById(ViewIds.category_title);
                // The heading text is always the tracks string.
                text.setText(getString(StringIds.tracks));
                return new EmptyViewHolder(item, 3);
            } else if (viewType == 4) {
                return new PlayerItemHolder(
                        layoutInflater.inflate(LayoutIds.song, parent, false));
            }

            // Any other type, in practice 5, gets a view with the no-songs message.
            TextView item = (TextView) layoutInflater.inflate(LayoutIds.empty_view, parent,
                    false);
            item.setText(StringIds.no_songs_artist);
            return new EmptyViewHolder(item, 5);
        }
    }
}
