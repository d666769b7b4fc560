/*
 * Hosts a tabbed ViewPager of playlist and song-list pages, a floating shuffle button shared by
 * those pages, and an options menu whose items depend on the visible page. PlaylistPagerAdapter
 * creates the pages and, as each one is instantiated, stores it in a field of the activity. The
 * activity then uses those fields to forward item added and removed events, hide or reset each
 * page's button while swiping, and route a shuffle tap to the visible page. The adapter also
 * tracks the current page, and refresh() and the sort popup act on that page. SyncPlaylistsTask
 * rebuilds PlaylistStore on a background executor and then refreshes the playlist page.
 */
package dall.studio.Dall.Player;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import dall.studio.Dall.Player.fragment.AbsSongFragment;
import dall.studio.Dall.Player.fragment.FavoriteFragment;
import dall.studio.Dall.Player.fragment.MostPlayedFragment;
import dall.studio.Dall.Player.fragment.NewlyAddedFragment;
import dall.studio.Dall.Player.fragment.PlaylistFragment;
import dall.studio.Dall.Player.fragment.RecentPlayedFragment;
import dall.studio.Dall.Player.model.Playlist;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContextTask;
import unnamed.DrawableRes;
import unnamed.PlaylistStore;
import unnamed.ViewIds;
import unnamed.LayoutIds;
import unnamed.MenuIds;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.OptionMenuPopup;
import unnamed.PlaylistPickerDialog;
import unnamed.PlaylistExportTask;
import unnamed.PlaylistRestoreTask;
import unnamed.Refreshable;
import unnamed.ThemeUtils2;
import unnamed.PlaybackEvent;
import unnamed.ProgressEvent;
import unnamed.AppUtils;
import unnamed.ExtraResourceIds;

/**
 * Implementing Refreshable lets the sort popup, and any caller holding this activity as a
 * Refreshable, ask it to reload the page now on screen.
 */
public class PlaylistsActivity extends MusicActivity implements Refreshable {

    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * These fields are set only by PlaylistPagerAdapter.instantiateItem, so each stays null until
     * the pager has created or restored its page; every use below checks for null first.
     */
    public AbsSongFragment favoriteFragment;
    public AbsSongFragment mostPlayedFragment;
    public AbsSongFragment recentPlayedFragment;
    public AbsSongFragment newlyAddedFragment;
    public PlaylistFragment playlistFragment;

    /**
     * Non-null only while a support action mode is open, so onPageSelected can close it when the
     * user moves to another page.
     */
    public ActionMode actionMode;
    public PlaylistPagerAdapter pagerAdapter;

    /**
     * Returns true whenever the adapter does not exist yet, so callers running before setupContent
     * treat any fragment as current. Afterwards it compares identity with the page last given to
     * setPrimaryItem, which is null until the first page is shown, so any non-null fragment then
     * gets false.
     */
    public boolean isCurrentFragment(Fragment fragment) {
        return pagerAdapter == null || pagerAdapter.getCurrentFragment() == fragment;
    }

