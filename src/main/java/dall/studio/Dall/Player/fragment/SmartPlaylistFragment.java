/*
 * Lists smart playlists and user playlists in one RecyclerView, with the smart group first and a
 * divider row between the two groups. onCreateView builds the list and empty view. onResume loads
 * the two lists directly on the first pass when AppUtils.canCloseFragment allows it, and otherwise
 * calls refresh. refresh runs a BackgroundTask whose onPostExecute swaps in the changed lists and
 * then creates or notifies the adapter. Each row gets a click handler that opens a detail activity
 * and a menu handler whose rename, delete and add-to-playlist actions call refresh again when they
 * finish.
 */
package dall.studio.Dall.Player.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import dall.studio.Dall.Player.PlaylistActivity;
import dall.studio.Dall.Player.SmartPlaylistActivity;
import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.SmartPlaylist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.view.FastScroller;
import dall.studio.Dall.Player.view.RippleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.PlaylistAsyncTask;
import unnamed.Logger2;
import unnamed.BaseViewHolder;
import unnamed.DrawableIds;
import unnamed.BackgroundTask;
import unnamed.PlaylistStore;
import unnamed.ViewIds;
import unnamed.EmptyViewHolder;
import unnamed.LayoutIds;
import unnamed.AppRater;
import unnamed.MenuIds;
import unnamed.TintTouchListener;
import unnamed.SmartPlaylistDao;
import unnamed.ThreadPools;
import unnamed.StringIds;
import unnamed.TextInputDialog;
import unnamed.PlaybackQueueHelper;
import unnamed.Refreshable;
import unnamed.PlaylistSongsLoader;
import unnamed.ThemedFragment;
import unnamed.ThemeUtils2;
import unnamed.PlaylistRenameTask;
import unnamed.ThemeTints;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.MessageDialog;
import unnamed.PluralStrings;
import unnamed.PlayerDatabaseHelper;
import unnamed.PlaylistPickerDialog2;
import unnamed.Comparators;
import unnamed.TaskCallback;
import unnamed.AttrIds;

/**
 * Fragment listing smart playlists and user playlists
 */
public class SmartPlaylistFragment extends ThemedFragment implements Refreshable {

    /**
     * Shown at the top of the list. The adapter reads this list directly, so changing its contents
     * must be followed by adapter creation or notifyDataSetChanged, as onResume and onPostExecute
     * do.
     */
    public final List<Playlist> smartPlaylists = new ArrayList<>();
    /**
     * User playlists from PlaylistStore, shown after the divider (or from position 0 when there
     * are no smart playlists).
     */
    public final List<Playlist> playlists = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyView;
    public PlaylistAdapter adapter;
    /**
     * Created in onCreate, passed to SmartPlaylistDao for every load, and closed in onDestroy.
     */
    public SQLiteOpenHelper dbHelper;
    /**
     * Taken from the activity in onCreate and used by the adapter's onCreateViewHolder.
     */
    public LayoutInflater inflater;
    /**
     * Task for loading playlist in background
     */
    public AsyncTask<Void, Void, Pair<List<Playlist>, List<Playlist>>> loadTask;

