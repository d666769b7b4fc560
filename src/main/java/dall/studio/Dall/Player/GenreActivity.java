/*
 * Shows one genre, passed in the launching intent, as a scrolling list: a header, a grid of its
 * albums, a tracks category row and its songs, or a header plus an empty view when it has neither.
 * refresh() loads albums and songs off the main thread. Back on the main thread it replaces both
 * lists, updates the header counts and the shuffle button, and rebuilds the layout helpers before
 * notifying the adapter. GenreAdapter maps each adapter position onto that same order, so the
 * helper list and the adapter's counts and view types must describe the same rows. The sort menu
 * stores its choice in shared preferences and calls refresh() when a stored value changes.
 */
package dall.studio.Dall.Player;

import android.content.SharedPreferences;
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

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.GridLayoutHelper;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Genre;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import unnamed.AlbumMenuListener;
import unnamed.AlbumOpenClickListener;
import unnamed.AppRater;
import unnamed.AttrRes;
import unnamed.CardColorCallback;
import unnamed.CardViewHolder;
import unnamed.Comparators;
import unnamed.DimenRes;
import unnamed.DrawableRes;
import unnamed.EmptyViewHolder;
import unnamed.PluralStrings;
import unnamed.LayoutIds;
import unnamed.MediaStoreQueries;
import unnamed.MenuIds;
import unnamed.MusicController;
import unnamed.OptionMenuPopup;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.PlayerItemHolder;
import unnamed.AppUtils;
import unnamed.SelectionActionMode;
import unnamed.SongRowBinder;
import unnamed.StringRes;
import unnamed.TintTouchListener;
import unnamed.ThemeUtils2;
import unnamed.ThreadPools;
import unnamed.ViewIds;

public class GenreActivity extends DetailActivity {
    /**
     * Created in setupLayoutManager; setupContent hands it the initial helpers and the adapter, so
     * that method must have run first.
     */
    public VirtualLayoutManager layoutManager;
    public Genre genre;
    public List<Song> songs;
    public List<Album> albums;
    public GenreAdapter adapter;
    /**
     * False until the first load result reaches the main thread. It gates song-change redraws and
     * keeps the empty view hidden, and its first change to true shows the shuffle button.
     */
    public boolean loaded;
    /**
     * Despite its name, true while the list is scrolling and false once it settles; album menus
     * read it through isScrolling().
     */
    public boolean resumed;

    /**
     * The load in flight, kept so that a new refresh() can cancel it before starting another.
     */
    public AsyncTask<Void, Void, Pair<List<Album>, List<Song>>> loadTask;

    @Override
    public int getContentLayout() {
        return LayoutIds.content_header_mini;
    }

    @Override
    public String getHeaderTitle() {
        return genre == null ? "" : genre.name;
    }

    /**
     * Fills the header from the genre passed in, using the album and song counts it carries;
     * refresh() later overwrites these with the sizes of the loaded lists. It reads albums, so
     * that list must already be set. Returns false whatever the counts.
     */
    @Override
    public boolean canUseSharedTransition() {
        Drawable drawable = AppUtils.getTintedDrawable(this, DrawableRes.ve_genre,
                AppUtils.getThemeAttrValue(this, AttrRes.lightTextSecondary));
        headerImage.setImageDrawable(drawable);

        if(albums.size() > 0) categoryTitle.setText(getString(StringRes.albums));
        else categoryTitle.setText(getString(StringRes.tracks));

        titleText.setText(getHeaderTitle());
        subtitleText.setText(PluralStrings.albumCountText(getResources(), genre.albumCount));
        footerText.setText(PluralStrings.songCountText(getResources(), genre.songCount));

        return false;
    }

    @Override
    public boolean canShowShuffle() {
        return songs != null && songs.size() > 0;
    }

    @Override
    public void onShuffleClicked() {
        // Copies the list so that shuffling reorders only the queue and leaves the adapter's songs
        // in display order.
        List<Song> queue = new ArrayList<>(adapter.getSongs());

        MusicController controller = getPlayerService();
        if(queue.size() > 0 && controller != null) {
            // The queue ids keep list order. Only the list handed to setQueue is shuffled, and
            // play starts at its index 0.
            controller.setSequence(PlaybackQueueHelper.toIds(queue));
            Collections.shuffle(queue, new Random());
            controller.setQueue(queue, 0, true);
            AppRater.showRatingPromptIfDue(this);
        }
    }

