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
import unnamed.AsyncLoadTask;
import unnamed.PlaylistStore;
import unnamed.IdRes;
import unnamed.SimpleViewHolder;
import unnamed.LayoutIds;
import unnamed.AppRater;
import unnamed.MenuIds;
import unnamed.TintTouchListener;
import unnamed.SmartPlaylistDao;
import unnamed.Executors2;
import unnamed.StringIds;
import unnamed.InputDialog;
import unnamed.PlaybackQueueHelper;
import unnamed.Refreshable;
import unnamed.PlaylistSongsLoader;
import unnamed.ThemedFragment;
import unnamed.AutoHelper;
import unnamed.RenamePlaylistTask;
import unnamed.ThemeTints2Helper;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.MessageDialog;
import unnamed.Formatter;
import unnamed.DefaultDbHelper;
import unnamed.PlaylistPickerDialog2;
import unnamed.Comparators;
import unnamed.TaskCallback;
import unnamed.AttrIds;

/**
 * Fragment listing smart playlists and user playlists
 */
public class SmartPlaylistFragment extends ThemedFragment implements Refreshable {

    /**
     * Shown first, ahead of the divider. Left empty when the "smartPlaylist" preference is off.
     */
    public final List<Playlist> smartPlaylists = new ArrayList<>();
    /**
     * User playlists, listed after the divider.
     */
    public final List<Playlist> playlists = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyView;
    public PlaylistAdapter adapter;
    public SQLiteOpenHelper dbHelper;
    public LayoutInflater inflater;
    /**
     * Task for loading playlist in background
     */
    public AsyncTask<Void, Void, Pair<List<Playlist>, List<Playlist>>> loadTask;

    @Override
    public void A1(boolean visible) {
        super.A1(visible);

        // Only reloads once an adapter exists. The first fill is done by I0 or by the first
        // refresh.
        if (visible && adapter != null) {
            refresh();
        }
    }

    @Override
    public void I0() {
        super.I0();

        // recyclerView is only assigned in r0, so nothing can be shown before that has run.
        if (recyclerView == null) {
            return;
        }

        if (adapter == null) {
            // When AppUtils.canCloseFragment allows it, the first load runs synchronously here.
            // Otherwise it goes through refresh on the background executor.
            if (AppUtils.canCloseFragment(this)) {
                boolean isDebugEnabled = Logger2.enabled;
                if (isDebugEnabled) {
                    Logger2.debug("Sync loading fragment: " + SmartPlaylistFragment.class.getSimpleName());
                }

                smartPlaylists.clear();
                playlists.clear();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(n());
                // Defaults to true, so smart playlists appear unless the preference was explicitly
                // turned off.
                if (preferences.getBoolean("smartPlaylist", true)) {
                    smartPlaylists.addAll(SmartPlaylistDao.getSmartPlaylists(n(), dbHelper));
                }

                List<Playlist> list = PlaylistStore.queryPlaylists(n());
                playlists.addAll(list);

                if (Analytics.shouldLog(n(), "playlist size")) {
                    Analytics.logEvent("media", "playlist size", Integer.toString(list.size()));
                }

                adapter = new PlaylistAdapter();
                recyclerView.setAdapter(adapter);

                updateEmptyView();
            } else {
                refresh();
            }
        } else {
            if (AppUtils.canCloseFragment(this)) {
                refresh();
            }
        }
    }

