/*
 * Shows media search results for a query string in a single RecyclerView, grouped into artist
 * cards, album cards and song rows, each group under its own header. setQuery or clearQuery calls
 * runSearch, which cancels any unfinished SearchTask and either empties the adapter or starts a
 * new task on ThreadPools.EXECUTOR. The task fills its own lists off the main thread, and
 * onPostExecute hands them to SearchAdapter.setResults, which rebuilds the vlayout section helpers
 * and redraws. Playback callbacks keep currentSongId and playbackState current so song rows can
 * mark the playing track. Popup menu removals mark the view dirty and rerun the search.
 */
package dall.studio.Dall.Player.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import unnamed.DimenRes;
import unnamed.MediaStoreQueries;
import unnamed.DrawableRes;
import unnamed.BackgroundTask;
import unnamed.ViewIds;
import unnamed.LayoutIds;
import unnamed.MediaListener;
import unnamed.TintTouchListener;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.PlaybackQueueHelper;
import unnamed.PlayerItemHolder;
import unnamed.PlaybackState;
import unnamed.ImageLoader2;
import unnamed.SongRowBinder;
import unnamed.ThemeUtils2;
import unnamed.PlaybackEvent;
import unnamed.AlbumOpenClickListener;
import unnamed.ProgressEvent;
import unnamed.AlbumMenuListener;
import unnamed.AppUtils;
import unnamed.ArtistClickListener;
import unnamed.ArtistPopupMenu;
import unnamed.CardColorCallback;
import unnamed.CardViewHolder;
import unnamed.PluralStrings;
import unnamed.AttrRes;

