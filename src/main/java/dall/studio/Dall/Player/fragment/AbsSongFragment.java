/*
 * Base fragment that shows the songs returned by loadSongs in a RecyclerView, highlights the
 * playing song, and slides the activity's floating action button away while scrolling. Lists load
 * either synchronously in onResume or through refresh, which reloads on ThreadPools.EXECUTOR and
 * only rebinds when the list changed. SongAdapter and SongActionCallback are inner classes that
 * send removal, menu and selection events back to the fragment's overridable hooks. Playback
 * events update playingSongId and musicState, which the adapter reads through isSongSelected and
 * isPlaying. onCreateView must run before the other methods, since they use recyclerView,
 * emptyView and fab.
 */
package dall.studio.Dall.Player.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dall.studio.Dall.Player.MusicActivity;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import unnamed.DimenRes;
import unnamed.Logger2;
import unnamed.MusicController;
import unnamed.BackgroundTask;
import unnamed.ViewIds;
import unnamed.AppRater;
import unnamed.MediaListener;
import unnamed.SelectionActionMode;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.SongListAdapter;
import unnamed.PlaybackQueueHelper;
import unnamed.Refreshable;
import unnamed.PlaybackState;
import unnamed.ThemedFragment;
import unnamed.ThemeUtils2;
import unnamed.ThemeTints;
import unnamed.PlaybackEvent;
import unnamed.ProgressEvent;
import unnamed.AppUtils;
import unnamed.Comparators;
import unnamed.LayoutIds;

/**
 * create songs list fragment
 */
public abstract class AbsSongFragment extends ThemedFragment implements MediaListener, Refreshable {

    /**
     * Null until onCreateView. onResume does nothing while it is null.
     */
    public RecyclerView recyclerView;
    /**
     * Null until the first load finishes, which is why most methods check it.
     */
    public SongListAdapter songAdapter;
    public TextView emptyView;

    /**
     * Taken from the host activity, not from this fragment's layout.
     */
    public FloatingActionButton fab;

    public PlaybackState musicState = PlaybackState.STATE_NONE;
    /**
     * -1 means no playing song is known yet. onItemAdded then looks it up from the player queue.
     */
    public long playingSongId = -1;

    /**
     * The latest reload. Starting a new refresh cancels an unfinished one.
     */
    public AsyncTask<Void, Void, List<Song>> refreshTask;

    public boolean fabVisible = false;
    /**
     * Pixels scrolled toward toggling the fab. Each hide or show resets it to 0.
     */
    public int scrollOffset = 0;
    // Sub-classes provide the song list to show
    public abstract List<Song> loadSongs();

    // Called with the loaded song list before a new adapter is created for it
    public void onSongsLoaded(List<Song> songs) {
    }

    public int getEmptyTextRes() {
        return StringRes.no_songs;
    }

    public void onListEmpty() {
        fab.hide();
    }

    /**
     * Matches by equals through indexOf and removes only the first match. notifyItemRemoved
     * animates the single row.
     */
    public final void removeSong(Song song) {
        if (songAdapter != null && songAdapter.getItems() != null) {
            int songIdx = songAdapter.getItems().indexOf(song);
            if (songIdx != -1) {
                songAdapter.getItems().remove(songIdx);
                songAdapter.notifyItemRemoved(songIdx);
                if (songAdapter.getItems().isEmpty()) {
                    onListEmpty();
                }
                updateEmptyView();
            }
        }
    }

    public final void hideFab() {
        // Moves the button fully below its resting place. Example: height 56 and margin 16 give a
        // translation of 73 pixels.
        int FabHiddenBellow = fab.getHeight()
                + getResources().getDimensionPixelOffset(DimenRes.fab_margin) + 1;
        fab.animate().translationY(FabHiddenBellow).setInterpolator(new AccelerateInterpolator(2)).start();
        scrollOffset = 0;
        fabVisible = false;
    }

    public final void showFab() {
        fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        scrollOffset = 0;
        fabVisible = true;
    }

    public SelectionActionMode createActionCallback() {
        // Called from the SongAdapter constructor, so each new adapter gets its own callback.
        return new SongActionCallback(getActivity());
    }

    public class SongAdapter extends SongListAdapter implements FastScroller.SectionTextProvider {

        public SongAdapter(Context context, List<Song> list) {
            super(context, list, createActionCallback());
        }

        @Override
        public void onSongRemoved(Song song) {
            removeSong(song);
        }

        @Override
        public void onPrepareMenu(Menu menu) {
            addMenuItems(menu);
        }

        @Override
        public boolean isSongSelected(Song song) {
            // A paused song still counts as selected. Only STATE_STOPPED clears the highlight.
            return playingSongId == song.id && musicState != PlaybackState.STATE_STOPPED;
        }