    public final void updateEmptyView() {
        // Shown only when an adapter exists and has no rows. INVISIBLE rather than GONE keeps its
        // layout space.
        emptyView.setVisibility(adapter != null && adapter.getItemCount() <= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void refresh() {
        // Cancels any load still running so a stale result cannot overwrite a newer one. A
        // cancelled AsyncTask skips onPostExecute.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        int taskId = (adapter == null) ? 10 : 11;

        loadTask = new AsyncLoadTask<Void, Void, Pair<List<Playlist>, List<Playlist>>>(taskId) {

            @Override
            public Pair<List<Playlist>, List<Playlist>> load(Void... params) {
                FragmentActivity activity = n();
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
                    // First load: both lists are returned whole, because onPostExecute has to
                    // build the adapter.
                    if (adapter == null) {
                        return new Pair<>(pls, ps);
                    } else {
                        // On a reload, a list equal to the current contents comes back as null, so
                        // onPostExecute leaves that list untouched.
                        List<Playlist> p1 = Comparators.playlistListsEqual(ps, playlists) ? null : ps;
                        List<Playlist> p2 = Comparators.playlistListsEqual(pls, smartPlaylists) ? null : pls;

                        // The pair is always (smart, user). p2 holds the smart list and p1 the
                        // user list, despite the names.
                        return new Pair<>(p2, p1);
                    }

                }
                // A null result makes onPostExecute return without touching the lists.
                return null;
            }

            @Override
            public void onPostExecute(Pair<List<Playlist>, List<Playlist>> pair) {
                //make sure fragment still added to the activity
                if (pair == null || n() == null || n().isFinishing() || !X()) {
                    return;
                }

                // Any failure while applying the result is logged instead of thrown out of the UI
                // callback.
                try {
                    if (pair.first != null) {
                        smartPlaylists.clear();
                        smartPlaylists.addAll(pair.first);
                    }
                    if (pair.second != null) {
                        playlists.clear();
                        playlists.addAll(pair.second);
                    }

                    // The adapter is created only if the view already exists. Otherwise the lists
                    // are kept and a later refresh builds it.
                    if (adapter == null) {
                        if (recyclerView != null) {
                            if (Analytics.shouldLog(n(), "playlist size")) {
                                Analytics.logEvent("media", "playlist size", Integer.toString(playlists.size()));
                            }
                            adapter = new PlaylistAdapter();
                            recyclerView.setAdapter(adapter);
                            updateEmptyView();
                        }
                    } else {
                        // Whole lists may have been replaced, so every row is rebound rather than
                        // diffed.
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }
                } catch (Throwable e) {
                    Logger2.error(e);
                }
            }
        };
        loadTask.executeOnExecutor(Executors2.BACKGROUND);
        if (Logger2.enabled) {
            Logger2.debug("Async loading fragment: " + SmartPlaylistFragment.class.getSimpleName());
        }
    }

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);