    @Override
    public void onSongChanged() {
        // Redraws rows so the playing indicator follows the current song; before the first load
        // there are no rows to mark.
        if(adapter != null && loaded) adapter.notifyDataSetChanged();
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
        layoutManager = new VirtualLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void refresh() {
        // A cancelled AsyncTask does not run onPostExecute, so an older unfinished load cannot
        // overwrite the result of this one.
        if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) loadTask.cancel(true);

        loadTask = new AsyncTask<Void, Void, Pair<List<Album>, List<Song>>>() {
            @Override
            public Pair<List<Album>, List<Song>> doInBackground(Void... voids) {
                // The query returns songs first and albums second; the task's result swaps them to
                // albums first, songs second.
                Pair<List<Song>, List<Album>> contents = MediaStoreQueries.getGenreContents(GenreActivity.this, genre);
                // Empty results skip the equality check, so onPostExecute still runs, marks the
                // screen loaded and reveals the empty view.
                if(contents.first.isEmpty() && contents.second.isEmpty()) {
                    return new Pair<>(contents.second, contents.first);
                }

                // When both lists match what is shown, null tells onPostExecute to leave the
                // screen as it is and skip a full rebind.
                if(Comparators.songListsEqual(contents.first, songs)
                        && Comparators.albumListsEqual(contents.second, albums)) return null;

                return new Pair<>(contents.second, contents.first);
            }

            @Override
            public void onPostExecute(Pair<List<Album>, List<Song>> contents) {
                if(contents != null) {
                    albums = contents.first;
                    songs = contents.second;

                    // From here on the counts come from the loaded lists rather than from the
                    // values carried by the genre.
                    if (subtitleText != null)
                        subtitleText.setText(PluralStrings.albumCountText(getResources(), albums.size()));
                    if (footerText != null)
                        footerText.setText(PluralStrings.songCountText(getResources(), songs.size()));
                    updateTotalDuration(songs);

                    categoryTitle.setText(getString(albums.size() > 0 ? StringRes.albums : StringRes.tracks));

                    // The first result reveals the shuffle button; later ones only recheck its
                    // visibility, since the songs may have become empty.
                    if (!loaded) {
                        loaded = true;
                        showShuffleFab();
                    } else updateShuffleVisibility();

                    if (adapter != null) {
                        // Helpers must cover the same positions, in the same order, as
                        // GenreAdapter: header, then either the empty view or the song rows, or
                        // the album grid followed by the tracks category and the song rows.
                        // Example: 3 albums and 5 songs give Single(0), Grid(1-3), Single(4) and
                        // Linear(5-9), ten rows to match getItemCount.
                        List<LayoutHelper> helpers = new LinkedList<>();

                        helpers.add(new SingleLayoutHelper());

                        if (albums.isEmpty()) {
                            if (songs.isEmpty()) helpers.add(new SingleLayoutHelper());
                            else helpers.add(new LinearLayoutHelper(0, songs.size()));
                        } else {
                            // The column count follows the current configuration. Auto expand is
                            // off so that a partly filled last row keeps normal card widths.
                            GridLayoutHelper gridHelper = new GridLayoutHelper(AppUtils.getGridColumnCount(getResources().getConfiguration()));
                            gridHelper.setItemCount(albums.size());
                            gridHelper.setAutoExpand(false);

                            // One card padding value serves both as the gap between cards and as
                            // the padding around the grid.
                            int cardPadding = getResources().getDimensionPixelSize(DimenRes.card_padding);
                            gridHelper.setHGap(cardPadding);
                            gridHelper.setVGap(cardPadding);
                            gridHelper.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

                            helpers.add(gridHelper);

                            if (!songs.isEmpty()) {
                                helpers.add(new SingleLayoutHelper());
                                helpers.add(new LinearLayoutHelper(0, songs.size()));
                            }
                        }

                        adapter.setLayoutHelpers(helpers);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        // Without a genre there is nothing to show, so the screen closes; the return skips all
        // further setup, leaving no adapter.
        genre = (Genre) AppUtils.getParcelableExtra(getIntent(), "genre");
        if(genre == null) { finish(); return; }

        // Empty lists let the adapter and header code read sizes before the first load completes.
        albums = Collections.emptyList();
        songs = Collections.emptyList();

        inflateHeader(recyclerView);

        // Two single helpers match the two rows the adapter reports while both lists are empty:
        // the header and the empty view.
        List<LayoutHelper> helpers = new LinkedList<>();
        helpers.add(new SingleLayoutHelper());
        helpers.add(new SingleLayoutHelper());
        layoutManager.setLayoutHelpers(helpers);

        adapter = new GenreAdapter(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.sort_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == ViewIds.menu_sort) {
            List<List<OptionMenuPopup.MenuOption>> opts = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> sort = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> order = new ArrayList<>();

            opts.add(sort);
            opts.add(order);

            final OptionMenuPopup.MenuOption alpha = new OptionMenuPopup.MenuOption(ViewIds.sort_alpha, 0, StringRes.sort_alpha);
            final OptionMenuPopup.MenuOption album = new OptionMenuPopup.MenuOption(ViewIds.sort_album, 0, StringRes.album_uppercase);
            final OptionMenuPopup.MenuOption artist = new OptionMenuPopup.MenuOption(ViewIds.sort_artist, 0, StringRes.artist_uppercase);
            final OptionMenuPopup.MenuOption date = new OptionMenuPopup.MenuOption(ViewIds.sort_date, 0, StringRes.date_added);
            final OptionMenuPopup.MenuOption duration = new OptionMenuPopup.MenuOption(ViewIds.sort_duration, 0, StringRes.duration);
            sort.add(alpha);
            sort.add(album);
            sort.add(artist);
            sort.add(date);
            sort.add(duration);

            final OptionMenuPopup.MenuOption asc = new OptionMenuPopup.MenuOption(ViewIds.sort_asc, 1, StringRes.ascending);
            final OptionMenuPopup.MenuOption desc = new OptionMenuPopup.MenuOption(ViewIds.sort_desc, 1, StringRes.descending);
            order.add(asc);
            order.add(desc);

            // Set the checked options
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored values are 0 alphabetical, 1 album, 2 artist, 3 date added and 4 duration;
            // any other value falls to the default case and checks alphabetical.
            int sortType = p.getInt("genreSort", 0);
            switch (sortType) {
                case 1: album.setChecked(true); break;
                case 2: artist.setChecked(true); break;
                case 3: date.setChecked(true); break;
                case 4: duration.setChecked(true); break;
                default: alpha.setChecked(true); break;
            }

            // Ascending is assumed when no direction has been stored.
            boolean ascending = p.getBoolean("genreSortAsc", true);
            if(ascending) asc.setChecked(true);
            else desc.setChecked(true);

            OptionMenuPopup popup = new OptionMenuPopup(this,
                    StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                @Override
                public void onOptionSelected(int optionId) {
                    // Each click maps to either a sort mode or a direction; an id that matches
                    // neither leaves both null, and nothing is written.
                    Integer sortMode = null;
                    if(optionId == ViewIds.sort_album) sortMode = 1;
                    else if(optionId == ViewIds.sort_artist) sortMode = 2;
                    else if(optionId == ViewIds.sort_date) sortMode = 3;
                    else if(optionId == ViewIds.sort_alpha) sortMode = 0;
                    else if(optionId == ViewIds.sort_duration) sortMode = 4;

                    Boolean isAscending = null;
                    if(optionId == ViewIds.sort_asc) isAscending = true;
                    else if(optionId == ViewIds.sort_desc) isAscending = false;

                    // Reads the stored values again at click time, so the comparison below uses
                    // what is saved now rather than what the popup was opened with.
                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(GenreActivity.this);
                    int currentSort = p.getInt("genreSort", 0);
                    boolean currentAsc = p.getBoolean("genreSortAsc", true);

                    boolean modeChanged = false;
                    // Only a changed value is written, and refresh() runs only when something was
                    // written; picking the option that is already checked does nothing.
                    if(sortMode != null && sortMode != currentSort) {
                        p.edit().putInt("genreSort", sortMode).apply();
                        modeChanged = true;
                    }

                    if(isAscending != null && isAscending != currentAsc) {
                        p.edit().putBoolean("genreSortAsc", isAscending).apply();
                        modeChanged = true;
                    }

                    if(modeChanged) refresh();
                }
            }, opts);

            // Without a toolbar the popup is built but not shown, and the sort item still counts
            // as handled.
            if(toolbar != null) popup.showBelow(toolbar);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshArtwork() {
        super.refreshArtwork();
        // Rebinds all rows so that album cards request their artwork again.
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Maps adapter positions onto the activity's albums and songs lists, which refresh() replaces.
     * With albums the order is header, albums, tracks category, songs; without them it is the
     * header followed by the songs or a single empty view. Also supplies first-letter section text
     * for the fast scroller.
     */
    public class GenreAdapter extends VirtualLayoutAdapter<RecyclerView.ViewHolder> implements FastScroller.SectionTextProvider {
        public GradientDrawable cardBackground;
        public int cardColor;
        public int accentColor;
        public int secondaryColor;
        public int imageColor;

        public final SongRowBinder songRowBinder;

        public GenreAdapter(VirtualLayoutManager layoutManager) {
            super(layoutManager);

            // Removals in selection mode and removals of a single row both reload through
            // refresh(), and both callbacks read the adapter's current song list.
            songRowBinder = new SongRowBinder(GenreActivity.this, new SelectionActionMode(GenreActivity.this) {
                @Override
                public void onSongsRemoved(List<Song> songs) {
                    refresh();
                }

                @Override
                public void onSelectionUpdated() {
                    GenreAdapter.this.notifyDataSetChanged();
                }

                @Override
                public List<Song> getAllSongs() {
                    return GenreAdapter.this.getSongs();
                }
            }) {
                @Override
                public List<Song> getSongList() {
                    return GenreAdapter.this.getSongs();
                }

                @Override
                public boolean isPlaying() {
                    return PlaybackState.isActive(playState);
                }

                @Override
                public boolean isSongSelected(Song song) {
                    // A row counts as the current song when its id matches songId and playback is
                    // not stopped.
                    return songId == song.id && playState != PlaybackState.STATE_STOPPED;
                }

                @Override
                public void onSongRemoved(Song song) {
                    refresh();
                }
            };

            // A custom theme supplies the card, accent and image colors; otherwise they come from
            // theme attributes. The secondary color comes from the theme in both cases.
            if(ThemeUtils2.isCustomThemeEnabled(GenreActivity.this)) {
                cardColor = ThemeUtils2.getCardColor(GenreActivity.this);
                accentColor = ThemeUtils2.getAccentColor(GenreActivity.this);
                imageColor = ThemeUtils2.getImageBackgroundColor(GenreActivity.this);
            } else {
                accentColor = AppUtils.getThemeAttrValue(GenreActivity.this, AttrRes.colorAccent);
                imageColor = AppUtils.getThemeAttrValue(GenreActivity.this, AttrRes.imageBackground);
                cardColor = AppUtils.getThemeAttrValue(GenreActivity.this, AttrRes.cardBackground);
            }
            secondaryColor = AppUtils.getThemeAttrValue(GenreActivity.this, AttrRes.lightTextSecondary);

            // mutate() gives this drawable its own state, so setting the color does not change
            // other drawables loaded from the same resource. The one instance is shared by every
            // album card in this adapter.
            cardBackground = (GradientDrawable) AppUtils.getDrawable(GenreActivity.this, DrawableRes.sh_card_bg).mutate();
            cardBackground.setColor(imageColor);
        }

        /**
         * Header rows are counted by headerCount(). Example: 3 albums and 5 songs give 5 + 3 + 2 =
         * 10; no albums and 4 songs give 4 + 0 + 1 = 5.
         */
        @Override
        public int getItemCount() {
            // No albums or songs: header plus the empty view
            if(albums.size() == 0 && songs.size() == 0) return headerCount() + 1;
            else return songs.size() + albums.size() + headerCount();
        }

        public Album getAlbum(int position) {
            // Position 0 is the header, so album i sits at position i + 1; positions outside the
            // album range, including the header, give null.
            position -= 1;
            if(albums != null && position < albums.size() && position >= 0) return albums.get(position);
            return null;
        }

        public Song getSong(int position) {
            // Songs start after the header rows and the albums. Example: 3 albums make
            // headerCount() 2, so position 5 maps to 5 - 2 - 3 = 0, the first song.
            position -= headerCount() + albums.size();
            if(songs != null && position < songs.size() && position >= 0) return songs.get(position);
            return null;
        }

        public List<Song> getSongs() {
            return songs;
        }

        public final int headerCount() {
            // Two rows, the header and the tracks category, when there are albums; otherwise only
            // the header.
            return albums.size() > 0 ? 2 : 1;
        }

        // View types: 1 header, 2 album card, 3 tracks category, 4 song, 5 empty view
        @Override
        public int getItemViewType(int position) {
            if(position == 0) return 1;
            // With albums, shifting past the header puts the albums at 0 to size - 1 and the
            // category at size. Example: with 3 albums, position 4 is the category and positions 5
            // onward are songs.
            if(albums.size() > 0) {
                position -= 1;
                if(position < albums.size()) return 2;
                else if(position == albums.size()) return 3;
                else return 4;
            } else {
                // Without albums, every row after the header is a song, or the single empty view
                // when there are no songs.
                if(songs.size() == 0) return 5;
                return 4;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The header row reuses the already inflated contentView instead of inflating a new
            // view; any type not listed here, which is 5, gets the empty view.
            if (viewType == 2)
                return new CardViewHolder(layoutInflater.inflate(LayoutIds.card, parent, false));
            else if (viewType == 4)
                return new PlayerItemHolder(layoutInflater.inflate(LayoutIds.song, parent, false));
            else if (viewType == 3) {
                View v = layoutInflater.inflate(LayoutIds.category, parent, false);
                ((TextView) v.findViewById(ViewIds.category_title)).setText(getString(StringRes.tracks));
                return new EmptyViewHolder(v, 3);
            } else if (viewType == 1) return new EmptyViewHolder(contentView, 1);

            TextView emptyView = (TextView) layoutInflater.inflate(LayoutIds.empty_view, parent, false);
            emptyView.setText(StringRes.no_songs_genre);
            return new EmptyViewHolder(emptyView, 5);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof PlayerItemHolder)
                bindSongRow((PlayerItemHolder) holder, getSong(position));
            else if (holder instanceof CardViewHolder)
                bindAlbum((CardViewHolder) holder, getAlbum(position));
            else if(holder instanceof EmptyViewHolder &&
                    ((EmptyViewHolder) holder).viewType == 5) {
                // The empty view stays invisible until the first load finishes, so its message
                // does not appear while the data is still loading.
                holder.itemView.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
            }
        }

        public final void bindAlbum(CardViewHolder holder, final Album album) {
            holder.card.setCardBackgroundColor(cardColor);

            TintTouchListener.applyTint(holder.button, AppUtils.getDrawable(GenreActivity.this, DrawableRes.ic_more_24dp), secondaryColor, accentColor, true);

            holder.frame.setBackgroundDrawable(cardBackground);

            holder.title.setText(album.title);
            // An artist stored as "<unknown>" is shown with the localized unknown artist text.
            holder.subtitle.setText("<unknown>".equals(album.artist) ?
                    getResources().getString(StringRes.unknown_artist) : album.artist);
            holder.extra.setText(PluralStrings.songCountText(getResources(), album.songCount));

            // One listener serves tap and long press on the menu button and long press on the
            // card. A plain tap on the card uses AlbumOpenClickListener.
            AlbumMenuListener clickListener = new AlbumMenuListener(GenreActivity.this, album, holder.button) {
                @Override
                public void onAlbumChanged(Album album) {
                    GenreActivity.this.refresh();
                }

                @Override
                public boolean isScrolling() {
                    return resumed;
                }
            };

            holder.button.setOnClickListener(clickListener);
            holder.button.setOnLongClickListener(clickListener);
            holder.ripple.setOnLongClickListener(clickListener);
            holder.ripple.setOnClickListener(new AlbumOpenClickListener(GenreActivity.this, imageLoader, album, holder.image));

            imageLoader.displayAlbum(album, new CardColorCallback(holder.card, album),
                    holder.image, DrawableRes.img_album, true, true, false);
        }

        public final void bindSongRow(PlayerItemHolder holder, final Song song) {
            songRowBinder.bindSong(holder, song);
        }

        /**
         * Tries the position as an album first, then as a song; the header and category rows, and
         * items with empty titles, give null.
         */
        @Override
        public String getSectionText(int position) {
            Album album = getAlbum(position);
            if(album != null && !TextUtils.isEmpty(album.title))
                return AppUtils.getFirstLetter(album.title, true);

            Song song = getSong(position);
            if(song != null && !TextUtils.isEmpty(song.title))
                return AppUtils.getFirstLetter(song.title, false);

            return null;
        }
    }
}