    /**
     * Refreshes only once an adapter exists, so the first load is left to onResume or an earlier
     * refresh.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (visible && adapter != null) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views from onCreateView are not there yet, so there is nothing to fill.
        if (recyclerView == null) {
            return;
        }

        if (adapter == null) {
            // First load runs on the calling thread, and the adapter is attached immediately with
            // full data.
            if (AppUtils.canCloseFragment(this)) {
                boolean isDebugEnabled = Logger2.enabled;
                if (isDebugEnabled) {
                    Logger2.debug("Sync loading fragment: " + SmartPlaylistFragment.class.getSimpleName());
                }

                // Clearing first keeps entries from appearing twice if an earlier refresh already
                // filled the lists without creating an adapter.
                smartPlaylists.clear();
                playlists.clear();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Preference "smartPlaylist" defaults to true. When it is off, smartPlaylists
                // stays empty, so the adapter shows only user playlists and no divider.
                if (preferences.getBoolean("smartPlaylist", true)) {
                    smartPlaylists.addAll(SmartPlaylistDao.getSmartPlaylists(getActivity(), dbHelper));
                }

                List<Playlist> list = PlaylistStore.queryPlaylists(getActivity());
                playlists.addAll(list);

                // Logs the number of user playlists when Analytics allows this event.
                if (Analytics.shouldLog(getActivity(), "playlist size")) {
                    Analytics.logEvent("media", "playlist size", Integer.toString(list.size()));
                }

                adapter = new PlaylistAdapter();
                recyclerView.setAdapter(adapter);

                updateEmptyView();
            } else {
                // Without a first synchronous load, the data comes from the background task, which
                // also creates the adapter.
                refresh();
            }
        } else {
            // With an adapter already attached, a reload happens only when
            // AppUtils.canCloseFragment returns true.
            if (AppUtils.canCloseFragment(this)) {
                refresh();
            }
        }
    }

    /**
     * Visible only when an adapter exists and has no rows, so the empty text stays hidden while
     * the first async load is still running; INVISIBLE keeps its layout space.
     */
    public final void updateEmptyView() {
        emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void refresh() {
        // A cancelled AsyncTask does not reach onPostExecute, so an older unfinished load cannot
        // overwrite the results of this newer one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        // The id given to BackgroundTask differs between a first load (no adapter yet) and a
        // reload.
        int taskId = (adapter == null) ? 10 : 11;

        loadTask = new BackgroundTask<Void, Void, Pair<List<Playlist>, List<Playlist>>>(taskId) {

            @Override
            public Pair<List<Playlist>, List<Playlist>> runInBackground(Void... params) {
                // Returns null when the fragment is detached; onPostExecute then does nothing.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    List<Playlist> pls = null;
                    List<Playlist> ps = null;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    if (preferences.getBoolean("smartPlaylist", true)) {
                        pls = SmartPlaylistDao.getSmartPlaylists(activity, dbHelper);
                    } else {
                        pls = new ArrayList<>();
                    }

                    ps = PlaylistStore.queryPlaylists(activity);
                    // First load: both lists are returned in full, with smart playlists as first
                    // and user playlists as second.
                    if (adapter == null) {
                        return new Pair<>(pls, ps);
                    } else {
                        // On reload, each list is replaced by null when it equals the current
                        // contents, so onPostExecute swaps only what changed. For example, if only
                        // a user playlist was added, the pair is (null, ps), and smartPlaylists is
                        // left untouched.
                        List<Playlist> p1 = Comparators.playlistListsEqual(ps, playlists) ? null : ps;
                        List<Playlist> p2 = Comparators.playlistListsEqual(pls, smartPlaylists) ? null : pls;

                        // p2 holds the smart playlists and p1 the user playlists, which keeps the
                        // same first/second order as the first-load pair.
                        return new Pair<>(p2, p1);
                    }

                }
                return null;
            }

            @Override
            public void onPostExecute(Pair<List<Playlist>, List<Playlist>> pair) {
                //make sure fragment still added to the activity
                if (pair == null || getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                    return;
                }

                // Any failure while updating the UI is logged instead of propagating out of the
                // main-thread callback.
                try {
                    // A null half means that list is unchanged (or that the reload found it
                    // equal), so it is kept as is.
                    if (pair.first != null) {
                        smartPlaylists.clear();
                        smartPlaylists.addAll(pair.first);
                    }
                    if (pair.second != null) {
                        playlists.clear();
                        playlists.addAll(pair.second);
                    }

                    // The adapter is created here on the first async load. If the view is gone,
                    // the lists are filled but the adapter stays null, so the next refresh again
                    // returns full lists.
                    if (adapter == null) {
                        if (recyclerView != null) {
                            if (Analytics.shouldLog(getActivity(), "playlist size")) {
                                Analytics.logEvent("media", "playlist size", Integer.toString(playlists.size()));
                            }
                            adapter = new PlaylistAdapter();
                            recyclerView.setAdapter(adapter);
                            updateEmptyView();
                        }
                    } else {
                        // Called even when both halves were null, so the rows are rebound on every
                        // completed reload.
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                } catch (Throwable e) {
                    Logger2.logError(e);
                }
            }
        };
        // Runs on the shared ThreadPools.EXECUTOR.
        loadTask.executeOnExecutor(ThreadPools.EXECUTOR);
        if (Logger2.enabled) {
            Logger2.debug("Async loading fragment: " + SmartPlaylistFragment.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Owned by this fragment; onDestroy closes it.
        dbHelper = new PlayerDatabaseHelper(getActivity());
        inflater = LayoutInflater.from(getActivity());
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.recycler, container, false);

        recyclerView = (RecyclerView) root.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(getActivity()));
        emptyView = (TextView) root.findViewById(ViewIds.empty_view);
        // Empty text is the title and description joined on two lines.
        emptyView.setText(getString(StringIds.no_playlists) + "\n" + getString(StringIds.no_playlists_desc));

        FastScroller fastScroller = (FastScroller) root.findViewById(ViewIds.fast_scroller);
        // The scroller gets its section text from the adapter, which implements
        // FastScroller.SectionTextProvider.
        fastScroller.setRecyclerView(recyclerView);

        return root;
    }

    @Override
    public void onDestroy() {
        // The helper is closed before super.onDestroy so its database handle does not outlive the
        // fragment.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Position layout: with S smart and P user playlists, positions 0..S-1 are smart, S is the
     * divider and S+1..S+P are user playlists. When S is 0, every position is a user playlist, and
     * when P is 0 there is no divider.
     */
    public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionTextProvider {
        public final Drawable icon;
        public int accentColor, secondaryColor;

        /**
         * Colors and the tinted icon are resolved once per adapter. The accent comes from the
         * custom theme when it is enabled, otherwise from the theme's colorAccent attribute.
         */
        public PlaylistAdapter() {
            if (getActivity() != null && ThemeUtils2.isCustomThemeEnabled(getActivity())) {
                accentColor = ThemeUtils2.getAccentColor(getActivity());
            } else {
                accentColor = AppUtils.getThemeAttrValue(getActivity(), AttrIds.colorAccent);
            }
            secondaryColor = AppUtils.getThemeAttrValue(getActivity(), android.R.attr.textColorSecondary);
            // One tinted drawable is shared by every row.
            icon = AppUtils.getTintedDrawable(getActivity(), DrawableIds.ve_playlist_mini, secondaryColor);
        }

        /**
         * Type 1 is a smart playlist, 2 the divider and 3 a user playlist. With S=2, positions 0
         * and 1 give 1, position 2 gives 2 and positions 3 onward give 3.
         */
        @Override
        public int getItemViewType(int position) {
            if (smartPlaylists.isEmpty()) {
                return 3;
            }
            int smartPlaylistCount = smartPlaylists.size();
            if (position < smartPlaylistCount) {
                return 1;
            } else if (position == smartPlaylistCount) {
                return 2; //divider
            }
            return 3;
        }

        /**
         * Maps a position back to its list. With S=2 and P=3, position 4 gives i=4-2-1=1, so
         * playlists.get(1); position 2 is the divider and returns null, as does any position out
         * of range.
         */
        public Playlist getItem(int position) {
            int smartPlaylistCount = smartPlaylists.size();
            if (smartPlaylistCount == 0) {
                if (position < playlists.size()) {
                    return playlists.get(position);
                }
            } else {
                if (position < smartPlaylistCount) {
                    return smartPlaylists.get(position);
                } else if (position > smartPlaylistCount) {
                    int i = position - smartPlaylistCount - 1;
                    if (i >= 0 && i < playlists.size()) {
                        return playlists.get(i);
                    }
                }
            }
            return null;
        }

        @Override
        public String getSectionText(int position) {
            Playlist playlist = getItem(position);
            if (playlist != null && !TextUtils.isEmpty(playlist.name)) {
                return Character.toString(playlist.name.charAt(0));
            }
            return null;
        }

        /**
         * The divider counts only when both lists are non-empty. With S=2 and P=3 this gives
         * 2+3+1=6, and with S=2 and P=0 it gives 2.
         */
        @Override
        public int getItemCount() {
            if (smartPlaylists.isEmpty()) {
                return playlists.size();
            }
            if (playlists.isEmpty()) {
                return smartPlaylists.size();
            }
            return smartPlaylists.size() + playlists.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
            // Divider holders and positions with no playlist are left unbound.
            if (holder instanceof PlaylistViewHolder) {
                PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
                Playlist playlist = getItem(p);

                if (playlist != null) {
                    viewHolder.icon.setImageDrawable(icon);
                    viewHolder.titleView.setText(playlist.name);
                    viewHolder.subtitleView.setText(PluralStrings.songCountText(getResources(), playlist.songCount));
                    TintTouchListener.applyTint(viewHolder.menuButton, AppUtils.getDrawable(getActivity(), DrawableIds.ic_more_24dp), secondaryColor, accentColor, true);

                    // Listeners are created on each bind, so they capture the playlist at this
                    // position rather than a recycled one.
                    viewHolder.rippleView.setOnClickListener(new PlaylistClickHandler(playlist));

                    // The popup opens from a tap on the menu button, a long press on the button,
                    // or a long press on the whole row.
                    PlaylistMenuHandler menuHandler = new PlaylistMenuHandler(playlist, viewHolder.menuButton);
                    viewHolder.menuButton.setOnClickListener(menuHandler);
                    viewHolder.menuButton.setOnLongClickListener(menuHandler);
                    viewHolder.rippleView.setOnLongClickListener(menuHandler);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                // Smart and user playlist rows share one layout; only the divider differs.
                case 1:
                case 3:
                    return new PlaylistViewHolder(inflater.inflate(LayoutIds.playlist, parent, false));
                case 2:
                    View view = inflater.inflate(LayoutIds.list_divider, parent, false);
                    // The divider is drawn in the secondary text color at half opacity.
                    view.setBackgroundColor(secondaryColor);
                    view.setAlpha(0.5f);
                    return new EmptyViewHolder(view, 2);
                default:
                    return null;
            }
        }
    }

    /**
     * Row views are looked up in bindViews using the playlist layout's ids.
     */
    public class PlaylistViewHolder extends BaseViewHolder {

        public RippleView rippleView;
        public ImageView icon;
        public TextView titleView, subtitleView;
        public ImageView menuButton;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews(View itemView) {
            rippleView = (RippleView) itemView.findViewById(ViewIds.ripple);
            icon = (ImageView) itemView.findViewById(ViewIds.icon);
            menuButton = (ImageView) itemView.findViewById(ViewIds.button);
            titleView = (TextView) itemView.findViewById(ViewIds.text1);
            subtitleView = (TextView) itemView.findViewById(ViewIds.text2);
        }
    }

    /**
     * Opens SmartPlaylistActivity for a SmartPlaylist and PlaylistActivity for any other playlist,
     * passing the playlist as the "playlist" extra.
     */
    public class PlaylistClickHandler implements View.OnClickListener {
        public final Playlist playlist;

        public PlaylistClickHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public void onClick(View v) {
            // The click is ignored when the fragment is detached, since an Intent needs the
            // activity as its context.
            if (getActivity() == null) {
                return;
            }
            if (playlist instanceof SmartPlaylist) {
                Intent intent = new Intent(getActivity(), SmartPlaylistActivity.class);
                AppUtils.putParcelableExtra(intent, "playlist", playlist);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), PlaylistActivity.class);
                AppUtils.putParcelableExtra(intent, "playlist", playlist);
                startActivity(intent);
            }
        }
    }

    public class PlaylistMenuHandler implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        public final Playlist playlist;
        /**
         * Held weakly so the handler does not keep a recycled row view alive; onClick falls back
         * to the clicked view when the reference is cleared.
         */
        public final WeakReference<View> anchorRef;

        public PlaylistMenuHandler(Playlist playlist, View anchor) {
            this.playlist = playlist;
            this.anchorRef = new WeakReference<View>(anchor);
        }

        @Override
        public void onClick(View v) {
            try {
                PopupMenu popupMenu = ThemeTints.createPopupMenu(anchorRef.get() != null ? anchorRef.get() : v);
                popupMenu.inflate(MenuIds.playlist_menu);
                popupMenu.setOnMenuItemClickListener(this);

                Menu menu = popupMenu.getMenu();
                if (menu != null) {
                    // Smart playlists cannot be renamed or deleted from this menu, and user
                    // playlists hide the add-to-playlist entry.
                    if (playlist instanceof SmartPlaylist) {
                        MenuItem renameItem = menu.findItem(ViewIds.rename);
                        if (renameItem != null) {
                            renameItem.setVisible(false);
                        }
                        MenuItem deleteItem = menu.findItem(ViewIds.delete);
                        if (deleteItem != null) {
                            deleteItem.setVisible(false);
                        }
                    } else {
                        MenuItem addPlaylistItem = menu.findItem(ViewIds.add2playlist);
                        if (addPlaylistItem != null) {
                            addPlaylistItem.setVisible(false);
                        }
                    }
                    // The popup is shown only when a menu was obtained; any exception is logged.
                    popupMenu.show();
                }
            } catch (Throwable e) {
                Logger2.logError(e);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press opens the same popup, and returning true consumes the event so no click
            // follows.
            onClick(v);
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every song action loads the playlist's songs with a PlaylistSongsLoader on
            // ThreadPools.EXECUTOR and acts in onSongsLoaded; rename and delete open dialogs
            // instead.
            int menuId = item.getItemId();

            if (menuId == ViewIds.play) {
                //load songs and play
                new PlaylistSongsLoader(getActivity(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // The rating prompt is considered only when playFrom reports that playback
                        // started.
                        if (PlaybackQueueHelper.playFrom(getActivity(), songs, null)) {
                            AppRater.showRatingPromptIfDue(getActivity());
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            } else if (menuId == ViewIds.play_next) {
                //start async task to get songs in playlist
                //and enqueue them
                new PlaylistSongsLoader(getActivity(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // Inserts the loaded songs to play after the current one.
                        PlaybackQueueHelper.enqueueAllNext(getActivity(), songs);
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            } else if (menuId == ViewIds.add2playlist) {
                //start async task to get songs in playlist
                //and show PlaylistPickerDialog
                new PlaylistSongsLoader(getActivity(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // The picker opens only while getActivity() is non-null and the playlist has at
                        // least one song.
                        if (getActivity() != null && songs.size() > 0) {
                            // The picker receives the source playlist's name. Its selection
                            // callback reloads the list, because song counts shown in the rows may
                            // have changed.
                            PlaylistPickerDialog2 dialog = new PlaylistPickerDialog2(getActivity(), songs, playlist.name);
                            dialog.setListener(new PlaylistPickerDialog2.SelectionCallback() {
                                @Override
                                public void onSelected() {
                                    refresh();
                                }
                            });
                            dialog.show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            } else if (menuId == ViewIds.add2queue) {
                //start async task to get songs in playlist
                //and add them to queue
                new PlaylistSongsLoader(getActivity(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // The song count is captured for the toast, which is shown only when
                        // playAll succeeds.
                        final int count = songs.size();
                        if (PlaybackQueueHelper.playAll(getActivity(), songs)) {
                            Toast.makeText(getActivity(), PluralStrings.addToQueueText(getResources(), count), Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(ThreadPools.EXECUTOR);
            } else if (menuId == ViewIds.rename) {
                // Returning true still consumes the menu event when the fragment is detached.
                if (getActivity() == null) {
                    return true;
                }
                // The input starts with the current name.
                TextInputDialog d = new TextInputDialog(getActivity(), StringIds.rename, getString(StringIds.playlist_message), playlist.name, true);
                d.setButton(DialogInterface.BUTTON_POSITIVE, getText(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            // The entered name goes to PlaylistRenameTask, and the list reloads
                            // once that task calls onComplete.
                            String newName = ((TextInputDialog) dialog).getInputText();
                            new PlaylistRenameTask(getActivity(), playlist, newName, new TaskCallback() {
                                @Override
                                public void onComplete() {
                                    refresh();
                                }
                            }).executeOnExecutor(ThreadPools.EXECUTOR);
                        }
                    }
                });
                // Cancel has no listener, so it only dismisses the dialog.
                d.setButton(DialogInterface.BUTTON_NEGATIVE, getText(StringIds.cancel), (DialogInterface.OnClickListener) null);
                d.show();
            } else if (menuId == ViewIds.delete) {
                if (getActivity() == null) {
                    return true;
                }
                // The confirmation message includes the playlist's name.
                MessageDialog d = new MessageDialog(getActivity(), getString(StringIds.delete_confirm), getString(StringIds.delete_playlist_confirm, playlist.name));
                d.setButton(DialogInterface.BUTTON_POSITIVE, getText(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            // PlaylistAsyncTask starts only after the user confirms the delete
                            // prompt, and the list reloads when it completes.
                            new PlaylistAsyncTask(getActivity(), playlist, new TaskCallback() {

                                @Override
                                public void onComplete() {
                                    refresh();
                                }
                            }).executeOnExecutor(ThreadPools.EXECUTOR);
                        }
                    }
                });
                d.setButton(DialogInterface.BUTTON_NEGATIVE, getText(StringIds.cancel), (DialogInterface.OnClickListener) null);
                d.show();
            }
            // Every menu id, including ones not matched above, is reported as handled.
            return true;
        }
    }
}
