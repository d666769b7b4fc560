/*
 * Lists music folders from the media store in one of two modes, chosen by the "folderShow"
 * preference. Flat mode (value 0) shows every known folder. Tree mode shows one directory at a
 * time: a ".." row, its subfolders, then its songs. The first load runs synchronously in onStart
 * when AppUtils.canCloseFragment allows it; later loads go through refresh, whose background task
 * returns only the lists that changed, and onPostExecute writes them into the shared folders and
 * songs lists before notifying FolderAdapter. Tree navigation keeps currentFolder, a stack of
 * paths left behind and a saved scroll position per path. The activity's floating action button
 * slides away on scroll and shows only in tree mode when songs exist.
 */
package dall.studio.Dall.Player.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dall.studio.Dall.Player.FolderActivity;
import dall.studio.Dall.Player.MusicActivity;
import dall.studio.Dall.Player.model.Folder;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;
import dall.studio.Dall.Player.view.RippleView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

import unnamed.AttrRes;
import unnamed.BackgroundTask;
import unnamed.BaseViewHolder;
import unnamed.BlacklistStore;
import unnamed.DeleteConfirmDialog;
import unnamed.DeleteTask;
import unnamed.DimenRes;
import unnamed.DrawableRes;
import unnamed.AppRater;
import unnamed.FolderSongsLoader;
import unnamed.Logger2;
import unnamed.Comparators;
import unnamed.MediaListener;
import unnamed.MediaStoreQueries;
import unnamed.MenuIds;
import unnamed.MusicController;
import unnamed.LayoutIds;
import unnamed.PlaybackEvent;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.PlayerItemHolder;
import unnamed.PlaylistPickerDialog2;
import unnamed.ProgressEvent;
import unnamed.Refreshable;
import unnamed.AppUtils;
import unnamed.SelectionActionMode;
import unnamed.SongRowBinder;
import unnamed.StringRes;
import unnamed.ThemedFragment;
import unnamed.ThemeTints;
import unnamed.ThemeUtils;
import unnamed.ThemeUtils2;
import unnamed.ThreadPools;
import unnamed.TintTouchListener;
import unnamed.ViewIds;
import androidx.collection.ArrayMap;
import unnamed.Analytics;
import unnamed.PluralStrings;

public class FolderFragment extends ThemedFragment implements Refreshable, MediaListener {

    /**
     * Sentinel for the ".." row, always compared by identity. In tree mode it is inserted at index
     * 0 only when the current directory has a parent.
     */
    public static final Folder PARENT_FOLDER = new Folder("..");

    /**
     * Adapter positions list all folders first, then all songs. Both lists are final and changed
     * in place, so the adapter, the selection mode and the row binder all see the same instances.
     */
    public final List<Folder> folders = new ArrayList<Folder>();
    public final List<Song> songs = new ArrayList<Song>();

    /**
     * True while the button sits in its resting place. It decides which scroll direction counts
     * toward moving it.
     */
    public boolean fabShown = true;
    /**
     * Mirrors setUserVisibleHint. onPostExecute adjusts the button only while this is true.
     */
    public boolean visibleToUser = false;

    /**
     * Sums scroll distance only in the direction that would toggle the button, and is reset on
     * each toggle. Example: while shown, scrolls of 10, 10 and 10 pixels reach 30, which passes 25
     * and hides it.
     */
    public int scrollOffset = 0;
    /**
     * Mirrors preference "folderShow" == 0. It is written only by the synchronous load in onStart
     * or by onPostExecute after a mode change is detected.
     */
    public boolean flatMode = true;
    public PlaybackState playbackState = PlaybackState.STATE_NONE;
    /**
     * Together with playbackState this marks the playing song row. -1 means no song.
     */
    public long currentSongId = -1;

    public TextView emptyView;
    public FloatingActionButton fab;
    public SelectionActionMode songListener;
    public RecyclerView recyclerView;
    public TextView pathView;
    public View divider;
    public LayoutInflater inflater;
    public FolderAdapter adapter;
    public LinearLayoutManager layoutManager;

    /**
     * currentFolder stays null until getCurrentDirectoryOrDefault fills it. lastFolder is the
     * folder whose scroll position was last applied. onPostExecute restores a saved position only
     * when the two differ, so refreshing the same folder leaves the list where it is.
     */
    public File currentFolder, lastFolder; // last folder is kept in order to prevent excessive scrolling
    /**
     * Paths pushed when leaving a directory and popped by goUp.
     */
    public final Stack<String> pathStack = new Stack<String>();
    /**
     * First visible adapter position per directory path, saved just before navigating away.
     */
    public final Map<String, Integer> scrollPositions = new ArrayMap<String, Integer>();

