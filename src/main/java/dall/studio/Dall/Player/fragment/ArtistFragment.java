/*
 * Loads the device's artists through MediaStoreQueries and shows them in a RecyclerView, either as
 * themed cards in a grid or as rows in a linear list. applyLayoutMode sets the layout manager and
 * spacing. The adapter is built either in onResume or in the onPostExecute of the background task
 * that refresh() starts. Both paths read the same "artistShow" preference, and a later refresh
 * rebuilds adapter and layout when the two disagree. Artwork preferences are cached in fields and
 * compared on each refresh, so rows rebind when they change, and image loading is paused during
 * drags and fast scrolls.
 */
package dall.studio.Dall.Player.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseListAdapter;
import unnamed.DimenRes;
import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.DrawableRes;
import unnamed.GridSpacingDecoration;
import unnamed.BackgroundTask;
import unnamed.ViewIds;
import unnamed.ListSpacingDecoration;
import unnamed.LayoutIds;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.Refreshable;
import unnamed.ImageLoader2;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.ArtistClickListener;
import unnamed.ArtistPopupMenu;
import unnamed.CardColorCallback;
import unnamed.CardViewHolder;
import unnamed.PluralStrings;
import unnamed.Comparators;
import androidx.core.content.ContextCompat;

/**
 * Shows artists as a card grid or as list rows, chosen by the "artistShow" preference: 0 gives
 * cards and a grid, any other value gives rows and a linear list. Loading goes through refresh()
 * on ThreadPools.EXECUTOR, except for the synchronous first load in I0.
 */
public class ArtistFragment extends CardFragment implements Refreshable {

    /**
     * Decoration currently attached to recyclerView; applyLayoutMode removes it before adding the
     * next one, so grid and list spacing never stack.
     */
    @Nullable
    public RecyclerView.ItemDecoration itemDecoration;

    /**
     * Set in onCreateView and null before it; onResume returns early while it is null.
     */
    @Nullable
    public RecyclerView recyclerView;

    /**
     * Created in onCreate, before onCreateView attaches the scroll listeners that pause and resume
     * it.
     */
    @Nullable
    public ImageLoader2 imageLoader;

    /**
     * Holds the "showArtwork" preference, default true, which refreshArtworkSettings re-reads and
     * compares.
     */
    public boolean showArtists = true;

    /**
     * Holds "downloadAlbumArtwork", falling back to "downloadArtwork" and then to true when
     * neither key is set.
     */
    public boolean downloadAlbumArtwork = true;

    /**
     * Same fallback chain as downloadAlbumArtwork, applied to "downloadArtistArtwork".
     */
    public boolean downloadArtistArtwork = true;

    /**
     * True from the start of a drag until the list reaches idle; the settling state in between
     * leaves it unchanged. ArtistMenu.isScrolling reports it.
     */
    public boolean scrolling = false;

    /**
     * Set by requestReload; when the next load finds no change, onPostExecute still rebinds the
     * rows and clears it.
     */
    public boolean reloadPending = false;

    /**
     * Shown by applyEmptyState only when an adapter exists and holds no items.
     */
    @Nullable
    public TextView emptyView;

    /**
     * Latest task started by refresh. A new refresh cancels it if it has not finished, and
     * AsyncTask then skips onPostExecute, so the stale result is not applied.
     */
    @Nullable
    public AsyncTask<Void, Void, List<Artist>> loadTask;