        // Owned by this fragment: opened here, used by the load tasks, closed in s0.
        dbHelper = new DefaultDbHelper(n());
        inflater = LayoutInflater.from(n());
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View r0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.recycler, container, false);

        recyclerView = (RecyclerView) root.findViewById(IdRes.recycler_view);
        recyclerView.setLayoutManager(AppUtils.createLinearLayoutManager(n()));
        emptyView = (TextView) root.findViewById(IdRes.empty_view);
        emptyView.setText(P(StringIds.no_playlists) + "\n" + P(StringIds.no_playlists_desc));

        FastScroller fastScroller = (FastScroller) root.findViewById(IdRes.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        return root;
    }

    @Override
    public void s0() {
        // Null if n0 never ran.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.s0();
    }

    public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionTitleProvider {
        public final Drawable icon;
        public int accentColor, secondaryColor;

        public PlaylistAdapter() {
            if (n() != null && AutoHelper.hasCustomAccent(n())) {
                accentColor = AutoHelper.getAccentColor(n());
            } else {
                accentColor = AppUtils.getThemeAttrValue(n(), AttrIds.colorAccent);
            }
            secondaryColor = AppUtils.getThemeAttrValue(n(), android.R.attr.textColorSecondary);
            // One tinted drawable is shared by every playlist row.
            icon = AppUtils.getTintedDrawable(n(), DrawableIds.ve_playlist_mini, secondaryColor);
        }

        @Override
        public int getItemViewType(int position) {
            // Row layout: smart playlists, then one divider row, then user playlists. Type 1 is
            // smart, 2 is the divider, 3 is user. With no smart playlists every row is type 3.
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
         * Maps a position back to its list, for example with 3 smart and 2 user playlists:
         * positions 0-2 are smart, 3 is the divider, and 4-5 give user indexes 0-1 (position - 3 -
         * 1). Returns null for the divider or an out-of-range position.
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
        public String getSectionName(int position) {
            // Null for the divider row or an unnamed playlist, so the fast scroller shows no
            // letter there.
            Playlist playlist = getItem(position);
            if (playlist != null && !TextUtils.isEmpty(playlist.name)) {
                return Character.toString(playlist.name.charAt(0));
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // A divider is added only when both lists are non-empty. With only smart playlists,
            // position == size is never reached, so no type 2 row appears.
            if (smartPlaylists.isEmpty()) {
                return playlists.size();
            }
            if (playlists.isEmpty()) {
                return smartPlaylists.size();
            }
            // The + 1 is the divider row, for example 3 smart + 2 user = 6 rows.
            return smartPlaylists.size() + playlists.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
            if (holder instanceof PlaylistViewHolder) {
                PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
                Playlist playlist = getItem(p);

                // Skips the divider and any position getItem cannot map.
                if (playlist != null) {
                    viewHolder.icon.setImageDrawable(icon);
                    viewHolder.titleView.setText(playlist.name);
                    viewHolder.subtitleView.setText(Formatter.songCountText(J(), playlist.songCount));
                    TintTouchListener.applyTint(viewHolder.menuButton, AppUtils.getDrawable(n(), DrawableIds.ic_more_24dp), secondaryColor, accentColor, true);

                    // Listeners are replaced on every bind because holders are recycled across
                    // playlists.
                    viewHolder.rippleView.setOnClickListener(new PlaylistClickHandler(playlist));

                    PlaylistMenuHandler menuHandler = new PlaylistMenuHandler(playlist, viewHolder.menuButton);
                    viewHolder.menuButton.setOnClickListener(menuHandler);
                    viewHolder.menuButton.setOnLongClickListener(menuHandler);
                    // A long press on the row or on the button opens the same popup menu.
                    viewHolder.rippleView.setOnLongClickListener(menuHandler);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                case 3:
                    return new PlaylistViewHolder(inflater.inflate(LayoutIds.playlist, parent, false));
                case 2:
                    View view = inflater.inflate(LayoutIds.list_divider, parent, false);
                    view.setBackgroundColor(secondaryColor);
                    // The divider uses the secondary text color at half opacity.
                    view.setAlpha(0.5f);
                    return new SimpleViewHolder(view, 2);
                default:
                    return null;
            }
        }
    }

    public class PlaylistViewHolder extends BaseViewHolder {

        public RippleView rippleView;
        public ImageView icon;
        public TextView titleView, subtitleView;
        public ImageView menuButton;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initViews(View itemView) {
            rippleView = (RippleView) itemView.findViewById(IdRes.ripple);
            icon = (ImageView) itemView.findViewById(IdRes.icon);
            menuButton = (ImageView) itemView.findViewById(IdRes.button);
            titleView = (TextView) itemView.findViewById(IdRes.text1);
            subtitleView = (TextView) itemView.findViewById(IdRes.text2);
        }
    }

    public class PlaylistClickHandler implements View.OnClickListener {
        public final Playlist playlist;

        public PlaylistClickHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        @Override
        public void onClick(View v) {
            if (n() == null) {
                return;
            }
            if (playlist instanceof SmartPlaylist) {
                Intent intent = new Intent(n(), SmartPlaylistActivity.class);
                AppUtils.putParcelableExtra(intent, "playlist", playlist);
                B1(intent);
            } else {
                Intent intent = new Intent(n(), PlaylistActivity.class);
                AppUtils.putParcelableExtra(intent, "playlist", playlist);
                B1(intent);
            }
        }
    }

    public class PlaylistMenuHandler implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        public final Playlist playlist;
        /**
         * Weak reference to the recycled button; if it has been cleared, the clicked view is used
         * as the anchor instead.
         */
        public final WeakReference<View> anchorRef;

        public PlaylistMenuHandler(Playlist playlist, View anchor) {
            this.playlist = playlist;
            this.anchorRef = new WeakReference<View>(anchor);
        }

        @Override
        public void onClick(View v) {
            try {
                PopupMenu popupMenu = ThemeTints2Helper.createPopupMenu(anchorRef.get() != null ? anchorRef.get() : v);
                popupMenu.inflate(MenuIds.playlist_menu);
                popupMenu.setOnMenuItemClickListener(this);

                Menu menu = popupMenu.getMenu();
                if (menu != null) {
                    // Smart playlists cannot be renamed or deleted here. User playlists hide
                    // add-to-playlist.
                    if (playlist instanceof SmartPlaylist) {
                        MenuItem renameItem = menu.findItem(IdRes.rename);
                        if (renameItem != null) {
                            renameItem.setVisible(false);
                        }
                        MenuItem deleteItem = menu.findItem(IdRes.delete);
                        if (deleteItem != null) {
                            deleteItem.setVisible(false);
                        }
                    } else {
                        MenuItem addPlaylistItem = menu.findItem(IdRes.add2playlist);
                        if (addPlaylistItem != null) {
                            addPlaylistItem.setVisible(false);
                        }
                    }
                    // Shown only when the popup has a menu.
                    popupMenu.show();
                }
            } catch (Throwable e) {
                Logger2.error(e);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            onClick(v);
            // Returning true consumes the long press so no click follows it.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int menuId = item.getItemId();

            if (menuId == IdRes.play) {
                //load songs and play
                new PlaylistSongsLoader(n(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        if (PlaybackQueueHelper.playFrom(n(), songs, null)) {
                            AppRater.registerPlay(n());
                        }
                    }
                }.executeOnExecutor(Executors2.BACKGROUND);
            } else if (menuId == IdRes.play_next) {
                //start async task to get songs in playlist
                //and enqueue them
                new PlaylistSongsLoader(n(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        PlaybackQueueHelper.enqueueAllNext(n(), songs);
                    }
                }.executeOnExecutor(Executors2.BACKGROUND);
            } else if (menuId == IdRes.add2playlist) {
                //start async task to get songs in playlist
                //and show PlaylistPickerDialog
                new PlaylistSongsLoader(n(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // The picker opens only while n() is non-null and the playlist has at
                        // least one song.
                        if (n() != null && songs.size() > 0) {
                            PlaylistPickerDialog2 dialog = new PlaylistPickerDialog2(n(), songs, playlist.name);
                            dialog.setListener(new PlaylistPickerDialog2.SelectionCallback() {
                                @Override
                                public void onSelected() {
                                    // Reloads the lists so the change shows up.
                                    refresh();
                                }
                            });
                            dialog.show();
                        }
                    }
                }.executeOnExecutor(Executors2.BACKGROUND);
            } else if (menuId == IdRes.add2queue) {
                //start async task to get songs in playlist
                //and add them to queue
                new PlaylistSongsLoader(n(), playlist, 9) {
                    @Override
                    public void onSongsLoaded(List<Song> songs) {
                        // The count is taken before playAll and used for the toast text.
                        final int count = songs.size();
                        if (PlaybackQueueHelper.playAll(n(), songs)) {
                            Toast.makeText(n(), Formatter.addToQueueText(J(), count), Toast.LENGTH_LONG).show();
                        }
                    }
                }.executeOnExecutor(Executors2.BACKGROUND);
            } else if (menuId == IdRes.rename) {
                if (n() == null) {
                    // The item is still reported as handled even though no dialog is shown.
                    return true;
                }
                InputDialog d = new InputDialog(n(), StringIds.rename, P(StringIds.playlist_message), playlist.name, true);
                d.setButton(DialogInterface.BUTTON_POSITIVE, S(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (n() != null) {
                            String newName = ((InputDialog) dialog).getInputText();
                            // Renaming runs in the background; the lists reload when it completes.
                            new RenamePlaylistTask(n(), playlist, newName, new TaskCallback() {
                                @Override
                                public void onComplete() {
                                    refresh();
                                }
                            }).executeOnExecutor(Executors2.BACKGROUND);
                        }
                    }
                });
                d.setButton(DialogInterface.BUTTON_NEGATIVE, S(StringIds.cancel), null);
                d.show();
            } else if (menuId == IdRes.delete) {
                if (n() == null) {
                    return true;
                }
                MessageDialog d = new MessageDialog(n(), P(StringIds.delete_confirm), Q(StringIds.delete_playlist_confirm, playlist.name));
                d.setButton(DialogInterface.BUTTON_POSITIVE, S(StringIds.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (n() != null) {
                            // Runs only after the confirmation; the lists reload when the task
                            // completes.
                            new PlaylistAsyncTask(n(), playlist, new TaskCallback() {

                                @Override
                                public void onComplete() {
                                    refresh();
                                }
                            }).executeOnExecutor(Executors2.BACKGROUND);
                        }
                    }
                });
                d.setButton(DialogInterface.BUTTON_NEGATIVE, S(StringIds.cancel), null);
                d.show();
            }
            // Every menu item is reported as handled, including ids not listed above.
            return true;
        }
    }
}