    public AsyncTask<Void, Void, Pair<List<Folder>, List<Song>>> loadTask;

    /**
     * Refreshes only once an adapter exists. Before the first load, onStart does the loading.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;

        if (isVisibleToUser && adapter != null) {
            refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no view created yet there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        if (adapter == null) {
            if (AppUtils.canCloseFragment(this)) {
                if (Logger2.enabled) Logger2.log("Sync loading fragment: " + FolderFragment.class.getSimpleName());

                // Clears anything left by an earlier async load that filled the lists but could
                // not create an adapter, so the data is not added twice.
                folders.clear();
                songs.clear();

                flatMode = (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folderShow", 0) == 0);

                if (flatMode) {
                    folders.addAll(MediaStoreQueries.getAllFolders(getActivity()));

                    if (Analytics.shouldLog(getActivity(), "folder size")) {
                        Analytics.logEvent("media", "folder size", Integer.toString(folders.size()));
                    }

                    divider.setVisibility(View.GONE);
                    pathView.setVisibility(View.GONE);
                }
                else {
                    // This local shadows the field. The call also stores the resolved directory
                    // into the field.
                    File currentFolder = getCurrentDirectoryOrDefault();

                    Pair<List<Folder>, List<Song>> contents = MediaStoreQueries.getFolderContents(getActivity(), currentFolder);

                    // At a filesystem root getParent() is null, so no ".." row is added.
                    if (currentFolder.getParent() != null) {
                        folders.add(PARENT_FOLDER);
                    }

                    // When contents is null, at most the ".." row is shown.
                    if (contents != null) {
                        folders.addAll(contents.first);
                        songs.addAll(contents.second);
                    }

                    divider.setVisibility(View.VISIBLE);
                    pathView.setVisibility(View.VISIBLE);
                    pathView.setText(currentFolder.getPath());
                    // Marks this folder as already positioned, so the next refresh does not reset
                    // the scroll.
                    lastFolder = currentFolder;
                }

                adapter = new FolderAdapter();
                recyclerView.setAdapter(adapter);
                updateEmptyState();

                // The button only serves tree-mode song lists, so it is hidden when nothing is
                // listed.
                if (flatMode || adapter.getItemCount() == 0) {
                    collapseFab();
                }
                else if (fab.getVisibility() != View.VISIBLE) {
                    resetFab();
                }
            }
            else {
                refresh();
            }
        }
        else if (AppUtils.canCloseFragment(this)) {
            // With an adapter already in place, each start reloads to pick up media changes.
            refresh();
        }
    }

    /**
     * Loads on ThreadPools.EXECUTOR and applies the result on the UI thread. Each half of the
     * returned Pair is null when that list has not changed, except when there is no adapter yet or
     * the mode changed; then the fresh lists are returned unfiltered.
     */
    @Override
    public void refresh() {
        // Cancels an unfinished earlier load so that only the newest request is tracked in
        // loadTask.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // Snapshots taken on the UI thread. The background comparison reads these copies, never
        // the live lists the UI may change meanwhile.
        final List<Folder> currentFolders = new ArrayList<>(folders);
        final List<Song> currentSongs = new ArrayList<>(songs);

        loadTask = new BackgroundTask<Void, Void, Pair<List<Folder>, List<Song>>>(adapter == null ? 10 : 11) {
            // Passes a mode change found on the worker thread to onPostExecute, so the fragment's
            // flatMode and pathStack are only written on the UI thread.
            private boolean loadedModeChanged;
            private boolean loadedFlatMode;
            @Override
            public Pair<List<Folder>, List<Song>> runInBackground(Void... strings) {
                // Once detached it returns null, and onPostExecute ignores a null result.
                if (getActivity() != null) {
                    // Re-read on every load, so a preference change is noticed here even though
                    // the field still holds the old mode.
                    boolean flatMode = (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folderShow", 0) == 0);

                    final List<Folder> folders;
                    final List<Song> songs;

                    if (flatMode) {
                        folders = MediaStoreQueries.getAllFolders(getActivity());
                        // Flat mode lists no songs. A null here leaves the songs list untouched,
                        // and getItemCount ignores it in flat mode.
                        songs = null;
                    }
                    else {
                        Pair<List<Folder>, List<Song>> contents = MediaStoreQueries.getFolderContents(getActivity(), getCurrentDirectoryOrDefault());

                        if (contents != null) {
                            folders = contents.first;
                            songs = contents.second;
                        }
                        else {
                            folders = null;
                            songs = null;
                        }
                    }

                    // After a mode switch, both lists are returned whole so that everything is
                    // replaced.
                    if (flatMode != FolderFragment.this.flatMode) {
                        loadedModeChanged = true;
                        loadedFlatMode = flatMode;
                        return new Pair<List<Folder>, List<Song>>(folders, songs);
                    }

                    if (FolderFragment.this.adapter == null) {
                        return new Pair<List<Folder>, List<Song>>(folders, songs);
                    }

                    // A null half means unchanged, so onPostExecute keeps that list. Example: same
                    // folders but different songs gives (null, songs). In flat mode the songs half
                    // is always null.
                    final List<Folder> newFolders = !Comparators.folderListsEqual(folders, currentFolders) ? folders : null;
                    final List<Song> newSongs = !flatMode && !Comparators.songListsEqual(songs, currentSongs) ? songs : null;

                    return new Pair<>(newFolders, newSongs);
                }

                return null;
            }

            @Override
            public void onPostExecute(Pair<List<Folder>, List<Song>> pair) {
                // Skips when the load returned null, the activity is finishing, or the fragment is
                // no longer added.
                if (pair != null && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    try {
                        if (loadedModeChanged) {
                            FolderFragment.this.flatMode = loadedFlatMode;
                            // Path history only applies to tree navigation, so it is dropped when
                            // the mode changes.
                            FolderFragment.this.pathStack.clear();
                        }

                        // The ".." row is rebuilt here because fresh query results never contain
                        // it.
                        if (pair.first != null) {
                            folders.clear();

                            // add shortcut to parent
                            if (!flatMode && getCurrentDirectoryOrDefault() != null && getCurrentDirectoryOrDefault().getParent() != null) {
                                folders.add(PARENT_FOLDER);
                            }

                            folders.addAll(pair.first);
                        }

                        if (pair.second != null) {
                            songs.clear();
                            songs.addAll(pair.second);
                        }

                        // If the view is gone, the lists are filled but no adapter is made. The
                        // next onStart then loads synchronously and clears them first.
                        if (adapter == null) {
                            if (recyclerView != null) {
                                if (flatMode && Analytics.shouldLog(getActivity(), "folder size")) {
                                    Analytics.logEvent("media", "folder size", Integer.toString(folders.size()));
                                }

                                adapter = new FolderAdapter();
                                recyclerView.setAdapter(adapter);
                                updateEmptyState();
                            }
                        }
                        else {
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                        }

                        // Restores scroll only when something changed and the folder differs from
                        // the one last positioned. Example: leaving /music at first visible
                        // position 12 saves 12. When returning from /music/a, the list scrolls to
                        // 12, or to 0 if it now holds 12 items or fewer.
                        if ((pair.first != null || pair.second != null)
                        && adapter.getItemCount() > 0 && layoutManager != null && currentFolder != null && !currentFolder.equals(lastFolder)) {
                            Integer position = scrollPositions.get(currentFolder.getPath());

                            if (position != null) {
                                if (position >= adapter.getItemCount()) {
                                    layoutManager.scrollToPosition(0);
                                }
                                else {
                                    layoutManager.scrollToPosition(position);
                                }
                            }
                            else {
                                // A folder with no saved position opens at the top.
                                layoutManager.scrollToPosition(0);
                            }

                            // Prevents later refreshes of this same folder from moving the user's
                            // scroll position.
                            lastFolder = currentFolder;
                        }

                        // The button is looked up in the activity layout, so it is only touched
                        // while this page is visible.
                        if (visibleToUser) {
                            if (flatMode || songs.size() == 0) {
                                collapseFab();
                            }
                            else if (fab.getVisibility() != View.VISIBLE || !fabShown) {
                                resetFab();
                            }
                        }
                    }
                    catch (Throwable e) {
                        Logger2.logError(e);
                    }
                }
            }

            // Runs on the UI thread before the load starts, so the path header and divider match
            // the new folder and mode at once.
            @Override
            public void onPreExecute() {
                if (getActivity() != null) {
                    boolean flatMode = (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("folderShow", 0) == 0);

                    if (flatMode) {
                        divider.setVisibility(View.GONE);
                        pathView.setVisibility(View.GONE);
                    }
                    else {
                        divider.setVisibility(View.VISIBLE);
                        pathView.setVisibility(View.VISIBLE);

                        File currentFolder = FolderFragment.this.getCurrentDirectoryOrDefault();

                        if (currentFolder != null) {
                            pathView.setText(currentFolder.getPath());
                        }
                    }
                }
            }
        };

        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);

        if (Logger2.enabled) Logger2.log("Async loading fragment: " + FolderFragment.class.getSimpleName());
    }