    /**
     * Null until the first load is applied; then an ArtistCardAdapter for style 0 or an
     * ArtistListAdapter otherwise, replaced whenever the layout no longer matches the style.
     */
    @Nullable
    public BaseListAdapter<Artist, ?> adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader2(getActivity());
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showArtists = p.getBoolean("showArtwork", true);
        downloadAlbumArtwork = p.getBoolean("downloadAlbumArtwork", p.getBoolean("downloadArtwork", true));
        downloadArtistArtwork = p.getBoolean("downloadArtistArtwork", p.getBoolean("downloadArtwork", true));
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutIds.recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view);
        // Style 0 picks the grid and any other value the list, so an unset preference shows cards.
        final int style = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("artistShow", 0);
        applyLayoutMode(style);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only dragging pauses image loading and only idle resumes it, so after a fling
                // the loader stays paused until the list stops.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrolling = true;
                    imageLoader.pause();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    imageLoader.resume();
                }
            }
        });
        emptyView = (TextView) view.findViewById(ViewIds.empty_view);
        emptyView.setText(StringRes.no_artists);
        // The fast scroller drives the same list and keeps the loader paused for the whole thumb
        // drag.
        final FastScroller fastScroller = (FastScroller) view.findViewById(ViewIds.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setOnFastScrollListener(new FastScroller.FastScrollListener() {

            @Override
            public void onFastScrollStop() {
                imageLoader.resume();
            }

            @Override
            public void onFastScrollStart() {
                imageLoader.pause();
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Becoming visible with an adapter re-reads artwork settings and starts a refresh;
        // becoming hidden drops pending image requests. Becoming visible with no adapter does
        // nothing here, leaving the first load to onResume.
        if (visible) {
            if (adapter != null) {
                refreshArtworkSettings();
                refresh();
                // Only the row adapter gets this unconditional rebind; cards rebind only when the
                // settings or the loaded list change.
                if (adapter instanceof ArtistFragment.ArtistListAdapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (imageLoader != null) {
            imageLoader.clearRequests();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView == null) {
            return;
        }
        if (adapter == null) {
            // With no adapter yet and AppUtils.canCloseFragment true, the first load runs on this
            // thread, so the list is filled before this returns. Otherwise it goes through the
            // async refresh.
            if (AppUtils.canCloseFragment(this)) {
                if (Logger2.enabled) {
                    Logger2.log("Sync loading fragment: " + ArtistFragment.class.getSimpleName());
                }
                // Sync load
                final List<Artist> artists = MediaStoreQueries.getAllArtists(getActivity());
                if (Analytics.shouldLog(getActivity(), "artist size")) {
                    // Logs a range label for the count rather than the exact number.
                    Analytics.logEvent("media", "artist size", AppUtils.getCountRangeLabel(artists.size()));
                }
                final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
                final int style = p.getInt("artistShow", 0);
                if (style == 0) {
                    adapter = new ArtistCardAdapter(artists);
                } else {
                    adapter = new ArtistListAdapter(artists);
                }
                recyclerView.setAdapter(adapter);
                applyEmptyState();
            } else {
                refreshArtworkSettings();
                refresh();
            }
        } else if (AppUtils.canCloseFragment(this)) {
            // With an adapter already in place, a resume refreshes only when
            // AppUtils.canCloseFragment is true; otherwise the shown items stay as they are.
            refreshArtworkSettings();
            refresh();
        }
    }

    /**
     * Makes the next load rebind rows even if the artist list comes back unchanged.
     */
    public void requestReload() {
        reloadPending = true;
        refresh();
    }

    /**
     * Compares the three artwork preferences with the cached fields; on any difference it requests
     * a full rebind and then stores the new values. Example: with showArtists true, turning
     * "showArtwork" off makes b1 false, so the rows rebind and showArtists becomes false. With no
     * difference nothing happens.
     */
    public final void refreshArtworkSettings() {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean b1 = p.getBoolean("showArtwork", true);
        final boolean b2 = p.getBoolean("downloadAlbumArtwork", p.getBoolean("downloadArtwork", true));
        final boolean b3 = p.getBoolean("downloadArtistArtwork", p.getBoolean("downloadArtwork", true));
        if (b1 != showArtists || b2 != downloadAlbumArtwork || b3 != downloadArtistArtwork) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            showArtists = b1;
            downloadAlbumArtwork = b2;
            downloadArtistArtwork = b3;
        }
    }

    /**
     * Needs emptyView, so it can only run after onCreateView. A null adapter keeps the empty text
     * hidden, so it appears only after a load has returned zero artists.
     */
    public final void applyEmptyState() {
        emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Needs recyclerView set. Style 0 gives a grid whose column count comes from the current
     * configuration, left padding of card_padding and grid spacing. Any other style gives a linear
     * list with zero padding and list spacing.
     */
    public final void applyLayoutMode(int style) {
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        if (style == 0) {
            recyclerView.setLayoutManager(AppUtils.createGridLayoutManager(getActivity(), AppUtils.getGridColumnCount(getResources().getConfiguration())));
            final int padding = getResources().getDimensionPixelSize(DimenRes.card_padding);
            recyclerView.setPadding(padding, 0, 0, 0);
            itemDecoration = new GridSpacingDecoration(padding);
            recyclerView.addItemDecoration(itemDecoration);
        } else {
            recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));
            recyclerView.setPadding(0, 0, 0, 0);
            final int padding = getResources().getDimensionPixelSize(DimenRes.list_padding);
            itemDecoration = new ListSpacingDecoration(padding);
            recyclerView.addItemDecoration(itemDecoration);
        }
    }

    /**
     * Starts a background reload that returns a list only when something must change, then applies
     * that list on the main thread in onPostExecute. Each call cancels the previous unfinished
     * task before starting its own.
     */
    @Override
    public void refresh() {

        // Cancel existing load task
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // Copies the shown items into a new ArrayList on the main thread, so the background
        // comparison does not read the adapter's own list. The value is null when there is no
        // adapter, and that forces the new list to be used.
        final List<Artist> currentItems = adapter != null ? new ArrayList<>(adapter.getItems()) : null;

        loadTask = new BackgroundTask<Void, Void, List<Artist>>(adapter == null ? 10 : 11) {

            @Override
            public List<Artist> runInBackground(final Void... params) {
                // A null result means nothing to apply: the activity is gone, or the list equals
                // the snapshot and the layout already matches the style.
                if (getActivity() != null) {
                    final List<Artist> newArtists = MediaStoreQueries.getAllArtists(getActivity());
                    // Example: a snapshot of 40 artists, the same 40 from the query and a grid
                    // shown for style 0 give null. A 41st artist, or style 1 with the grid still
                    // shown, returns the new list.
                    if (currentItems == null || !Comparators.artistListsEqual(newArtists, currentItems) || isLayoutCompatible()) {
                        return newArtists;
                    }
                }
                return null;
            }

            // True when the current layout manager does not match the chosen artist style
            public final boolean isLayoutCompatible() {
                // Called on the worker thread from runInBackground and again in onPostExecute, so
                // the style is checked a second time when the result is applied. Style values
                // other than 0 and 1 never count as a mismatch, and any exception is logged and
                // treated as a match.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    try {
                        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        final int style = p.getInt("artistShow", 0);
                        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (style == 0 && !(layoutManager instanceof GridLayoutManager)) {
                            return true;
                        }
                        return style == 1 && layoutManager instanceof GridLayoutManager;
                    } catch (Throwable e) {
                        Logger2.logError(e);
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onPostExecute(final List<Artist> artists) {
                // Results are dropped once the activity is gone or finishing, or when isAdded() is
                // false.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    final boolean fragmentStarted = isAdded();
                    if (fragmentStarted) {
                        // A non-null list is applied; a null one matters only when a reload was
                        // requested.
                        if (artists != null) {
                            try {
                                final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                final int style = p.getInt("artistShow", 0);
                                // The layout already matches the style: the first result builds
                                // the adapter, and later ones swap its items in place.
                                if (!isLayoutCompatible()) {
                                    if (adapter == null) {
                                        if (recyclerView != null) {
                                            if (Analytics.shouldLog(getActivity(), "artist size")) {
                                                Analytics.logEvent("media", "artist size", AppUtils.getCountRangeLabel(artists.size()));
                                            }
                                            if (style == 0) {
                                                adapter = new ArtistCardAdapter(artists);
                                            } else {
                                                adapter = new ArtistListAdapter(artists);
                                            }
                                            recyclerView.setAdapter(adapter);
                                            applyEmptyState();
                                        }
                                    } else {
                                        // Replaces the items and rebinds every row with one full
                                        // change notification.
                                        adapter.setItems(artists);
                                        adapter.notifyDataSetChanged();
                                        applyEmptyState();
                                    }

                                } else {
                                    // The layout does not match the style: a new adapter of the
                                    // right kind is built, and applyLayoutMode swaps layout
                                    // manager and decoration before the adapter is attached. This
                                    // branch also runs when no adapter existed before, and it
                                    // skips the size analytics.
                                    if (recyclerView != null) {
                                        if (style == 0) {
                                            adapter = new ArtistCardAdapter(artists);
                                        } else {
                                            adapter = new ArtistListAdapter(artists);
                                        }
                                        applyLayoutMode(style);
                                        recyclerView.setAdapter(adapter);
                                        applyEmptyState();
                                    }
                                }
                            } catch (Throwable e) {
                                // Any failure while applying is logged and not rethrown.
                                Logger2.logError(e);
                            }
                        } else if (reloadPending) {
                            // When the list is unchanged after requestReload, rows are rebound
                            // anyway and the flag is cleared. If a new list arrives instead, the
                            // flag stays set for a later load.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            reloadPending = false;
                        }
                    }
                }
            }
        };
        // Runs on ThreadPools.EXECUTOR instead of AsyncTask's default serial executor, so it does
        // not queue behind other tasks using that default.
        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
        if (Logger2.enabled) {
            Logger2.log("Async loading fragment: " + ArtistFragment.class.getSimpleName());
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only a grid is updated: its span count is recomputed for the new configuration and a
        // layout is requested. A linear list, the padding and the decoration are left alone.
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(AppUtils.getGridColumnCount(configuration));
            glm.requestLayout();
        }
    }

    /**
     * Row adapter. The ListAdapter2 constructor runs first and sets secondaryTextColor, which the
     * icon tint below relies on.
     */
    public class ArtistListAdapter extends ListAdapter2<Artist> implements FastScroller.SectionTextProvider {

        public Drawable artistIcon;

        public ArtistListAdapter(@NonNull final List<Artist> items) {
            super(items);
            // mutate() gives this adapter its own drawable state, so the color filter does not
            // tint other users of the same resource.
            artistIcon = ContextCompat.getDrawable(getActivity(), DrawableRes.img_artist_arc).mutate();
            artistIcon.setColorFilter(secondaryTextColor, PorterDuff.Mode.SRC_ATOP);
        }

        @Override
        public void bindItem(@NonNull final CardFragment.ListHolder holder, @NonNull final Artist artist) {
            // Each bind creates a fresh ArtistMenu and ArtistClickListener for the artist now in
            // the holder, replacing listeners a recycled holder still carries from its last
            // artist. The button takes menu click and long click, the ripple's long click opens
            // the same menu, and its plain click goes to ArtistClickListener.
            super.bindListItem(holder, artist);

            // Button click listeners
            final ArtistMenu menu = new ArtistMenu(getActivity(), artist, holder.button);
            holder.button.setOnClickListener(menu);
            holder.button.setOnLongClickListener(menu);

            // Card click listener
            holder.ripple.setOnLongClickListener(menu);
            holder.ripple.setOnClickListener(new ArtistClickListener(getActivity(), imageLoader, artist, holder.image));

            // The stored name "<unknown>" is shown as the localized unknown-artist text.
            holder.title.setText("<unknown>".equals(artist.name) ? getString(StringRes.unknown_artist) : artist.name);
            holder.subtitle.setText(PluralStrings.albumCountText(getResources(), artist.albumCount));
            holder.extra.setText(PluralStrings.songCountText(getResources(), artist.songCount));

            // Load artist image
            imageLoader.displayArtistWithDrawable(artist, null, holder.image, artistIcon, true, true, false);
        }

        @Override
        public String getSectionText(int position) {
            // Gives the fast scroller the first character of the displayed name, so "<unknown>"
            // yields the first character of the localized text. Returns null for a missing item or
            // an empty name.
            final Artist item = (Artist) getItem(position);
            if (item != null && !TextUtils.isEmpty(item.name)) {
                final String artist = "<unknown>".equals(item.name) ? getString(StringRes.unknown_artist) : item.name;
                return Character.toString(artist.charAt(0));
            }
            return null;
        }
    }

    public class ArtistCardAdapter extends CardAdapter<Artist> implements FastScroller.SectionTextProvider {

        public ArtistCardAdapter(@NonNull final List<Artist> items) {
            super(items);
        }

        @Override
        public void bindItem(@NonNull final CardViewHolder holder, @NonNull final Artist artist) {
            // Wires the listeners the same way as the row adapter. The image call differs: it
            // passes a CardColorCallback for this card and artist, with img_artist as the drawable
            // resource.
            super.bindCard(holder, artist);

            // Button click listeners
            final ArtistMenu menu = new ArtistMenu(getActivity(), artist, holder.button);
            holder.button.setOnClickListener(menu);
            holder.button.setOnLongClickListener(menu);

            // Card click listener
            holder.ripple.setOnLongClickListener(menu);
            holder.ripple.setOnClickListener(new ArtistClickListener(getActivity(), imageLoader, artist, holder.image));

            holder.title.setText("<unknown>".equals(artist.name) ? getString(StringRes.unknown_artist) : artist.name);
            holder.subtitle.setText(PluralStrings.albumCountText(getResources(), artist.albumCount));
            holder.extra.setText(PluralStrings.songCountText(getResources(), artist.songCount));

            imageLoader.displayArtist(artist, new CardColorCallback(holder.card, artist), holder.image, DrawableRes.img_artist, true, true, false);
        }

        @Override
        public String getSectionText(final int position) {
            final Artist item = (Artist) getItem(position);
            if (item != null && !TextUtils.isEmpty(item.name)) {
                final String artist = "<unknown>".equals(item.name) ? getString(StringRes.unknown_artist) : item.name;
                // Unlike the row adapter, cards take the letter from AppUtils.getFirstLetter
                // rather than the raw first character.
                return AppUtils.getFirstLetter(artist, true);
            }
            return null;
        }
    }

    /**
     * Popup menu for one artist. It is bound to this fragment so it can read the drag flag and
     * drop the artist from the adapter.
     */
    public class ArtistMenu extends ArtistPopupMenu {

        public ArtistMenu(final Context context, Artist model, View view) {
            super(context, model, view);
        }

        @Override
        public boolean isScrolling() {
            // Returns the fragment's drag flag, which the scroll listener sets.
            return scrolling;
        }

        @Override
        public void onRemoved(@NonNull final Artist model) {
            // Finds the artist by equals() in the adapter's item list, and does nothing if it is
            // absent. Otherwise it removes the item, notifies only that position and re-checks the
            // empty text; removing the only artist of 1 shows it. Expects adapter to be non-null.
            final int index = adapter.getItems().indexOf(model);
            if (index != -1) {
                adapter.getItems().remove(index);
                adapter.notifyItemRemoved(index);
                applyEmptyState();
            }
        }

    }

}