    @Override
    public void refresh() {
        if (pagerAdapter != null) {
            Fragment current = pagerAdapter.getCurrentFragment();
            if (current instanceof Refreshable) {
                ((Refreshable) current).refresh();
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode toolbarActionMode) {
        super.onSupportActionModeStarted(toolbarActionMode);
        // Kept so a page change can act on the open action mode; cleared again in onSupportActionModeFinished.
        actionMode = toolbarActionMode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode toolbarActionMode) {
        super.onSupportActionModeFinished(toolbarActionMode);
        actionMode = null;
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        super.setupViews(savedInstanceState);

        if (isDarkTheme()) {
            View appbar = findViewById(ViewIds.appbar);
            if (appbar != null) {
                appbar.setBackgroundColor(ThemeUtils2.getPrimaryColor(this));
                if (toolbar != null) {
                    toolbar.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    @Override
    public void onItemAdded(ProgressEvent event) {
        super.onItemAdded(event);

        if (favoriteFragment != null) {
            favoriteFragment.onItemAdded(event);
        }
        if (mostPlayedFragment != null) {
            mostPlayedFragment.onItemAdded(event);
        }
        if (recentPlayedFragment != null) {
            recentPlayedFragment.onItemAdded(event);
        }
        if (newlyAddedFragment != null) {
            newlyAddedFragment.onItemAdded(event);
        }
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        // Builds the pager, tabs and shared shuffle button; onPrepareOptionsMenu and the search
        // methods read viewPager and tabLayout without null checks, so they rely on this having
        // run.
        setContentView(LayoutIds.main);

        setTitle(StringRes.playlists);

        // view pager
        viewPager = findViewById(ViewIds.pager);
        pagerAdapter = new PlaylistPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current one alive; for the positions 0 to 4
        // that getItem builds, that covers every page, so swiping does not tear them down.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // While a drag or settle is in progress, every existing song page hides its
                // button; once idle, only the page now shown resets its button. Example: swiping
                // from page 1 to page 3 hides all four, then at idle position 3 calls
                // recentPlayedFragment.resetFab. Position 0 resets nothing.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        if (favoriteFragment != null) {
                            favoriteFragment.hideFab();
                        }
                        if (mostPlayedFragment != null) {
                            mostPlayedFragment.hideFab();
                        }
                        if (recentPlayedFragment != null) {
                            recentPlayedFragment.hideFab();
                        }
                        if (newlyAddedFragment != null) {
                            newlyAddedFragment.hideFab();
                        }
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        int position = viewPager.getCurrentItem();
                        if (position == 1 && favoriteFragment != null) {
                            favoriteFragment.resetFab();
                        } else if (position == 2 && mostPlayedFragment != null) {
                            mostPlayedFragment.resetFab();
                        } else if (position == 3 && recentPlayedFragment != null) {
                            recentPlayedFragment.resetFab();
                        } else if (position == 4 && newlyAddedFragment != null) {
                            newlyAddedFragment.resetFab();
                        }
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Invalidating makes onPrepareOptionsMenu run again, so the page-specific menu
                // items match the newly selected page.
                supportInvalidateOptionsMenu();

                // actionMode is non-null only between the action mode started and finished callbacks.
                if (actionMode != null) {
                    // Ends a selection that was begun on the page being left, so it does not carry
                    // over to the new page.
                    actionMode.finish();
                }
            }
        });

        // tab layout
        tabLayout = findViewById(ViewIds.tabs);
        // Tab labels come from the adapter's getPageTitle, so they follow the titles array.
        tabLayout.setupWithViewPager(viewPager);
        if (isDarkTheme()) {
            tabLayout.setSelectedTabIndicatorColor(ThemeUtils2.getAccentColor(this));
        }

        // One button serves every page; its click reads the pager position each time, and position
        // 0 or a page not yet created does nothing.
        FloatingActionButton fab = findViewById(ViewIds.fab);
        fab.setImageDrawable(VectorDrawableCompat.create(getResources(), DrawableRes.ve_shuffle, getTheme()));
        fab.setContentDescription(getText(StringRes.shuffle));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = viewPager.getCurrentItem();
                if (position == 1 && favoriteFragment != null) {
                    favoriteFragment.shufflePlay();
                } else if (position == 2 && mostPlayedFragment != null) {
                    mostPlayedFragment.shufflePlay();
                } else if (position == 3 && recentPlayedFragment != null) {
                    recentPlayedFragment.shufflePlay();
                } else if (position == 4 && newlyAddedFragment != null) {
                    newlyAddedFragment.shufflePlay();
                }
            }
        });