        @Override
        public boolean canDelete() {
            return canDeleteSongs();
        }

        @Override
        public boolean canEditTag() {
            // Tag editing is allowed exactly when canShareSongs returns true.
            return canShareSongs();
        }

        @Override
        public boolean isPlaying() {
            return PlaybackState.isActive(musicState);
        }

        @Override
        public void onMenuItemClicked(MenuItem item, Song song) {
            onSongMenuItemClicked(item, song);
        }

        @Override
        public String getSectionText(int position) {
            Song song = (Song) getItem(position);
            // Bubble text for the fast scroller: the title's first letter, or null when the row
            // has no title.
            return song != null && !TextUtils.isEmpty(song.title) ? AppUtils.getFirstLetter(song.title, false)
                    : null;
        }

    }

    public void addMenuItems(Menu menu) {
    }

    public void onSongMenuItemClicked(MenuItem item, Song song) {
    }

    // Override properties to disable specific features
    public boolean canDeleteSongs() {
        return true;
    }

    public boolean canShareSongs() {
        return true;
    }

    public class SongActionCallback extends SelectionActionMode {

        public SongActionCallback(Activity activity) {
            super(activity);
        }

        @Override
        public void onSongsRemoved(List<Song> removeList) {
            if (songAdapter != null && songAdapter.getItems() != null) {
                // Removed songs may be spread across the list, so the whole list is rebound
                // instead of notifying single rows.
                songAdapter.getItems().removeAll(removeList);
                songAdapter.notifyDataSetChanged();

                if (songAdapter.getItems().isEmpty()) {
                    onListEmpty();
                }
                updateEmptyView();
            }
        }

        @Override
        public void onSelectionUpdated() {
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public List<Song> getAllSongs() {
            // Null before the first adapter exists.
            return songAdapter != null ? songAdapter.getItems() : null;
        }
    }

    public void shufflePlay() {
        if (getActivity() instanceof MusicActivity) {
            MusicController ps = ((MusicActivity) getActivity()).getPlayerService();
            if (ps != null && songAdapter != null) {
                // The sequence is set from the list in display order. Only the copy is shuffled
                // and played from index 0, so the adapter's list keeps its order.
                List<Song> songs = new ArrayList<>(songAdapter.getItems());
                ps.setSequence(PlaybackQueueHelper.toIds(songs));
                Collections.shuffle(songs, new Random());
                ps.setQueue(songs, 0, true);

                AppRater.showRatingPromptIfDue(getActivity());
            }
        }
    }