public class SearchResultView extends RecyclerView
        implements MediaListener{
    public LayoutInflater inflater;

    /**
     * Returned by isDirty; set to true whenever a song, album or artist menu reports a change and
     * the search is rerun.
     */
    public boolean dirty;
    public String query;
    /**
     * Reset by runSearch and set by SearchTask.onPostExecute when a query fails; the empty view
     * reads it to pick the too-many-results text over the no-result text.
     */
    public boolean tooManyResults = false;
    public SearchTask searchTask;
    public SearchAdapter adapter;
    public ImageLoader2 imageLoader;

    /**
     * Together with currentSongId, read by songHelper to decide which row is highlighted; -1 means
     * no song is selected.
     */
    public PlaybackState playbackState = PlaybackState.STATE_NONE;
    public long currentSongId = -1;
    /**
     * Written by the scroll listener below and read by the artist and album popup helpers through
     * their isScrolling overrides.
     */
    public boolean isScrolling = false;
    public SearchResultView(Context context) {
        this(context, null);
    }

    public SearchResultView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchResultView(Context c, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);
        dirty = false;
        inflater = LayoutInflater.from(c);
        imageLoader = new ImageLoader2(c);
        // Turning this off means the framework neither saves nor restores this view's state;
        // results come only from running the search again.
        setSaveEnabled(false);
        VirtualLayoutManager layoutManager = new VirtualLayoutManager(getContext());
        // Starts with no layout helpers; SearchAdapter.rebuildItems installs the real sections
        // once results exist.
        layoutManager.setLayoutHelpers(new ArrayList<>());
        setLayoutManager(layoutManager);
        adapter = new SearchAdapter(layoutManager);
        setAdapter(adapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // SCROLL_STATE_SETTLING changes nothing, so a fling that follows a drag still
                // counts as scrolling until the list comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                }
            }
        });
    }

    @Override
    public void onItemAdded(ProgressEvent event){
        // Only the state changes here; the current song id is kept.
        updateState(currentSongId, event.state);
    }

    @Override
    public void onItemRemoved(PlaybackEvent event) {
        // Takes the song id from the event and keeps the current playback state.
        updateState(event.song.id, playbackState);
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setQuery(String query) {
        // TextUtils.equals treats two nulls as equal, so setting the same query again, null
        // included, starts no new search.
        if (!TextUtils.equals(query, this.query)) {
            this.query = query;
            runSearch();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Pending image loads are dropped while the list cannot be seen.
        if (visibility == INVISIBLE || visibility == GONE) {
            imageLoader.clearRequests();
        }
    }

    public void clearQuery() {
        // An empty string takes the blank branch of runSearch, so the adapter is emptied and the
        // empty view shows empty text.
        query = "";
        runSearch();
    }

    public final void updateState(long currentSongId, PlaybackState newState) {
        // Redraws only when the song id changes or the new state is not equivalent to the old one.
        // While the view is hidden the fields are still updated, so the next bind uses them.
        if (currentSongId != this.currentSongId || !PlaybackState.isEquivalent(playbackState, newState)) {
            this.currentSongId = currentSongId;
            this.playbackState = newState;
            if (adapter != null && getVisibility() == VISIBLE)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid column count comes from the configuration, so the card sections are rebuilt
        // with the new count.
        if (adapter != null)
            adapter.rebuildItems();
    }

    public void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    public final void runSearch() {
        // Reset before the new search so an earlier failure no longer affects the empty view.
        tooManyResults = false;
        // An unfinished earlier task is cancelled so it stops at its next isCancelled check and
        // its results are not shown.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
            searchTask.cancel(true);
        // A whitespace-only query such as "  " is treated as blank here, but TextUtils.isEmpty is
        // false for it, so the empty view then shows the no-result text.
        if (query == null || query.trim().length() == 0) {
            adapter.setResults(Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList());
        } else {
            searchTask = new SearchTask(getContext());
            searchTask.executeOnExecutor(ThreadPools.EXECUTOR);
        }
    }

    /**
     * Holds the single TextView used when there are no rows; the null check keeps setEmptyText
     * harmless if no view was given.
     */
    public class EmptyViewHolder extends RecyclerView.ViewHolder{
        public TextView title;

        public EmptyViewHolder(TextView itemView) {
            super(itemView);
            title = itemView;
        }

        public void setEmptyText(String text) {
            if (title != null){
                title.setText(text);
            }
        }
    }

    /**
     * Maps flat adapter positions onto the sections. With 2 artists, 3 albums and 4 songs: 0 is
     * the artist header, 1 to 2 are artists, 3 is the album header, 4 to 6 are albums, 7 is the
     * tracks header and 8 to 11 are songs, twelve rows in all. Every position helper,
     * getItemCount, getItemViewType and rebuildItems must keep this same order.
     */
    public class SearchAdapter extends VirtualLayoutAdapter{
        /**
         * Binds song rows. It reads the adapter's song list, highlights the row whose id matches
         * currentSongId unless playback is stopped, and reruns the search when a song is removed.
         */
        public final SongRowBinder songHelper = new SongRowBinder(
                SearchResultView.this.getContext(), null){

            @Override
            public List<Song> getSongList() {
                return SearchAdapter.this.songs;
            }

            @Override
            public boolean isPlaying() {
                return PlaybackState.isActive(playbackState);
            }

            @Override
            public boolean isSongSelected(@NonNull Song song) {
                return song.id == currentSongId && playbackState != PlaybackState.STATE_STOPPED;
            }

            @Override
            public void onSongRemoved(@NonNull Song song) {
                setDirty(true);
                runSearch();
            }

            @Override
            public OnClickListener createClickListener(final Song song) {
                return new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The queue holds only the tapped song, so playback starts from it with
                        // nothing queued after it.
                        List<Song> queue = new ArrayList<>();
                        queue.add(song);
                        PlaybackQueueHelper.playFrom(SearchResultView.this.getContext(), queue, song);
                    }
                };
            }
        };

        public List<Song> songs;
        public List<Album> albums;
        public List<Artist> artists;

        /**
         * Colors are read once here, from the custom theme when it is enabled and otherwise from
         * theme attributes.
         */
        public int cardBackgroundColor;
        public int accentColor;
        public int secondaryTextColor;
        public int imageBackgroundColor;
        public GradientDrawable cardBackground;

        public SearchAdapter(VirtualLayoutManager layoutManager) {
            super(layoutManager);
            if (ThemeUtils2.isCustomThemeEnabled(getContext())) {
                cardBackgroundColor = ThemeUtils2.getCardColor(getContext());
                accentColor = ThemeUtils2.getAccentColor(getContext());
                imageBackgroundColor = ThemeUtils2.getImageBackgroundColor(getContext());
            } else {
                accentColor = AppUtils.getThemeAttrValue(getContext(), AttrRes.colorAccent);
                imageBackgroundColor = AppUtils.getThemeAttrValue(getContext(), AttrRes.imageBackground);
                cardBackgroundColor = AppUtils.getThemeAttrValue(getContext(), AttrRes.cardBackground);
            }
            secondaryTextColor = AppUtils.getThemeAttrValue(getContext(), AttrRes.lightTextSecondary);

            Drawable drawable = AppUtils.getDrawable(getContext(), DrawableRes.sh_card_bg);
            // mutate gives this drawable its own state, so setColor does not recolor other users
            // of the same resource. This one instance is then set as the frame background of every
            // card.
            cardBackground = (GradientDrawable) drawable.mutate();
            cardBackground.setColor(imageBackgroundColor);
        }

        public Artist getArtistAt(int position) {
            int artistCount = artists == null ? 0 : artists.size();

            // Position 0 is the artist header, so positions 1 to artistCount map to indices 0 to
            // artistCount-1.
            if (artistCount > 0 && position >= 1 && position <= artistCount) {
                return artists.get(position - 1);
            }
            return null;
        }

        public Album getAlbumAt(int position) {
            int albumCount = albums == null ? 0 : albums.size();
            int artistCount = artists == null ? 0 : artists.size();

            // Skips the artist section, header included. With 2 artists, position 4 becomes 1 and
            // returns albums[0].
            position = artistCount > 0 ? position - artistCount - 1 : position;

            if (albumCount > 0 && position >= 1 && position <= albumCount) {
                return albums.get(position - 1);
            }
            return null;
        }

        public Song getSongAt(int position) {
            int albumCount = albums == null ? 0 : albums.size();
            int artistCount = artists == null ? 0 : artists.size();
            int songCount = songs == null ? 0 : songs.size();

            // Skips the artist section and then the album section. With 2 artists and 3 albums,
            // position 8 becomes 5, then 1, and returns songs[0].
            position = artistCount > 0 ? position - artistCount - 1 : position;
            position = albumCount > 0 ? position - albumCount - 1 : position;
            if (songCount > 0 && position >= 1 && position <= songCount) {
                return songs.get(position - 1);
            }
            return null;
        }

        /**
         * Styles a card, attaches a popup menu to the more button, and a long press on the card
         * opens the same menu. A tap opens the artist through ArtistClickListener.
         */
        public final void bindArtist(CardViewHolder holder, final Artist artist) {
            holder.card.setCardBackgroundColor(cardBackgroundColor);
            TintTouchListener.applyTint(holder.button,
                    AppUtils.getDrawable(getContext(), DrawableRes.ic_more_24dp),
                    secondaryTextColor, accentColor, true);
            holder.frame.setBackgroundDrawable(cardBackground);

            ArtistPopupMenu popupHelper = new ArtistPopupMenu(getContext(), artist, holder.button){

                @Override
                public void onRemoved(@NonNull Artist artist) {
                    setDirty(true);
                    runSearch();
                }

                @Override
                public boolean isScrolling() {
                    return isScrolling;
                }
            };
            holder.button.setOnClickListener(popupHelper);
            holder.button.setOnLongClickListener(popupHelper);
            holder.ripple.setOnLongClickListener(popupHelper);
            holder.ripple.setOnClickListener(
                    new ArtistClickListener(AppUtils.getActivity(getContext()), imageLoader, artist, holder.image));
            holder.title.setText(
                    "<unknown>".equals(artist.name) ? getContext().getString(StringRes.unknown_artist) : artist.name);
            holder.subtitle.setText(
                    PluralStrings.albumCountText(getResources(), artist.albumCount));
            holder.extra.setText(
                    PluralStrings.songCountText(getResources(), artist.songCount));

            imageLoader.displayArtist(artist,
                    new CardColorCallback(holder.card, artist),
                    holder.image, DrawableRes.img_artist, true, true, false);
        }

        public final void bindAlbum(CardViewHolder holder, final Album album) {
            holder.card.setCardBackgroundColor(cardBackgroundColor);
            TintTouchListener.applyTint(holder.button,
                    AppUtils.getDrawable(getContext(), DrawableRes.ic_more_24dp),
                    secondaryTextColor, accentColor, true);
            holder.frame.setBackgroundDrawable(cardBackground);

            holder.title.setText(album.title);
            // Same replacement as for artists, applied to the album's artist name.
            holder.subtitle.setText(
                    "<unknown>".equals(album.artist) ?
                            getResources().getString(StringRes.unknown_artist) : album.artist);
            holder.extra.setText(
                    PluralStrings.songCountText(getResources(), album.songCount));

            AlbumMenuListener popupHelper = new AlbumMenuListener(getContext(), album, holder.button){
                @Override
                public void onAlbumChanged(@NonNull Album album) {
                    setDirty(true);
                    runSearch();
                }

                @Override
                public boolean isScrolling() {
                    return isScrolling;
                }
            };
            holder.button.setOnClickListener(popupHelper);
            holder.button.setOnLongClickListener(popupHelper);
            holder.ripple.setOnLongClickListener(popupHelper);
            holder.ripple.setOnClickListener(
                    new AlbumOpenClickListener(AppUtils.getActivity(getContext()), imageLoader, album, holder.image));

            imageLoader.displayAlbum(album, new CardColorCallback(holder.card, album),
                    holder.image, DrawableRes.img_album, true, true, false);
        }

        public void rebuildItems() {
            // Each non-empty group adds a SingleLayoutHelper for its header and then a grid or
            // linear helper for its items, in the same artist, album, song order the position
            // helpers assume.
            List<LayoutHelper> sections = new LinkedList<>();
            int albumCount = albums == null ? 0 : albums.size();
            int artistCount = artists == null ? 0 : artists.size();
            int songCount = songs == null ? 0 : songs.size();
            if (artistCount > 0) {
                sections.add(new SingleLayoutHelper());
                sections.add(buildCardLayout(artistCount));
            }
            if (albumCount > 0) {
                sections.add(new SingleLayoutHelper());
                sections.add(buildCardLayout(albumCount));
            }
            if (songCount > 0) {
                sections.add(new SingleLayoutHelper());
                sections.add(new LinearLayoutHelper(0, songCount));
            }
            // With no results, one single-item helper is left for the empty view row that
            // getItemCount still reports.
            if (sections.isEmpty())
                sections.add(new SingleLayoutHelper());
            setLayoutHelpers(sections);
            notifyDataSetChanged();
        }

        public final GridLayoutHelper buildCardLayout(int itemCount) {
            // Column count follows the current configuration; padding is used for the vertical and
            // horizontal gaps and for all four margins.
            GridLayoutHelper hh = new GridLayoutHelper(AppUtils.getGridColumnCount(getResources().getConfiguration()));
            hh.setItemCount(itemCount);
            // With auto expand off, a short last row keeps normal column widths instead of being
            // stretched across.
            hh.setAutoExpand(false);
            final int q = getResources().getDimensionPixelSize(DimenRes.card_padding);
            hh.setVGap(q);
            hh.setHGap(q);
            hh.setMargin(q, q, q, q);
            return hh;
        }

        /**
         * Keeps the given list references as they are and rebuilds the sections, which also
         * redraws every row.
         */
        public void setResults(List<Song> songs, List<Album> albums, List<Artist> artists) {
            this.songs = songs;
            this.albums = albums;
            this.artists = artists;
            rebuildItems();
        }

        @Override
        public int getItemCount() {
            int albumCount = albums == null ? 0 : albums.size();
            int artistCount = artists == null ? 0 : artists.size();
            int songCount = songs == null ? 0 : songs.size();
            int count = 0;
            if (albumCount > 0)
                count += albumCount + 1;
            if (artistCount > 0)
                count += artistCount + 1;
            if (songCount > 0)
                count += songCount + 1;
            // an empty result still shows one row for the empty view
            return count == 0? 1 : count;
        }

        // 1 artist card, 2 album card, 3/4/5 artist/album/track headers, 6 song row, 7 empty view
        @Override
        public int getItemViewType(int position) {
            int albumCount = albums == null ? 0 : albums.size();
            int artistCount = artists == null ? 0 : artists.size();
            int songCount = songs == null ? 0 : songs.size();
            // Trace with 2 artists and 3 albums: position 7 is past the artists, so it becomes
            // 7-2-1=4; 4 is past the 3 albums and 4-3-1=0, so it is the tracks header, type 5.
            if (artistCount > 0) {
                if (position == 0)
                    return 3;
                else if (position <= artistCount)
                    return 1;
                else
                    position = position - artistCount - 1;
                if (albumCount > 0) {
                    if (position == 0)
                        return 4;
                    else if (position <= albumCount)
                        return 2;
                    else if (position - albumCount - 1 == 0)
                        return 5;
                    else
                        return 6;
                } else {
                    if (position == 0)
                        return 5;
                    else
                        return 6;
                }
            } else if (albumCount > 0) {
                if (position == 0)
                    return 4;
                else if (position <= albumCount)
                    return 2;
                else if (position - albumCount - 1 == 0)
                    return 5;
                else
                    return 6;
            } else if (songCount > 0) {
                if (position == 0)
                    return 5;
                else
                    return 6;
            }
            // Reached only when all three groups are empty, matching the single row from
            // getItemCount.
            return 7;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Card and song holders are bound through the position helpers. Header titles are set
            // once in onCreateViewHolder.
            if (holder instanceof PlayerItemHolder) {
                songHelper.bindSong((PlayerItemHolder) holder, getSongAt(position));
            } else if (holder instanceof AlbumViewHolder){
                bindAlbum((AlbumViewHolder) holder, getAlbumAt(position));
            } else if (holder instanceof ArtistViewHolder){
                bindArtist((ArtistViewHolder) holder, getArtistAt(position));
            } else if (holder instanceof EmptyViewHolder) {
                // Empty query gives empty text; otherwise tooManyResults decides between the
                // too-many and no-result messages.
                if (TextUtils.isEmpty(query)) {
                    ((EmptyViewHolder)holder).setEmptyText("");
                }else
                if (tooManyResults) {
                    ((EmptyViewHolder)holder).setEmptyText(getContext().getString(StringRes.too_many_result));
                }
                else {
                    ((EmptyViewHolder)holder).setEmptyText(getContext().getString(StringRes.no_result));
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Types 1 and 2 share the card layout and differ only by holder class, which
            // onBindViewHolder uses to choose the binder. Type 6, and any unlisted type, falls to
            // the default song row.
            switch (viewType) {
                case 1:
                    return new ArtistViewHolder(inflater.inflate(LayoutIds.card, parent, false));
                case 2:
                    return new AlbumViewHolder(inflater.inflate(LayoutIds.card, parent, false));
                case 3:
                {
                    View v = inflater.inflate(LayoutIds.category, parent, false);
                    ((TextView) v.findViewById(ViewIds.category_title)).setText(
                            getContext().getString(StringRes.artists));
                    return new unnamed.EmptyViewHolder(v, 3);
                }
                case 4:
                {
                    View v = inflater.inflate(LayoutIds.category, parent, false);
                    ((TextView) v.findViewById(ViewIds.category_title)).setText(
                            getContext().getString(StringRes.albums));
                    return new unnamed.EmptyViewHolder(v, 4);
                }
                case 5:
                {
                    View v = inflater.inflate(LayoutIds.category, parent, false);
                    ((TextView) v.findViewById(ViewIds.category_title)).setText(
                            getContext().getString(StringRes.tracks));
                    return new unnamed.EmptyViewHolder(v, 5);
                }
                case 7:
                {
                    return new EmptyViewHolder((TextView) inflater.inflate(LayoutIds.empty_view, parent, false));
                }
                default:
                    return new PlayerItemHolder(inflater.inflate(LayoutIds.song, parent, false));
            }
        }
    }
    public static class AlbumViewHolder extends CardViewHolder{

        public AlbumViewHolder(View itemView) {
            super(itemView);
        }
    }


    public static class ArtistViewHolder extends CardViewHolder{

        public ArtistViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Runs the song, album and artist queries for the outer query field and keeps its own result
     * lists until onPostExecute hands them over.
     */
    public class SearchTask extends BackgroundTask<Void, Void, Boolean>{

        public final List<Song> songResults = new ArrayList<>();
        public final List<Album> albumResults = new ArrayList<>();
        public final List<Artist> artistResults = new ArrayList<>();
        /**
         * Held weakly, so the task does not keep the context alive; the task stops early if it has
         * been collected.
         */
        public final WeakReference<Context> contextRef;

        public SearchTask(Context context) {
            super(9);
            contextRef = new WeakReference<>(context);
        }

        // false means a query could not deliver its results, shown as too many results
        @Override
        public Boolean runInBackground(Void... args) {
            // A null result means the context is gone or the task was cancelled, and onPostExecute
            // then leaves the list unchanged.
            Context context = contextRef.get();
            if (context == null)
                return null;
            if (isCancelled())
                return null;
            // Songs are capped at 400 on KitKat and later, otherwise 200. Albums and artists share
            // the second cap of 60 or 40.
            int limit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 400 : 200;
            boolean success = MediaStoreQueries.searchSongs(context, query, songResults, limit);
            if (isCancelled())
                return null;
            limit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 60 : 40;
            // A failed query stops the remaining ones, and the task returns false.
            if (success)
                success = MediaStoreQueries.searchAlbums(context, query, albumResults,  limit);
            if (isCancelled())
                return null;
            if (success)
                success = MediaStoreQueries.searchArtists(context, query, artistResults,  limit);
            return success;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Null results, from cancellation or a lost context, change nothing on screen.
            if (adapter != null && success != null) {
                if (success) {
                    adapter.setResults(songResults, albumResults, artistResults);
                } else {
                    // Set before setResults, because that call redraws at once and the empty view
                    // reads this flag during binding.
                    tooManyResults = true;
                    adapter.setResults(Collections.<Song>emptyList(),
                            Collections.<Album>emptyList(), Collections.<Artist>emptyList());
                }
            }
        }
    }
}