        AppUtils.setTabLayoutPadding(tabLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sort item comes from the inflated menu, while sync, backup and restore are added
        // here, kept out of the action bar, and given tooltips; onPrepareOptionsMenu later hides
        // the ones that do not belong to the current page.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.sort_menu, menu);

        MenuItem menuItem = menu.add(Menu.NONE, ViewIds.menu_sync, 0, StringRes.sync_playlists);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(menuItem, getText(StringRes.sync_playlists));

        menuItem = menu.add(Menu.NONE, ViewIds.menu_backup, 0, StringRes.backup);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(menuItem, getText(StringRes.backup));

        menuItem = menu.add(Menu.NONE, ViewIds.menu_restore, 0, StringRes.restore);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setTooltipText(menuItem, getText(StringRes.restore));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this activity rather than going up a level.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == ViewIds.menu_sync) {
            // The sync runs on the shared executor; its result handler refreshes the playlist page
            // when it finishes.
            new SyncPlaylistsTask(this).executeOnExecutor(ThreadPools.EXECUTOR);
        } else if (item.getItemId() == ViewIds.menu_backup) {
            // Backup first asks which playlists to export; the export task starts only from the
            // dialog's callback, so nothing is exported if no choice is made.
            new PlaylistPickerDialog(this) {
                @Override
                public void onPlaylistsChosen(List<Playlist> playlists) {
                    new PlaylistExportTask(PlaylistsActivity.this, playlists).executeOnExecutor(ThreadPools.EXECUTOR);
                }
            }.show();
        } else if (item.getItemId() == ViewIds.menu_restore) {
            new PlaylistRestoreTask(this).executeOnExecutor(ThreadPools.EXECUTOR);
        } else if (item.getItemId() == ViewIds.menu_sort) {
            // The popup gets two groups: the first holds the sort fields and the second holds
            // ascending and descending, and the second constructor argument is 0 or 1 to match the
            // group.
            List<List<OptionMenuPopup.MenuOption>> optionGroups = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> menuOptions = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> ascDescOptions = new ArrayList<>();
            optionGroups.add(menuOptions);
            optionGroups.add(ascDescOptions);

            OptionMenuPopup.MenuOption sortAlpha = new OptionMenuPopup.MenuOption(ViewIds.sort_alpha, 0, StringRes.sort_alpha);
            OptionMenuPopup.MenuOption sortAlbum = new OptionMenuPopup.MenuOption(ViewIds.sort_album, 0, StringRes.album_uppercase);
            OptionMenuPopup.MenuOption sortArtist = new OptionMenuPopup.MenuOption(ViewIds.sort_artist, 0, StringRes.artist_uppercase);
            OptionMenuPopup.MenuOption sortFolder = new OptionMenuPopup.MenuOption(ViewIds.sort_folder, 0, StringRes.folder_uppercase);
            OptionMenuPopup.MenuOption sortDuration = new OptionMenuPopup.MenuOption(ViewIds.sort_duration, 0, StringRes.duration);

            menuOptions.add(sortAlpha);
            menuOptions.add(sortAlbum);
            menuOptions.add(sortArtist);
            menuOptions.add(sortFolder);
            menuOptions.add(sortDuration);

            OptionMenuPopup.MenuOption ascending = new OptionMenuPopup.MenuOption(ViewIds.sort_asc, 1, StringRes.ascending);
            OptionMenuPopup.MenuOption descending = new OptionMenuPopup.MenuOption(ViewIds.sort_desc, 1, StringRes.descending);

            ascDescOptions.add(ascending);
            ascDescOptions.add(descending);

            // preselect the current sort mode & order
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Stored codes map as 0 alpha, 1 album, 2 artist, 3 folder, 4 duration; any other
            // stored value, for example 7, falls to the default case and checks alpha.
            int sort = prefs.getInt("favoriteSort", 0);
            switch (sort) {
                case 1:
                    sortAlbum.setChecked(true);
                    break;
                case 2:
                    sortArtist.setChecked(true);
                    break;
                case 3:
                    sortFolder.setChecked(true);
                    break;
                case 4:
                    sortDuration.setChecked(true);
                    break;
                case 0:
                default:
                    sortAlpha.setChecked(true);
                    break;
            }

            // With no stored value the direction defaults to ascending, the same default the
            // listener uses below.
            boolean asc = prefs.getBoolean("favoriteSortAsc", true);
            if (asc) {
                ascending.setChecked(true);
            } else {
                descending.setChecked(true);
            }

            OptionMenuPopup menuPopup =
                    new OptionMenuPopup(this, StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                        @Override
                        public void onOptionSelected(int optionId) {
                            // A single selection sets only one of newSort or newAsc; the other
                            // stays null and its preference is left unchanged. An id matching
                            // neither group leaves both null and changes nothing.
                            Integer newSort = null;
                            if (optionId == ViewIds.sort_album) {
                                newSort = 1;
                            } else if (optionId == ViewIds.sort_artist) {
                                newSort = 2;
                            } else if (optionId == ViewIds.sort_folder) {
                                newSort = 3;
                            } else if (optionId == ViewIds.sort_alpha) {
                                newSort = 0;
                            } else if (optionId == ViewIds.sort_duration) {
                                newSort = 4;
                            }

                            Boolean newAsc = null;
                            if (optionId == ViewIds.sort_asc) {
                                newAsc = true;
                            } else if (optionId == ViewIds.sort_desc) {
                                newAsc = false;
                            }

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlaylistsActivity.this);
                            int currentSort = prefs.getInt("favoriteSort", 0);
                            boolean currentAsc = prefs.getBoolean("favoriteSortAsc", true);

                            boolean update = false;
                            // Each value is written only when it differs from what is stored.
                            // Example: stored sort 2, user picks artist, newSort 2 equals
                            // currentSort, so nothing is written and no refresh follows; picking
                            // duration writes 4 and sets update.
                            if (newSort != null && !newSort.equals(currentSort)) {
                                update = true;
                                prefs.edit().putInt("favoriteSort", newSort).apply();
                            }
                            if (newAsc != null && !newAsc.equals(currentAsc)) {
                                update = true;
                                prefs.edit().putBoolean("favoriteSortAsc", newAsc).apply();
                            }

                            // The refresh goes to the current page, which is the favorites page
                            // here because the sort item is visible only on position 1.
                            if (update) {
                                PlaylistsActivity.this.refresh();
                            }
                        }
                    }, optionGroups);

            // Without a toolbar no popup is shown, but the selection still counts as handled and
            // returns true.
            if (toolbar != null) {
                menuPopup.showBelow(toolbar);
            }
        } else {
            // Ids not handled above go to the superclass; each handled branch falls through to
            // return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Reads viewPager without a null check, so this relies on setupContent having created the
        // pager before the menu is prepared.
        int position = viewPager.getCurrentItem();
        // Page 0 keeps sync, backup and restore, page 1 keeps sort, and any other page hides all
        // four. Example: at position 2 both tests pass and every one of these items is hidden.
        if (position != 0) {
            MenuItem syncItem = menu.findItem(ViewIds.menu_sync);
            if (syncItem != null) {
                syncItem.setVisible(false);
            }
            MenuItem backupItem = menu.findItem(ViewIds.menu_backup);
            if (backupItem != null) {
                backupItem.setVisible(false);
            }
            MenuItem restoreItem = menu.findItem(ViewIds.menu_restore);
            if (restoreItem != null) {
                restoreItem.setVisible(false);
            }
        }

        if (position != 1) {
            MenuItem sortItem = menu.findItem(ViewIds.menu_sort);
            if (sortItem != null) {
                sortItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public int getDefaultNavItemId() {
        return ViewIds.playlist;
    }

    @Override
    public void onItemRemoved(PlaybackEvent event) {
        // Mirrors onItemAdded: the removal goes to each existing song-list page and not to the
        // playlist page.
        super.onItemRemoved(event);

        if (favoriteFragment != null) {
            favoriteFragment.onItemRemoved(event);
        }
        if (mostPlayedFragment != null) {
            mostPlayedFragment.onItemRemoved(event);
        }
        if (recentPlayedFragment != null) {
            recentPlayedFragment.onItemRemoved(event);
        }
        if (newlyAddedFragment != null) {
            newlyAddedFragment.onItemRemoved(event);
        }
    }

    @Override
    public void showSearchResults() {
        super.showSearchResults();
        // The pager becomes INVISIBLE, so it keeps its layout space, while the tabs become GONE
        // and give up theirs.
        viewPager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideSearchResults() {
        // Restores the pager and tabs before calling the superclass, which is the reverse of the
        // order in showSearchResults.
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        super.hideSearchResults();
    }

    /**
     * A static nested class, so it holds no reference to the activity except the context passed to
     * ContextTask.
     */
    public static class SyncPlaylistsTask extends ContextTask<Void, Void> {

        public SyncPlaylistsTask(Context context) {
            super(context);
        }

        @Override
        public Void doInBackground(Void... params) {
            // The initialized flag is cleared before initialize runs, and the time between the two
            // timestamps, in milliseconds, goes to recordDuration.
            long start = System.currentTimeMillis();
            PlaylistStore.setInitialized(getContext(), false);
            PlaylistStore.initialize(getContext());
            recordDuration(start, System.currentTimeMillis());
            return null;
        }

        @Override
        public void onResult(Void params) {
            // The result is used only when the task's context is a PlaylistsActivity whose
            // playlist page has been created; with any other context it is ignored.
            if (getContext() instanceof PlaylistsActivity) {
                PlaylistsActivity activity = (PlaylistsActivity) getContext();
                if (activity.playlistFragment != null) {
                    activity.playlistFragment.refresh();
                }
            }
        }
    }

    /**
     * An inner class, so instantiateItem can write the fragment fields of the enclosing activity.
     */
    public class PlaylistPagerAdapter extends FragmentPagerAdapter {

        public String[] titles;

        /**
         * Stays null until setPrimaryItem first hands in a page; until then refresh does nothing.
         */
        public Fragment currentFragment;

        public PlaylistPagerAdapter(FragmentManager fm) {
            super(fm);
            // The titles array gives both the tab labels and the page count.
            titles = getResources().getStringArray(ExtraResourceIds.playlist_titles);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new PlaylistFragment();
                case 1:
                    return new FavoriteFragment();
                case 2:
                    return new MostPlayedFragment();
                case 3:
                    return new RecentPlayedFragment();
                case 4:
                    return new NewlyAddedFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // The page count comes from the titles array, so any page not built in getItem would
            // return null.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof FavoriteFragment) {
                favoriteFragment = (FavoriteFragment) item;
            } else if (item instanceof MostPlayedFragment) {
                mostPlayedFragment = (MostPlayedFragment) item;
            } else if (item instanceof RecentPlayedFragment) {
                recentPlayedFragment = (RecentPlayedFragment) item;
            } else if (item instanceof NewlyAddedFragment) {
                newlyAddedFragment = (NewlyAddedFragment) item;
            } else if (item instanceof PlaylistFragment) {
                playlistFragment = (PlaylistFragment) item;
            }
            return item;
        }

        // remembers the fragment of the page handed in as the current one
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (object instanceof Fragment) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        /**
         * May return null before the pager has set its first primary item; refresh and
         * isCurrentFragment both allow for that.
         */
        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }
}