    public final void updatePlaybackState(long songId, PlaybackState state) {
        // Rebinds only when the song changes or the state changes in a way isEquivalent does not
        // treat as the same, which avoids a full rebind on every matching event.
        if (songId != playingSongId || !PlaybackState.isEquivalent(musicState, state)) {
            playingSongId = songId;
            musicState = state;
            if (songAdapter != null) {
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    public final void updateEmptyView() {
        // Before the first load the adapter is null, so the empty text stays hidden rather than
        // showing while data is still loading.
        emptyView.setVisibility(songAdapter != null && songAdapter.getItemCount() <= 0
                ? View.VISIBLE : View.INVISIBLE);
    }

    public void resetFab() {
        // Clears any hide animation offset so a shown button sits in its normal place.
        fab.setTranslationY(0);
        fabVisible = true;
        scrollOffset = 0;
        // fab.show() is called only when the list has items.
        if (songAdapter != null && songAdapter.getItemCount() > 0) {
            fab.show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser && songAdapter != null) {
            // Refreshes only after a first load has created the adapter. onResume handles the
            // first load.
            refresh();
        }
    }

    /**
     * Without a view there is nothing to fill. The first load runs synchronously on the main
     * thread when AppUtils.canCloseFragment allows it, and otherwise runs in the background.
     * Later calls refresh only under that same condition.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView == null) {
            return;
        }
        if (songAdapter == null) {
            if (AppUtils.canCloseFragment(this)) {
                // Loading data in main thread when no adapter created
                if (Logger2.enabled) {
                    Logger2.log("Sync loading fragment: " + getClass().getSimpleName());
                }
                // This runs loadSongs on the main thread.
                List<Song> songs = loadSongs();
                onSongsLoaded(songs);
                songAdapter = new SongAdapter(getActivity(), songs);
                recyclerView.setAdapter(songAdapter);
                updateEmptyView();
            } else {
                refresh();
            }
        } else if (AppUtils.canCloseFragment(this)) {
            // Refresh list
            refresh();
        }
    }

    /**
     * Mirrors setUserVisibleHint. onPostExecute adjusts the fab only for a visible fragment.
     */
    public boolean userVisible = false;

    @Override
    public void refresh() {
        if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) also requests interruption of the running background load.
            refreshTask.cancel(true);
        }
        // A copy taken on the calling thread, so the background comparison is not affected by
        // later changes to the adapter's list.
        final List<Song> currentItems = songAdapter != null ? new ArrayList<>(songAdapter.getItems()) : null;
        // The constructor argument is chosen by whether this is a first load (no adapter) or a
        // reload.
        refreshTask = new BackgroundTask<Void, Void, List<Song>>(songAdapter == null ? 10 : 11) {
            @Override
            public List<Song> runInBackground(Void... params) {
                if (getActivity() != null) {
                    List<Song> songs = loadSongs();
                    // Example: current [A, B] and loaded [A, B] compare equal, so null is returned
                    // and onPostExecute changes nothing.
                    if (currentItems == null || !Comparators.songListsEqual(songs,
                            currentItems)) {
                        return songs;
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(List<Song> songs) {
                // Results are dropped if the activity is gone or finishing, or if isAdded() is false.
                if (songs != null && getActivity() != null && !getActivity().isFinishing()
                        && isAdded()) {
                    try {
                        // The adapter may still be null here when the first load went through
                        // refresh instead of the synchronous path.
                        if (songAdapter == null) {
                            if (recyclerView != null) {
                                onSongsLoaded(songs);
                                songAdapter = new SongAdapter(getActivity(), songs);
                                recyclerView.setAdapter(songAdapter);
                                updateEmptyView();
                            }
                        } else {
                            songAdapter.setItems(songs);
                            songAdapter.notifyDataSetChanged();
                            updateEmptyView();
                        }

                        if (userVisible) {
                            // An empty result hides the fab through onListEmpty. Otherwise a
                            // hidden fab is restored.
                            if (songAdapter == null || songAdapter.getItemCount() == 0) {
                                onListEmpty();
                            } else if (fab.getVisibility() != View.VISIBLE) {
                                resetFab();
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure while binding results is logged instead of crashing the
                        // fragment.
                        Logger2.logError(e);
                    }
                }
            }
        };
        refreshTask.executeOnExecutor(ThreadPools.EXECUTOR);
        if (Logger2.enabled) {
            Logger2.log("Async loading fragment: " + getClass().getSimpleName());
        }
    }

    @Override
    public void onItemAdded(ProgressEvent event) {
        // Uses the known playing id, or looks up the queue entry at the current index while it is
        // -1. An out-of-range index leaves it at -1.
        long songId = playingSongId;

        if (songId == -1 && getActivity() instanceof MusicActivity) {
            // load the current playing song information
            MusicController ps = ((MusicActivity) getActivity()).getPlayerService();
            if (ps != null) {
                List<Song> queue = ps.getQueue();
                int position = ps.getQueueIndex();

                if (position >= 0 && position < queue.size()) {
                    songId = queue.get(position).id;
                }
            }
        }

        updatePlaybackState(songId, event.state);
    }

    @Override
    public void onItemRemoved(PlaybackEvent event) {
        // Keeps the current state and only moves the highlight to the event's song.
        updatePlaybackState(event.song.id, musicState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.recycler_song, container, false);
        // Prepare recycler view
        recyclerView = (RecyclerView) rootView.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));

        emptyView = (TextView) rootView.findViewById(ViewIds.empty_view);
        emptyView.setText(getEmptyTextRes());

        FastScroller scroller = (FastScroller) rootView.findViewById(ViewIds.fast_scroller);
        scroller.setRecyclerView(recyclerView);

        // Tinted only when a custom theme is enabled.
        fab = (FloatingActionButton) getActivity().findViewById(ViewIds.fab);
        if (ThemeUtils2.isCustomThemeEnabled(getActivity())) {
            ThemeTints.tintFloatingActionButton(fab);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only accumulate scrolling in the direction that would toggle the fab
                if ((fabVisible && dy > 0) || (!fabVisible && dy < 0)) {
                    scrollOffset += dy;
                }

                // Hide the fab when scrolled down 25px, and show it when scrolled up 25px
                if (fabVisible && scrollOffset > 25) {
                    hideFab();
                } else if (!fabVisible && scrollOffset < -25) {
                    showFab();
                }
            }
        });

        scroller.setOnFastScrollListener(new FastScroller.FastScrollListener() {
            @Override
            public void onFastScrollStart() {
                // The fab is shown while fast scrolling and hidden again when the drag stops.
                showFab();
            }

            @Override
            public void onFastScrollStop() {
                hideFab();
            }
        });

        return rootView;
    }

}