    /**
     * Reloads the most recently pushed path. It returns false when the history is empty and does
     * not check the mode; canGoUp adds that check.
     */
    public boolean goUp() {
        if (!pathStack.isEmpty()) {
            String path = pathStack.pop();
            currentFolder = new File(path);
            refresh();
            return true;
        }

        return false;
    }

    public boolean canGoUp() {
        return !flatMode && !pathStack.isEmpty();
    }

    /**
     * Resolves lazily, in order: the field, the "defaultFolder" preference, then external storage.
     * The result is cached in currentFolder, and it may be called from the worker thread.
     */
    public final File getCurrentDirectoryOrDefault() {
        if (currentFolder == null) {
            if (getActivity() != null) {
                String defaultFolder = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("defaultFolder", null);

                if (defaultFolder != null) {
                    currentFolder = new File(defaultFolder);
                }
            }

            if (currentFolder == null) {
                currentFolder = Environment.getExternalStorageDirectory();
            }
        }

        return currentFolder;
    }

    @Override
    public void onItemAdded(ProgressEvent change) {
        updatePlayback(currentSongId, change.state);
    }

    @Override
    public void onItemRemoved(PlaybackEvent change) {
        updatePlayback(change.song.id, playbackState);
    }

    /**
     * Redraws only on a real change. PlaybackState.isEquivalent lets equivalent states pass
     * without a redraw, and only tree mode has song rows to update.
     */
    public final void updatePlayback(long songId, PlaybackState playbackState) {
        if (songId != currentSongId || !PlaybackState.isEquivalent(this.playbackState, playbackState)) {
            currentSongId = songId;
            this.playbackState = playbackState;

            if (!flatMode && adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shown only when an adapter exists and is empty, so nothing appears before the first load.
     * INVISIBLE keeps the empty view's space in the layout.
     */
    public final void updateEmptyState() {
        emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.recycler_folder, container, false);

        recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler_view);
        
        layoutManager = AppUtils.createLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = (TextView) view.findViewById(ViewIds.empty_view);
        emptyView.setText(StringRes.no_folders);

        FastScroller scroller = (FastScroller) view.findViewById(ViewIds.fast_scroller);
        scroller.setRecyclerView(recyclerView);

        // The button comes from the activity's layout, not from this fragment's view.
        fab = (FloatingActionButton) getActivity().findViewById(ViewIds.fab);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scroll counts while shown, and only upward scroll while hidden.
                // Opposite movement does not undo the sum.
                if (fabShown && dy > 0 || !fabShown && dy < 0) {
                    scrollOffset += dy;
                }

                // 25 pixels of travel either way toggles the button, and both animations reset the
                // offset to 0.
                if (fabShown && scrollOffset > 25) {
                    animateFabOut();
                }
                else if (!fabShown && scrollOffset < -25) {
                    animateFabIn();
                }
            }
        });

        // The button is moved out while fast-scroll dragging and brought back when it stops.
        scroller.setOnFastScrollListener(new FastScroller.FastScrollListener() {
            @Override
            public void onFastScrollStop() {
                animateFabIn();
            }

            @Override
            public void onFastScrollStart() {
                animateFabOut();
            }
        });

        pathView = (TextView) view.findViewById(ViewIds.path);
        divider = view.findViewById(ViewIds.divider);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());

        // The selection action mode works directly on the fragment's songs list, so its removals
        // and selection changes are redrawn here.
        songListener = new SelectionActionMode(getActivity()) {
            @Override
            public void onSongsRemoved(List<Song> selectedSongs) {
                // Song rows exist only in tree mode. removeAll matches songs by equals.
                if (!flatMode) {
                    songs.removeAll(selectedSongs);

                    if (adapter != null) adapter.notifyDataSetChanged();

                    FolderFragment.this.updateEmptyState();

                    if (songs.isEmpty()) {
                        collapseFab();
                    }
                }
            }

            @Override
            public void onSelectionUpdated() {
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            @Override
            public List<Song> getAllSongs() {
                return songs;
            }
        };
    }

    /**
     * Sets the play sequence from the songs in displayed order, then queues a shuffled copy. The
     * shared songs list keeps its order.
     */
    public void playShuffled() {
        if (getActivity() instanceof MusicActivity) {
            final MusicController service = ((MusicActivity) getActivity()).getPlayerService();

            if (service != null && !flatMode && !songs.isEmpty()) {
                List<Song> songList = new ArrayList<Song>(songs);

                service.setSequence(PlaybackQueueHelper.toIds(songList));

                Collections.shuffle(songList, new Random());

                service.setQueue(songList, 0, true);

                AppRater.showRatingPromptIfDue(getActivity());
            }
        }
    }

    /**
     * Snaps the button back without animation and resets the scroll tracking. It is shown only in
     * tree mode with songs listed.
     */
    public void resetFab() {
        fab.setTranslationY(0.0f);

        fabShown = true;
        scrollOffset = 0;

        if (adapter != null && adapter.getItemCount() > 0 && !flatMode && !songs.isEmpty()) {
            fab.show();
        }
    }

    public void collapseFab() {
        fab.hide();
    }

    public final void animateFabIn() {
        fab.animate().translationY(0.0f).setInterpolator(new DecelerateInterpolator(2.0F)).start();

        scrollOffset = 0;
        fabShown = true;
    }

    /**
     * Moves the button its own height plus its margin plus one pixel downward, fully past its
     * resting place. Example: height 168 and margin 48 give 217.
     */
    public final void animateFabOut() {
        int translation = fab.getHeight() + getResources().getDimensionPixelOffset(DimenRes.fab_margin) + 1;

        fab.animate().translationY(translation).setInterpolator(new AccelerateInterpolator(2.0F)).start();

        scrollOffset = 0;
        fabShown = false;
    }

    /**
     * Holds the views of a tree-mode folder row, view type 3, including the set-as-default button
     * shown only on the ".." row.
     */
    public class FolderViewHolder extends BaseViewHolder {

        public ImageView icon;
        public ImageView button;
        public TextView title;
        public TextView subtitle;
        public RippleView ripple;
        public Button defaultButton;
        public View buttonContainer;

        public FolderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            ripple = (RippleView) itemView.findViewById(ViewIds.ripple);
            icon = (ImageView) itemView.findViewById(ViewIds.icon);
            button = (ImageView) itemView.findViewById(ViewIds.button);
            title = (TextView) itemView.findViewById(ViewIds.text1);
            subtitle = (TextView) itemView.findViewById(ViewIds.text2);
            defaultButton = (Button) itemView.findViewById(ViewIds.button_default);
            buttonContainer = itemView.findViewById(ViewIds.button_container);

            // Before Lollipop the default button's background is cleared to transparent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                defaultButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Holds the views for flat-mode folder rows, view type 1, built from the song layout. Its
     * third text line shows the song count.
     */
    public class SongViewHolder extends BaseViewHolder {

        public ImageView icon;
        public ImageView button;
        public TextView title;
        public TextView subtitle;
        public TextView detail;
        public RippleView ripple;

        public SongViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            ripple = (RippleView) itemView.findViewById(ViewIds.ripple);
            icon = (ImageView) itemView.findViewById(ViewIds.icon);
            button = (ImageView) itemView.findViewById(ViewIds.button);
            title = (TextView) itemView.findViewById(ViewIds.text1);
            subtitle = (TextView) itemView.findViewById(ViewIds.text2);
            // Ellipsizing at the start keeps the end of a long path visible.
            subtitle.setEllipsize(TextUtils.TruncateAt.START);
            detail = (TextView) itemView.findViewById(ViewIds.text3);
        }
    }

    /**
     * Tree-mode navigation for folder rows and the ".." row. It saves the scroll position, pushes
     * the directory being left and reloads.
     */
    public class FolderClickListener implements View.OnClickListener {

        public Folder folder;

        public FolderClickListener(Folder folder) {
            this.folder = folder;
        }

        @Override
        public void onClick(View view) {
            final File current = getCurrentDirectoryOrDefault();
            // Comparing with the top of the stack avoids pushing the same path twice in a row.
            final String lastPath = !pathStack.isEmpty() ? pathStack.peek() : null;
            final String path = current.getPath();

            if (layoutManager != null) {
                int position = layoutManager.findFirstVisibleItemPosition();
                scrollPositions.put(path, position); // keep position of the current directory
            }

            if (folder == PARENT_FOLDER) {
                // The path being left is pushed even when moving to the parent, so goUp returns to
                // it. Example: at /a/b, tapping ".." pushes "/a/b" and opens /a, and goUp then
                // reopens /a/b.
                if (!TextUtils.equals(lastPath, path)) {
                    pathStack.push(path);
                }

                // The ".." row only exists when getParent() is non-null, so getParentFile() yields
                // a directory here.
                currentFolder = current.getParentFile();

                refresh();

                // Leaving for the parent ends any song selection, since the selected rows are
                // about to be replaced.
                if (songListener != null) {
                    songListener.finishActionMode();
                }
            }
            else {
                // While songs are being selected, taps on subfolders do nothing.
                if (songListener != null && songListener.isActionModeActive()) {
                    return;
                }

                if (!TextUtils.equals(lastPath, path)) {
                    pathStack.push(path);
                }

                currentFolder = new File(folder.path);

                refresh();
            }
        }
    }

    /**
     * In flat mode, a tap on a row opens FolderActivity with the folder passed as the "folder"
     * extra.
     */
    public class OpenFolderListener implements View.OnClickListener {

        public Folder folder;

        public OpenFolderListener(Folder folder) {
            this.folder = folder;
        }

        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                Intent i = new Intent(getActivity(), FolderActivity.class);
                AppUtils.putParcelableExtra(i, "folder", folder);
                startActivity(i);
            }
        }
    }

    /**
     * Shows the folder's popup menu on click or long click and runs the chosen action. The anchor
     * is held through a WeakReference, and the clicked view is used when it has been cleared.
     */
    public class FolderMenuListener implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

        public final Folder folder;
        public final WeakReference<View> anchorView;

        public FolderMenuListener(Folder folder, View anchorView) {
            this.folder = folder;
            this.anchorView = new WeakReference<View>(anchorView);
        }

        @Override
        public void onClick(View view) {
            // The ".." row has no menu.
            if (folder == PARENT_FOLDER) {
                return;
            }

            try {
                PopupMenu menu = ThemeTints.createPopupMenu(anchorView.get() != null ? anchorView.get() : view);
                menu.inflate(MenuIds.folder_menu);

                menu.setOnMenuItemClickListener(this);
                menu.show();
            }
            catch (Throwable e) {
                Logger2.logError(e);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            onClick(view); // long click pops up context menu.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final int i = item.getItemId();

            if (i == ViewIds.play) {
                new FolderSongsLoader(FolderFragment.this.getActivity(), folder, 9, !flatMode) {
                    @Override
                    public void onSongsLoaded(List<Song> results) {
                        // The rating prompt is shown only when playback actually started.
                        if (PlaybackQueueHelper.playFrom(FolderFragment.this.getActivity(), results, null)) {
                            AppRater.showRatingPromptIfDue(FolderFragment.this.getActivity());
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);

                return true;
            }
            else if (i == ViewIds.play_next) {
                new FolderSongsLoader(FolderFragment.this.getActivity(), folder, 9, !flatMode) {
                    @Override
                    public void onSongsLoaded(List<Song> results) {
                        PlaybackQueueHelper.enqueueAllNext(FolderFragment.this.getActivity(), results);
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);

                return true;
            }
            else if (i == ViewIds.add2playlist) {
                new FolderSongsLoader(FolderFragment.this.getActivity(), folder, 9, !flatMode) {
                    @Override
                    public void onSongsLoaded(List<Song> results) {
                        // Nothing is offered for an empty folder or a detached fragment.
                        if (FolderFragment.this.getActivity() != null && results.size() > 0) {
                            PlaylistPickerDialog2 dialog = new PlaylistPickerDialog2(FolderFragment.this.getActivity(), results, folder.name);
                            dialog.show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);

                return true;
            }
            else if (i == ViewIds.add2queue) {
                new FolderSongsLoader(FolderFragment.this.getActivity(), folder, 9, !flatMode) {
                    @Override
                    public void onSongsLoaded(List<Song> results) {
                        // The count is read before playAll and used for the toast text.
                        int songCount = results.size();

                        if (PlaybackQueueHelper.playAll(FolderFragment.this.getActivity(), results)) {
                            String message = PluralStrings.addToQueueText(FolderFragment.this.getResources(), songCount);
                            Toast.makeText(FolderFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);

                return true;
            }
            else if (i == ViewIds.exclude) {
                // Adds the folder path to the blacklist in the activity's database, then reloads
                // so the folder drops out of the list.
                if (FolderFragment.this.getActivity() instanceof MusicActivity) {
                    if (folder != null) {
                        BlacklistStore.addFolder(((MusicActivity) getActivity()).getDatabaseHelper(), folder.path);
                        FolderFragment.this.refresh();
                    }
                }

                return true;
            }
            else if (i == ViewIds.delete) {
                // Loads the songs, asks for confirmation, then deletes the songs held by the
                // dialog, deletes the folder from the media store in the background, and finally
                // removes the row.
                new FolderSongsLoader(FolderFragment.this.getActivity(), folder, 9, !flatMode) {
                    @Override
                    public void onSongsLoaded(List<Song> results) {
                        if (FolderFragment.this.getActivity() != null) {
                            DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(FolderFragment.this.getActivity(), results, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new DeleteTask(FolderFragment.this.getActivity(), ((DeleteConfirmDialog) dialogInterface).getSongs()) {
                                        @Override
                                        public void deleteInBackground(ContentResolver resolver) {
                                            if (resolver != null) {
                                                MediaStoreQueries.deleteFolder(resolver, folder);
                                            }
                                        }

                                        @Override
                                        public void onDeleteFinished(Void aVoid) {
                                            // indexOf uses equals and gives -1 when a refresh has
                                            // already removed the folder, in which case the list
                                            // is left alone.
                                            int position = folders.indexOf(folder);

                                            if (position != -1) {
                                                folders.remove(position);
                                                adapter.notifyItemRemoved(position);
                                                FolderFragment.this.updateEmptyState();
                                            }
                                        }
                                    }.executeOnExecutor(ThreadPools.EXECUTOR);
                                }
                            });

                            confirmDialog.show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);

                return true;
            }

            // Unknown items are also reported as handled.
            return true;
        }
    }

    /**
     * One adapter serves both modes: positions below folders.size() are folders, and in tree mode
     * the songs follow. Colors and the folder icon are captured once in the constructor.
     */
    public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionTextProvider {

        public SongRowBinder songMenu;

        public int accentColor;
        public int textColor;

        public boolean darkTheme;

        public Drawable folderIcon;

        /**
         * Fast-scroll label: the first character of a folder name, the first letter of a song
         * title in tree mode, or null for empty names or positions out of range.
         */
        @Override
        public String getSectionText(int position) {
            if (position < folders.size()) {
                Folder folder = folders.get(position);

                if (folder != null && !TextUtils.isEmpty(folder.name)) {
                    return Character.toString(folder.name.charAt(0));
                }
            }
            else if (!flatMode) {
                position = position - folders.size();

                if (position < songs.size()) {
                    Song song = songs.get(position);

                    if (song != null && !TextUtils.isEmpty(song.title)) {
                        return AppUtils.getFirstLetter(song.title, false);
                    }
                }
            }

            return null;
        }

        public FolderAdapter() {
            // darkTheme is true when ThemeUtils2 reports a custom theme. The accent then comes
            // from that theme; otherwise it comes from the colorAccent attribute.
            darkTheme = getActivity() != null && ThemeUtils2.isCustomThemeEnabled(getActivity());

            if (darkTheme) {
                accentColor = ThemeUtils2.getAccentColor(getActivity());
            }
            else {
                accentColor = AppUtils.getThemeAttrValue(getActivity(), AttrRes.colorAccent);
            }

            textColor = AppUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary);

            folderIcon = AppUtils.getTintedDrawable(getActivity(), DrawableRes.ve_folder_mini, textColor);

            // Binds tree-mode song rows. Its callbacks read the fragment's songs, currentSongId
            // and playbackState.
            songMenu = new SongRowBinder(FolderFragment.this.getActivity(), songListener) {
                @Override
                public void onSongRemoved(Song song) {
                    int position = songs.indexOf(song);

                    // Songs follow the folders in the adapter, so the adapter position is offset
                    // by folders.size(). Example: 3 folders and song index 2 give position 5.
                    if (position != -1 && !flatMode) {
                        songs.remove(position);
                        adapter.notifyItemRemoved(folders.size() + position);
                        FolderFragment.this.updateEmptyState();

                        if (songs.isEmpty()) {
                            collapseFab();
                        }
                    }
                }

                @Override
                public List<Song> getSongList() {
                    return songs;
                }

                @Override
                public boolean isSongSelected(Song song) {
                    // A row counts as selected when it is the current song and playback is not
                    // stopped.
                    return currentSongId == song.id && playbackState != PlaybackState.STATE_STOPPED;
                }

                @Override
                public boolean isPlaying() {
                    return PlaybackState.isActive(playbackState);
                }

                public boolean isMenuEnabled() {
                    return true;
                }

                @Override
                public void onPrepareMenu(Menu menu) {
                }

                @Override
                public void onMenuItemSelected(MenuItem menuItem, Song song) {
                }
            };
        }

        // 1: folder row in flat mode, 3: folder row in tree mode, 2: song row
        @Override
        public int getItemViewType(int position) {
            if (flatMode) {
                if (position < folders.size()) {
                    return 1;
                }
            }
            else {
                if (position < folders.size()) {
                    return 3;
                }
                else if (position - folders.size() < songs.size()) {
                    return 2;
                }
            }

            return -1;
        }

        @Override
        public int getItemCount() {
            // Songs are ignored in flat mode even if the list still holds entries from tree mode.
            return flatMode ? folders.size() : folders.size() + songs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new SongViewHolder(inflater.inflate(LayoutIds.song, parent, false));
            }
            else if (viewType == 3) {
                return new FolderViewHolder(inflater.inflate(LayoutIds.folder, parent, false));
            }
            else if (viewType == 2) {
                return new PlayerItemHolder(inflater.inflate(LayoutIds.song, parent, false));
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Each branch re-checks that the position still falls in the list it expects before
            // reading from it.
            if (viewHolder instanceof PlayerItemHolder) {
                if (!flatMode && position >= folders.size()) {
                    int songPos = position - folders.size();

                    if (songPos < songs.size()) {
                        Song song = songs.get(songPos);
                        songMenu.bindSong((PlayerItemHolder) viewHolder, song);
                    }
                }
            }
            else if (viewHolder instanceof SongViewHolder) {
                if (position < folders.size()) {
                    SongViewHolder holder = (SongViewHolder) viewHolder;
                    final Folder folder = folders.get(position);

                    // Listeners are rebuilt on every bind because a recycled holder may now show a
                    // different folder.
                    FolderMenuListener menuListener = new FolderMenuListener(folder, holder.button);

                    holder.icon.setImageDrawable(folderIcon);
                    holder.title.setText(folder.name);
                    holder.subtitle.setText(folder.getDisplayPath());
                    holder.detail.setText(PluralStrings.songCountText(FolderFragment.this.getResources(), folder.songCount));

                    TintTouchListener.applyTint(holder.button, AppUtils.getDrawable(FolderFragment.this.getActivity(), DrawableRes.ic_more_24dp), textColor, accentColor, true);

                    holder.button.setOnLongClickListener(menuListener);
                    holder.button.setOnClickListener(menuListener);

                    holder.ripple.setOnLongClickListener(menuListener);
                    // In flat mode, a tap on the row opens the folder in FolderActivity; long
                    // press and the overflow button show the menu.
                    holder.ripple.setOnClickListener(new OpenFolderListener(folder));
                }
            }
            else if (viewHolder instanceof FolderViewHolder) {
                if (position < folders.size()) {
                    FolderViewHolder holder = (FolderViewHolder) viewHolder;
                    final Folder folder = folders.get(position);

                    FolderMenuListener menuListener = new FolderMenuListener(folder, holder.button);

                    holder.icon.setImageDrawable(folderIcon);
                    holder.title.setText(folder.name);

                    // The ".." row hides the overflow icon and shows the set-as-default button on
                    // a rounded 2dp background. The color is the custom theme's dark background or
                    // the theme's colorPrimary.
                    if (folder == PARENT_FOLDER) {
                        holder.subtitle.setText("");

                        holder.button.setVisibility(View.INVISIBLE);
                        holder.buttonContainer.setVisibility(View.VISIBLE);

                        GradientDrawable drawable = new GradientDrawable();

                        if (darkTheme) {
                          drawable.setColor(ThemeUtils2.getDarkBackgroundColor(holder.buttonContainer.getContext()));
                        }
                        else {
                          drawable.setColor(ThemeUtils.getThemeColor(FolderFragment.this.getActivity(), AttrRes.colorPrimary));
                        }

                        drawable.setCornerRadius(AppUtils.dipToPixels(holder.buttonContainer.getContext().getResources(), 2));

                        holder.buttonContainer.setBackgroundDrawable(drawable);

                        holder.defaultButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                File current = getCurrentDirectoryOrDefault();

                                if (current != null) {
                                    // Saves the directory being viewed as "defaultFolder", which
                                    // getCurrentDirectoryOrDefault reads whenever currentFolder is
                                    // unset.
                                    PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit().putString("defaultFolder", current.getPath()).apply();
                                    Toast.makeText(view.getContext(), StringRes.success, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    else {
                        holder.subtitle.setText(PluralStrings.songCountText(FolderFragment.this.getResources(), folder.songCount));

                        // Restores a recycled row that may last have shown the ".." layout.
                        holder.button.setVisibility(View.VISIBLE);
                        holder.buttonContainer.setVisibility(View.GONE);
                    }

                    TintTouchListener.applyTint(holder.button, AppUtils.getDrawable(FolderFragment.this.getActivity(), DrawableRes.ic_more_24dp), textColor, accentColor, true);

                    holder.button.setOnLongClickListener(menuListener);
                    holder.button.setOnClickListener(menuListener);

                    holder.ripple.setOnLongClickListener(menuListener);
                    // In tree mode, a tap on the row navigates into the folder, or to the parent
                    // for the ".." row.
                    holder.ripple.setOnClickListener(new FolderClickListener(folder));
                }
            }
        }
    }

}
