/*
 * Hosts the music library browser: a ViewPager of tab fragments whose order and types come from
 * TabSettings.loadTabs, plus a TabLayout, a shared shuffle button, options menus that edit
 * SharedPreferences sort and view keys, and dispatch of search, navigation and command intents.
 * The tabs list is the state shared by all of these: the adapter, menus, shuffle button, back
 * handling and drawer selection each read the current page's entry and use its count field as the
 * tab type (0 album, 1 artist, 2 folder, 3 genre, 4 song, 5 smart playlist). Intents that need the
 * player service wait in pending fields until onServiceConnected replays them. refreshOnResume
 * reloads the tab list and rebuilds the pages when it has changed.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import dall.studio.Dall.Player.fragment.AbsSongFragment;
import dall.studio.Dall.Player.fragment.AlbumFragment;
import dall.studio.Dall.Player.fragment.ArtistFragment;
import dall.studio.Dall.Player.fragment.FolderFragment;
import dall.studio.Dall.Player.fragment.GenreFragment;
import dall.studio.Dall.Player.fragment.SmartPlaylistFragment;
import dall.studio.Dall.Player.fragment.SongFragment;
import dall.studio.Dall.Player.model.Playlist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppRater;
import unnamed.BackgroundTask;
import unnamed.ContextTask;
import unnamed.ContextReadyListener;
import unnamed.DrawableRes;
import unnamed.LayoutIds;
import unnamed.Comparators;
import unnamed.MenuIds;
import unnamed.OptionMenuPopup;
import unnamed.PlaybackEvent;
import unnamed.PlaylistExportTask;
import unnamed.PlaylistPickerDialog;
import unnamed.PlaylistRestoreTask;
import unnamed.PlaylistStore;
import unnamed.ProgressEvent;
import unnamed.Refreshable;
import unnamed.RescanDialog;
import unnamed.AppUtils;
import unnamed.ServiceHelper;
import unnamed.SleepTimerDialog;
import unnamed.StateHolder;
import unnamed.StringRes;
import unnamed.TabSettings;
import unnamed.ThemeTints;
import unnamed.ThemeUtils2;
import unnamed.ThreadPools;
import unnamed.ViewIds;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.core.view.ActionProvider;
import androidx.core.content.res.ResourcesCompat;

public class MainActivity extends MusicActivity implements Refreshable{
    /**
     * Taken from the application in setupContent, attached there and detached in onDestroy; it
     * stays null when there is no application instance.
     */
    public ServiceHelper serviceHelper;
    /**
     * These typed references are set by TabPagerAdapter.instantiateItem as pages are created, so
     * each stays null until its tab's page exists; every use below checks for null first.
     */
    public SmartPlaylistFragment smartPlaylistFragment;
    public ArtistFragment artistFragment;
    public AlbumFragment albumFragment;
    public AbsSongFragment songFragment;
    public FolderFragment folderFragment;
    /**
     * Holds a nav intent that carries a valid navigationItemId until refreshOnResume consumes it,
     * selects the matching tab and clears this field.
     */
    public Intent navigationIntent;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public FloatingActionButton shuffleButton;
    public TabPagerAdapter pagerAdapter;
    // Tab types: 0 albums, 1 artists, 2 folders, 3 genres, 4 songs, 5 smart playlists
    public List<StateHolder> tabs;
    /**
     * Time in ms of the back press that showed the exit toast, or -1 when there is none; a second
     * press within 2000 ms of it finishes the activity.
     */
    public long lastBackPressTime = -1;
    /**
     * Search and command intents that arrived before the player service was bound;
     * onServiceConnected replays them and then clears both fields.
     */
    public Intent pendingSearchIntent;
    public Intent pendingCommandIntent;
    /**
     * False until the first refreshOnResume has finished; on that first pass the shuffle button
     * refresh is deferred until the pager's first draw.
     */
    public boolean initialized = false;
    /**
     * The live support action mode, kept so that page changes and back presses can finish it; null
     * when no action mode is active.
     */
    public ActionMode actionMode;
    /**
     * Runs PlaylistStore.initialize on the background executor when no ContextReadyListener is
     * available. The context is held weakly so a queued task does not keep the activity alive; if
     * the activity has been collected, get() returns null and that null is what initialize
     * receives.
     */
    public static class BackgroundScanTask extends BackgroundTask<Void, Void, Void> {
        public final WeakReference<Context> contextRef;

        public BackgroundScanTask(Context context) {
            super(10);
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public Void runInBackground(Void... params) {
            PlaylistStore.initialize(contextRef.get());
            return null;
        }
    }

    /**
     * Forces a full rebuild of the playlist store. It clears the initialized flag, calls
     * initialize again and passes the start and finish times in ms to recordDuration; when it
     * completes, onResult refreshes the smart playlist tab if the context is this activity.
     */
    public static class LibrarySyncTask extends ContextTask<Void, Void> {
        public LibrarySyncTask(Context context){
            super(context);
        }
        @Override
        public Void doInBackground(Void... voids){
            final long timeStart = System.currentTimeMillis();
            // Resetting comes first: initMediaLibrary only starts a scan when isInitialized is
            // false, and this puts the store back into that state before the rebuild runs.
            PlaylistStore.setInitialized(getContext(), false);
            PlaylistStore.initialize(getContext());
            final long timeFinish = System.currentTimeMillis();
            recordDuration(timeStart, timeFinish);
            return null;
        }
        @Override
        public void onResult(Void param){
            // The task's context can be any Context. Only a MainActivity has a smart playlist tab
            // to refresh, and that fragment may not exist yet.
            if(getContext() instanceof MainActivity){
                MainActivity activity = (MainActivity) getContext();
                if(activity.smartPlaylistFragment != null){
                    activity.smartPlaylistFragment.refresh();
                }
            }
        }
    }

    /**
     * Builds one page per entry of tabs, keyed by tab type rather than position. Because getItemId
     * and getItemPosition both use the type, FragmentPagerAdapter keeps the existing fragments
     * when the tab order changes and notifyDataSetChanged is called.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public Fragment currentFragment;

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int i) {
            // Type 3 is listed after 4 here, but every case returns, so the order does not matter.
            // A type outside 0-5 falls through to a FolderFragment.
            switch (tabs.get(i).count){
                case 0:
                    return new AlbumFragment();
                case 1:
                    return new ArtistFragment();
                case 2:
                    return new FolderFragment();
                case 4 :
                    return new SongFragment();
                case 3:
                    return new GenreFragment();
                case 5:
                    return new SmartPlaylistFragment();
            }
            return new FolderFragment();
        }

        @Override
        public long getItemId(int i) {
            // FragmentPagerAdapter tags each fragment with this id, so keying on type lets a page
            // keep its fragment when it moves. For example, moving the songs tab (type 4) from
            // index 3 to index 0 reuses the same SongFragment.
            return tabs.get(i).count;
        }

        /**
         * Finds where a fragment belongs after the tab list changes. It matches on type, so a
         * fragment whose type is still listed keeps its page at the new index. A type no longer
         * listed, or -1, gives POSITION_NONE, so that page is removed.
         */
        @Override
        public int getItemPosition(Object object) {
            int fragmentType = getFragmentType(object);
            int size = tabs.size();
            // Example: when tabs changes from types [4, 0] to [0, 4], the AlbumFragment gets
            // position 0 and the SongFragment gets position 1.
            for (int i = 0; i < size; i++) {
                if (tabs.get(i).count == fragmentType) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // maxCount is used as the string resource id of the tab title; refreshOnResume reads
            // the same field when it rebuilds the tabs by hand.
            return getText(tabs.get(position).maxCount);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a newly created fragment or the one FragmentManager already
            // holds under this item id. The typed fields are therefore assigned here rather than
            // in getItem, which also restores them after the activity is recreated. A
            // GenreFragment is not stored in any field unless it matches one of the listed types.
            Object obj = super.instantiateItem(container, position);
            if(obj instanceof SongFragment){
                songFragment = (SongFragment) obj;
            } else if(obj instanceof AlbumFragment){
                albumFragment = (AlbumFragment) obj;
            } else if(obj instanceof ArtistFragment){
                artistFragment = (ArtistFragment) obj;
            } else if(obj instanceof FolderFragment){
                folderFragment = (FolderFragment) obj;
            } else if(obj instanceof SmartPlaylistFragment){
                smartPlaylistFragment = (SmartPlaylistFragment) obj;
            }
            return obj;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object){
            // Records the page the pager treats as primary. isCurrentFragment and refresh rely on
            // this field, which stays null until the first call.
            if (object instanceof Fragment) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        /**
         * @param obj object of the fragment
         * @return tab type of the given fragment, or -1 if it is none of them
         */
        public final int getFragmentType(Object obj) {
            // GenreFragment is tested before FolderFragment, so a genre page maps to 3 even if it
            // is also a FolderFragment. The numbers must stay in step with the cases in getItem.
            if (obj instanceof AlbumFragment) {
                return 0;
            } else if (obj instanceof ArtistFragment) {
                return 1;
            } else if (obj instanceof GenreFragment) {
                return 3;
            } else if (obj instanceof FolderFragment) {
                return 2;
            } else if (obj instanceof SongFragment) {
                return 4;
            } else if (obj instanceof SmartPlaylistFragment) {
                return 5;
            }
            return -1;
        }
    }

    /**
     * Handles three intent actions. A media play-from-search intent sends the SearchManager.QUERY
     * extra to onCustomAction. The app's nav action stores the intent for refreshOnResume if it
     * carries a navigationItemId. The app's cmd action sends its command string to handleCommand.
     * If the service is not bound yet, search and command intents are parked in the pending
     * fields. A null intent or any other action is ignored.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;
        // Check if the Activity has been launched from a search intent
        // If the PlayerService is running, play the searched item directly
        // otherwise wait for the service to connect, then play
        if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction())) {
            // A search intent without extras is also parked. onServiceConnected requires extras as
            // well, so such an intent is cleared there without being played.
            if (getPlayerService() != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                String searchQuery = extras.getString(SearchManager.QUERY);
                getPlayerService().onCustomAction(searchQuery, extras);
            } else {
                pendingSearchIntent = intent;
            }
        } else if ("dall.studio.Dall.Player.nav".equals(intent.getAction())) {
            // -1 is the default when the extra is missing, so a nav intent without an id is
            // ignored and any nav intent stored earlier is kept.
            final int id = intent.getIntExtra("navigationItemId", -1);
            if (id != -1) {
                navigationIntent = intent;
            }
        } else if ("dall.studio.Dall.Player.cmd".equals(intent.getAction())) {
            final String command = intent.getStringExtra("command");
                // getStringExtra gives null when the command extra is absent, and that null is
                // passed on unchanged.
                if (getPlayerService() != null) {
                    getPlayerService().handleCommand(command);
                } else {
                    pendingCommandIntent = intent;
            }
        }
    }

    /**
     * Returns true while no adapter exists, so fragments count as current before the pager is set
     * up. After that it compares the fragment by identity with the primary page.
     */
    public boolean isCurrentFragment(Fragment fragment) {
        return pagerAdapter == null || pagerAdapter.getCurrentFragment() == fragment;
    }

    /**
     * Prefers the application's ContextReadyListener component. Only when there is none does it
     * start a BackgroundScanTask, and only if the playlist store reports that it is not
     * initialized. It is called once storage permission is already held or has just been granted.
     */
    public final void initMediaLibrary() {
        ContextReadyListener contextReadyListener = null;

        if (BaseApplication.getInstance() != null) {
            contextReadyListener = BaseApplication.getInstance().getComponent();
        }

        if (contextReadyListener == null) {
            if (!PlaylistStore.isInitialized(this)) {
                new BackgroundScanTask(this).executeOnExecutor(
                        ThreadPools.EXECUTOR);
            }
        } else {
            contextReadyListener.onReady(this);
        }
    }

    /**
     * For the song (4) and folder (2) tabs, the fragment's resetFab restores the floating button.
     * For any other type, or when that fragment does not exist yet, the shared shuffle button is
     * hidden.
     */
    public final void refreshTab(int tabType){
        if(songFragment != null && tabType == 4){
            songFragment.resetFab();
        } else if(folderFragment != null && tabType == 2){
            folderFragment.resetFab();
        } else {
            if(shuffleButton != null){
                shuffleButton.hide();
            }
        }
    }

    /**
     * Takes a navigation item id and converts it to a tab type through typeToIndex, with -1 as the
     * not-found default. It then jumps without animation to the first tab of that type and
     * refreshes the button. For example, if typeToIndex gives 4 and tabs are [0, 4, 2], the pager
     * moves to index 1. If the type is not among the current tabs, nothing changes.
     */
    public final void selectTab(int type){
        int toggle = MusicActivity.typeToIndex.get(type, -1);
        if(toggle == -1){
            return;
        }
        for(int i = 0; i < tabs.size(); i++){
            if(tabs.get(i).count == toggle){
                viewPager.setCurrentItem(i, false);
                refreshTab(toggle);
                break;
            }
        }
    }

    @Override
    public void refresh(){
        if(pagerAdapter != null){
            Fragment current = pagerAdapter.getCurrentFragment();
            if(current instanceof Refreshable){
                Refreshable refreshable = (Refreshable) current;
                refreshable.refresh();
            }
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode actionMode){
        super.onSupportActionModeStarted(actionMode);
        // Kept so that onPageSelected and handleBackPress can finish the selection mode.
        this.actionMode = actionMode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode actionMode){
        super.onSupportActionModeFinished(actionMode);
        this.actionMode = null;
    }

    @Override
    public void setupViews(Bundle savedInstanceState){
        super.setupViews(savedInstanceState);
        if(toolbar != null){
            toolbar.setNavigationIcon(unnamed.DrawableRes.ic_menu_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener(){
                @Override
                @SuppressLint("RtlHardcoded")
                public void onClick(View v){
                    if(drawerLayout != null){
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
            });
        }
        // In dark theme the app bar takes the primary colour and the toolbar is made transparent,
        // so the app bar colour shows through it.
        if(isDarkTheme()){
            View appbar = findViewById(unnamed.ViewIds.appbar);
            if(appbar != null){
                appbar.setBackgroundColor(ThemeUtils2.getPrimaryColor(this));
                if(toolbar != null){
                    toolbar.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        handleIntent(getIntent());
    }

    @Override
    public void onItemAdded(ProgressEvent event){
        super.onItemAdded(event);
        if(songFragment != null){
            songFragment.onItemAdded(event);
        }
        if(folderFragment != null){
            folderFragment.onItemAdded(event);
        }
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(unnamed.LayoutIds.main);
        tabs = TabSettings.loadTabs(this);
        viewPager = findViewById(unnamed.ViewIds.pager);
        // A limit of 5 keeps up to five pages alive on each side of the current one. With six or
        // fewer tabs, every page stays created and the typed fragment fields stay valid.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
                // Scroll state 1 is dragging and 2 is settling. While the page moves, both
                // floating buttons are put away. At 0 (idle), the button is restored for the page
                // that ended up on screen.
                if(position == 1 || position == 2){
                    if(songFragment != null){
                        songFragment.hideFab();
                    }
                    if(folderFragment != null){
                        folderFragment.collapseFab();
                    }
                } else if(position == 0){
                    // Reads the tab at the settled index, so the button matches the page that
                    // ended up on screen, not the one the drag started from.
                    int tabPosition = viewPager.getCurrentItem();
                    StateHolder tab = tabs.get(tabPosition);
                    if(songFragment != null && tab.count == 4){
                        songFragment.resetFab();
                    }
                    if(folderFragment != null && tab.count == 2){
                        folderFragment.resetFab();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Syncs the drawer's checked item with the new tab type through indexToType,
                // clearing it for types that have no nav entry. It then invalidates the options
                // menu so it is rebuilt for the new tab.
                if(position >= 0 && position < tabs.size()){
                    int tabType = tabs.get(position).count;
                    int navId = MusicActivity.indexToType.get(tabType, -1);
                    if(navId == -1){
                        clearCheckedNavItem();
                    } else {
                        setCheckedNavItem(navId);
                    }
                    supportInvalidateOptionsMenu();
                    AppRater.showRatingPromptIfDue(MainActivity.this);
                }
                // Any selection mode belongs to the page being left, so it is finished on every
                // page change, even when the position is out of range.
                if(actionMode != null){
                    actionMode.finish();
                }
            }
        });
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(unnamed.ViewIds.tabs);
        // setupWithViewPager creates one tab per adapter page, titled from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        AppUtils.setTabLayoutPadding(tabLayout);
        if(isDarkTheme()){
            tabLayout.setSelectedTabIndicatorColor(ThemeUtils2.getAccentColor(this));
        }
        shuffleButton = findViewById(unnamed.ViewIds.fab);
        Drawable shuffleIcon = ResourcesCompat.getDrawable(getResources(),
                unnamed.DrawableRes.ve_shuffle,
                getTheme());
        shuffleButton.setImageDrawable(shuffleIcon);
        shuffleButton.setContentDescription(getText(unnamed.StringRes.shuffle));
        // The shared button either shuffles the song tab or plays the folder shuffled, depending
        // on the current tab's type; on any other tab a click does nothing.
        shuffleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                int tabPosition = viewPager.getCurrentItem();
                StateHolder tab = tabs.get(tabPosition);
                if(songFragment != null && tab.count == 4){
                    songFragment.shufflePlay();
                } else if(folderFragment != null && tab.count == 2){
                    folderFragment.playShuffled();
                }
            }
        });
        if(isDarkTheme()){
            ThemeTints.tintFloatingActionButton(shuffleButton);
        }

        //Storage runtime Permission
        if(!AppUtils.requestStoragePermissions(this, 1011)){
            // If permission is not granted here, the library is initialised later from
            // onRequestPermissionsResult, which handles the same request code 1011.
            initMediaLibrary();
        }

        if(BaseApplication.getInstance() != null){
            serviceHelper = BaseApplication.getInstance().getServiceHelper();
        }
        // Attaching registers this activity with the shared helper; onDestroy detaches it.
        if(serviceHelper != null){
            serviceHelper.attach(this);
        }
    }

    @Override
    public void refreshOnResume(){
        List<StateHolder> newTabs = TabSettings.loadTabs(this);
        boolean refreshed = false;
        if(!Comparators.itemListsEqual(newTabs, tabs)){
            tabs = newTabs;
            //update view pager tabs
            if(tabLayout != null){
                // Tabs are rebuilt by hand with addTab(tab, false) so that no tab is selected
                // automatically; titles use each entry's maxCount string id, the same as
                // getPageTitle.
                tabLayout.removeAllTabs();
                for(StateHolder tab : tabs){
                    TabLayout.Tab newTab = tabLayout.newTab();
                    newTab.setText(getString(tab.maxCount));
                    tabLayout.addTab(newTab, false);
                }
            }
            //update adapter
            if(pagerAdapter != null){
                // This makes the adapter call getItemPosition for each existing fragment. Pages
                // whose type was removed get POSITION_NONE and are destroyed; pages whose type is
                // still listed move to their new index.
                pagerAdapter.notifyDataSetChanged();
            }
            if(viewPager != null){
                viewPager.setCurrentItem(0, false);
                // Runs 200 ms later, after the pages from notifyDataSetChanged have had a chance
                // to lay out. It relays out the tab strip and then either selects the nav intent's
                // tab or refreshes the button for the current page. navigationIntent is consumed
                // inside the runnable.
                viewPager.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        if(tabLayout != null){
                            //recalculate tab spacing
                            tabLayout.requestLayout();
                        }
                        if(navigationIntent == null){
                            if(viewPager != null && tabs != null){
                                int position = viewPager.getCurrentItem();
                                StateHolder tab = tabs.get(position);
                                refreshTab(tab.count);
                            }
                        } else {
                            int id = navigationIntent.getIntExtra("navigationItemId", -1);
                            if(id != -1) selectTab(id);
                            navigationIntent = null;
                        }
                    }
                }, 200);
                // Marked as refreshed immediately, so the nav and button steps below are skipped
                // and left to the delayed runnable.
                refreshed = true;
            }
        }
        // This path runs when the tab list is unchanged. A pending nav intent selects its tab at
        // once, and the intent is cleared even when its id is -1.
        if(navigationIntent != null && !refreshed){
            int id = navigationIntent.getIntExtra("navigationItemId", -1);
            if(id != -1){
                selectTab(id);
                refreshed = true;
            }
            navigationIntent = null;
        }
        if(!refreshed){
            if(!initialized){
                if(viewPager != null){
                    // On the first resume, the button refresh is deferred to the pager's first
                    // pre-draw. The listener removes itself so it runs only once, and returning
                    // true lets that draw go ahead.
                    viewPager.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener(){
                                @Override
                                public boolean onPreDraw(){
                                    if(viewPager == null) return true;
                                    viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
                                    if(tabs != null){
                                        int position = viewPager.getCurrentItem();
                                        StateHolder tab = tabs.get(position);
                                        refreshTab(tab.count);
                                    }
                                    return true;
                                }
                            }
                    );
                }
            } else {
                // Refresh the shuffle button
                if(viewPager != null && tabs != null){
                    int position = viewPager.getCurrentItem();
                    StateHolder tab = tabs.get(position);
                    refreshTab(tab.count);
                }
            }
        }
        super.refreshOnResume();
        initialized = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 103:
                if(resultCode == Activity.RESULT_OK){
                    if(albumFragment != null){
                        albumFragment.requestReload();
                    }
                }
                break;
            case 104:
                if(resultCode == Activity.RESULT_OK){
                    if(artistFragment != null){
                        artistFragment.requestReload();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(unnamed.MenuIds.main_menu, menu);
        MenuItemCompat.setActionProvider(menu.findItem(unnamed.ViewIds.menu_view), new ActionProvider(this) {

            @Override
            public View onCreateActionView() {
                // Returning null together with hasSubMenu true makes the item open the submenu
                // built in onPrepareSubMenu instead of showing an action view.
                return null;
            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public void onPrepareSubMenu(SubMenu subMenu) {
                // The submenu is cleared on each open because the tab may have changed since the
                // last one. Tabs other than album (0) and folder (2) leave it empty.
                subMenu.clear();
                int position = viewPager.getCurrentItem();
                int tabType = tabs.get(position).count;
                if (tabType == 0) {
                    MenuItem grid = subMenu.add(0, unnamed.ViewIds.show_grid, 0, unnamed.StringRes.grid);
                    MenuItemCompat.setContentDescription(grid, getText(unnamed.StringRes.grid));
                    MenuItem list = subMenu.add(0, unnamed.ViewIds.show_list, 0, unnamed.StringRes.list);
                    MenuItemCompat.setContentDescription(list, getText(unnamed.StringRes.list));
                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Stores 1 for list and 0 for grid under albumShow, and refreshes the
                            // album tab only when the stored value actually changes.
                            final int show = item.getItemId() == unnamed.ViewIds.show_list
                                    ? 1
                                    : 0;
                            final SharedPreferences sharedPrefs
                                    = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (sharedPrefs.getInt("albumShow", 0) != show) {
                                sharedPrefs.edit().putInt("albumShow", show).apply();
                                if (albumFragment != null) {
                                    albumFragment.refresh();
                                }
                            }
                            return true;
                        }
                    };
                    grid.setOnMenuItemClickListener(listener);
                    list.setOnMenuItemClickListener(listener);
                    // Makes group 0 exclusively checkable, like radio buttons, then checks the
                    // item that matches the stored albumShow; grid is checked when the value is
                    // unset.
                    subMenu.setGroupCheckable(0, true, true);
                    final SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    final int show = prefs.getInt("albumShow", 0);
                    (show == 1 ? list : grid).setChecked(true);
                } else if (tabType == 2) {
                    MenuItem standard = subMenu.add(0, unnamed.ViewIds.show_standard, 0, unnamed.StringRes.standard);
                    MenuItemCompat.setContentDescription(standard, getText(unnamed.StringRes.standard));
                    MenuItem hierarchy = subMenu.add(0, unnamed.ViewIds.show_hierarchy, 0, unnamed.StringRes.hierarchy);
                    MenuItemCompat.setContentDescription(hierarchy, getText(unnamed.StringRes.hierarchy));
                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Under folderShow, 1 means hierarchy and 0 means standard. The menu
                            // is invalidated even when the value is unchanged, because
                            // onPrepareOptionsMenu shows the sort item on the folder tab only in
                            // hierarchy mode.
                            final int show = item.getItemId() == unnamed.ViewIds.show_hierarchy
                                    ? 1
                                    : 0;
                            final SharedPreferences sharedPrefs
                                    = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            if (sharedPrefs.getInt("folderShow", 0) != show) {
                                sharedPrefs.edit().putInt("folderShow", show).apply();
                                if (folderFragment != null) {
                                    folderFragment.refresh();
                                }
                            }
                            MainActivity.this.supportInvalidateOptionsMenu();
                            return true;
                        }
                    };
                    standard.setOnMenuItemClickListener(listener);
                    hierarchy.setOnMenuItemClickListener(listener);
                    subMenu.setGroupCheckable(0, true, true);
                    final SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    final int show = prefs.getInt("folderShow", 0);
                    (show == 1 ? hierarchy : standard).setChecked(true);
                }
            }
        });

        // Toggles the item's checked state itself and stores it under smartPlaylist.
        // onPrepareOptionsMenu reads the same key, defaulting to true, when it restores the check.
        menu.findItem(unnamed.ViewIds.menu_smart).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem folderShowHiddenMenuItem){
                boolean checked = !folderShowHiddenMenuItem.isChecked();
                folderShowHiddenMenuItem.setChecked(checked);
                final SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                sharedPrefs.edit().putBoolean("smartPlaylist", checked).apply();
                if(smartPlaylistFragment != null){
                    smartPlaylistFragment.refresh();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Undoes the attach made in setupContent.
        if(serviceHelper != null){
            serviceHelper.detach();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent delivered to the running activity goes through the same handling as the
        // launch intent.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == unnamed.ViewIds.menu_rescan) {
            // Rescan tracks dialog
            RescanDialog rescanDialog = new RescanDialog(this);
            rescanDialog.setOnRescanListener(new RescanDialog.OnRescanListener() {
                @Override
                public void onRescanned() {
                    // After a rescan, only the visible tab is refreshed, through refresh().
                    MainActivity.this.refresh();
                }
            });
            rescanDialog.show();
            return true;
        } else if (item.getItemId() == unnamed.ViewIds.menu_timer) {
            SleepTimerDialog timerDialog = new SleepTimerDialog(this);
            timerDialog.show();
            return true;
        } else if (item.getItemId() == unnamed.ViewIds.menu_show) {
            List<List<OptionMenuPopup.MenuOption>> menuOptionList = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> groupArtistOptions = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> groupViewOptions = new ArrayList<>();
            menuOptionList.add(groupArtistOptions);
            menuOptionList.add(groupViewOptions);
            final OptionMenuPopup.MenuOption showArtistOption = new OptionMenuPopup.MenuOption(unnamed.ViewIds.show_artist,
                    0, unnamed.StringRes.artist_uppercase);
            final OptionMenuPopup.MenuOption showAlbumArtistOption = new OptionMenuPopup.MenuOption(unnamed.ViewIds.show_album_artist,
                    0, unnamed.StringRes.album_artist);
            final OptionMenuPopup.MenuOption showGrid = new OptionMenuPopup.MenuOption(unnamed.ViewIds.show_grid,
                    1, unnamed.StringRes.grid);
            final OptionMenuPopup.MenuOption showList = new OptionMenuPopup.MenuOption(unnamed.ViewIds.show_list,
                    1, unnamed.StringRes.list);
            groupArtistOptions.add(showArtistOption);
            groupArtistOptions.add(showAlbumArtistOption);
            groupViewOptions.add(showGrid);
            groupViewOptions.add(showList);
            // showOptions holds the string artist or albumArtist. Any value other than
            // albumArtist, including an unset one, checks the artist option.
            final String optionArtist = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getString("showOptions", "artist");
            if("albumArtist".equals(optionArtist)){
                showAlbumArtistOption.setChecked(true);
            } else {
                showArtistOption.setChecked(true);
            }
            final SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            final int show = sharedPrefs.getInt("artistShow", 0);
            if(show == 1){
                showList.setChecked(true);
            } else {
                showGrid.setChecked(true);
            }

            final OptionMenuPopup artistMenu = new OptionMenuPopup(
                    this, unnamed.StringRes.show_options, new OptionMenuPopup.OptionSelectListener() {
                @Override
                public void onOptionSelected(int optionId) {
                    // Each selection delivers a single option id, so the two preference pairs are
                    // updated independently. artistShow uses 1 for list and 0 for grid, the same
                    // coding as albumShow.
                    if(optionId == unnamed.ViewIds.show_album_artist || optionId == unnamed.ViewIds.show_artist){
                        final String option = optionId == unnamed.ViewIds.show_album_artist
                                ? "albumArtist"
                                : "artist";
                        final SharedPreferences sharedPrefs =
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        if (!TextUtils.equals(option, sharedPrefs.getString("showOptions",
                                "artist"))) {
                            sharedPrefs.edit().putString("showOptions", option).apply();
                            if(artistFragment != null){
                                artistFragment.refresh();
                            }
                        }
                    } else if(optionId == unnamed.ViewIds.show_grid || optionId == unnamed.ViewIds.show_list){
                        final int show = optionId == unnamed.ViewIds.show_list
                                ? 1
                                : 0;
                        final SharedPreferences sharedPrefs
                                = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        if (sharedPrefs.getInt("artistShow", 0) != show) {
                            sharedPrefs.edit().putInt("artistShow", show).apply();
                            if (artistFragment != null) {
                                artistFragment.refresh();
                            }
                        }
                    }
                }
            }, menuOptionList);
            // Without a toolbar there is nothing to anchor the popup to, so it is not shown,
            // although the item still counts as handled.
            if(toolbar != null){
                artistMenu.showBelow(toolbar);
            }
            return true;
        } else if (item.getItemId() == unnamed.ViewIds.menu_sort) {
            // The sort popup depends on the current tab. Songs (4), albums (0) and folders (2)
            // each get their own options and preference keys. Any other tab leaves menu null, so
            // nothing is shown, but true is still returned.
            int position = viewPager.getCurrentItem();
            final StateHolder tab = tabs.get(position);
            OptionMenuPopup menu = null;
            List<List<OptionMenuPopup.MenuOption>> menuOptionList = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> groupAlphaOptions = new ArrayList<>();
            List<OptionMenuPopup.MenuOption> groupSortOptions = new ArrayList<>();
            menuOptionList.add(groupAlphaOptions);
            menuOptionList.add(groupSortOptions);
            // The ascending and descending options are shared by all three tab types and go in the
            // second group.
            final OptionMenuPopup.MenuOption sortAsc = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_asc,
                    1, unnamed.StringRes.ascending);
            final OptionMenuPopup.MenuOption sortDesc = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_desc,
                    1, unnamed.StringRes.descending);
            groupSortOptions.add(sortAsc);
            groupSortOptions.add(sortDesc);

            if (tab.count == 4) {
                final OptionMenuPopup.MenuOption sortAlpha = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_alpha,
                        0, unnamed.StringRes.sort_alpha);
                final OptionMenuPopup.MenuOption sortAlbum = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_album,
                        0, unnamed.StringRes.album_uppercase);
                final OptionMenuPopup.MenuOption sortArtist = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_artist,
                        0, unnamed.StringRes.artist_uppercase);
                final OptionMenuPopup.MenuOption sortFolder = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_folder,
                        0, unnamed.StringRes.folder_uppercase);
                final OptionMenuPopup.MenuOption sortDate = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_date,
                        0, unnamed.StringRes.date_added);
                final OptionMenuPopup.MenuOption sortDuration = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_duration,
                        0, unnamed.StringRes.duration);
                groupAlphaOptions.add(sortAlpha);
                groupAlphaOptions.add(sortAlbum);
                groupAlphaOptions.add(sortArtist);
                groupAlphaOptions.add(sortFolder);
                groupAlphaOptions.add(sortDate);
                groupAlphaOptions.add(sortDuration);
                final SharedPreferences sharedPrefs
                        = PreferenceManager.getDefaultSharedPreferences(this);
                // songSort stores 0 alpha, 1 album, 2 artist, 3 folder, 4 date added and 5
                // duration. Any unknown value falls to the default case and checks alpha.
                switch (sharedPrefs.getInt("songSort", 0)) {
                    default:
                    case 0:
                        sortAlpha.setChecked(true);
                        break;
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
                        sortDate.setChecked(true);
                        break;
                    case 5:
                        sortDuration.setChecked(true);
                        break;
                }
                if (sharedPrefs.getBoolean("songAsc", true)) {
                    sortAsc.setChecked(true);
                } else {
                    sortDesc.setChecked(true);
                }
                menu = new OptionMenuPopup(this, unnamed.StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        // A selection sets at most one of sortOption and asc; whichever stays null
                        // leaves its preference untouched. Example: picking descending while
                        // songAsc is true writes false and refreshes the song tab, while picking
                        // the already-checked album sort writes nothing.
                        Integer sortOption = null;
                        if (optionId == unnamed.ViewIds.sort_album) {
                            sortOption = 1;
                        } else if (optionId == unnamed.ViewIds.sort_artist) {
                            sortOption = 2;
                        } else if (optionId == unnamed.ViewIds.sort_folder) {
                            sortOption = 3;
                        } else if (optionId == unnamed.ViewIds.sort_date) {
                            sortOption = 4;
                        } else if (optionId == unnamed.ViewIds.sort_alpha) {
                            sortOption = 0;
                        } else if (optionId == unnamed.ViewIds.sort_duration) {
                            sortOption = 5;
                        }

                        Boolean asc = null;
                        if (optionId == unnamed.ViewIds.sort_asc) {
                            asc = true;
                        } else if (optionId == unnamed.ViewIds.sort_desc) {
                            asc = false;
                        }

                        boolean refresh = false;
                        final SharedPreferences sharedPrefs
                                = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        final int oldSort = sharedPrefs.getInt("songSort", 0);
                        final boolean oldAsc = sharedPrefs.getBoolean("songAsc", true);

                        // sortOption is an Integer, so comparing it with the int oldSort unboxes
                        // it and compares values, not references.
                        if (sortOption != null && sortOption != oldSort) {
                            sharedPrefs.edit().putInt("songSort", sortOption).apply();
                            refresh = true;
                        }
                        if (asc != null && asc != oldAsc) {
                            sharedPrefs.edit().putBoolean("songAsc", asc).apply();
                            refresh = true;
                        }

                        if (refresh) {
                            if (songFragment != null) {
                                songFragment.refresh();
                            }
                        }
                    }
                }, menuOptionList);
            } else if (tab.count == 0) {
                final OptionMenuPopup.MenuOption sortAlpha = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_alpha,
                        0, unnamed.StringRes.sort_alpha);
                final OptionMenuPopup.MenuOption sortArtist = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_artist,
                        0, unnamed.StringRes.artist_uppercase);
                final OptionMenuPopup.MenuOption sortDate = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_release,
                        0, unnamed.StringRes.release_date);
                groupAlphaOptions.add(sortAlpha);
                groupAlphaOptions.add(sortArtist);
                groupAlphaOptions.add(sortDate);
                final SharedPreferences sharedPrefs
                        = PreferenceManager.getDefaultSharedPreferences(this);
                // albumMSort stores 0 alpha, 1 artist and 2 release date; albumMSortAsc holds the
                // direction. Any unknown value checks alpha.
                switch (sharedPrefs.getInt("albumMSort", 0)) {
                    default:
                    case 0:
                        sortAlpha.setChecked(true);
                        break;
                    case 1:
                        sortArtist.setChecked(true);
                        break;
                    case 2:
                        sortDate.setChecked(true);
                        break;
                }

                if (sharedPrefs.getBoolean("albumMSortAsc", true)) {
                    sortAsc.setChecked(true);
                } else {
                    sortDesc.setChecked(true);
                }
                menu = new OptionMenuPopup(this, unnamed.StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        Integer sortOption = null;
                        if (optionId == unnamed.ViewIds.sort_alpha) {
                            sortOption = 0;
                        } else if (optionId == unnamed.ViewIds.sort_artist) {
                            sortOption = 1;
                        } else if (optionId == unnamed.ViewIds.sort_release) {
                            sortOption = 2;
                        }

                        Boolean asc = null;
                        if (optionId == unnamed.ViewIds.sort_asc) {
                            asc = true;
                        } else if (optionId == unnamed.ViewIds.sort_desc) {
                            asc = false;
                        }

                        boolean refresh = false;
                        final SharedPreferences sharedPrefs
                                = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        final int oldSort = sharedPrefs.getInt("albumMSort", 0);
                        final boolean oldAsc = sharedPrefs.getBoolean("albumMSortAsc", true);

                        if (sortOption != null && sortOption != oldSort) {
                            sharedPrefs.edit().putInt("albumMSort", sortOption).apply();
                            refresh = true;
                        }
                        if (asc != null && asc != oldAsc) {
                            sharedPrefs.edit().putBoolean("albumMSortAsc", asc).apply();
                            refresh = true;
                        }

                        if (refresh) {
                            if (albumFragment != null) {
                                albumFragment.refresh();
                            }
                        }
                    }
                }, menuOptionList);
            } else if (tab.count == 2) {
                final OptionMenuPopup.MenuOption sortAlpha = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_alpha,
                        0, unnamed.StringRes.sort_alpha);
                final OptionMenuPopup.MenuOption sortAlbum = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_album,
                        0, unnamed.StringRes.album_uppercase);
                final OptionMenuPopup.MenuOption sortArtist = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_artist,
                        0, unnamed.StringRes.artist_uppercase);
                final OptionMenuPopup.MenuOption sortDate = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_date,
                        0, unnamed.StringRes.date_added);
                final OptionMenuPopup.MenuOption sortFilename = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_file,
                        0, unnamed.StringRes.file_name);
                final OptionMenuPopup.MenuOption sortDuration = new OptionMenuPopup.MenuOption(unnamed.ViewIds.sort_duration,
                        0, unnamed.StringRes.duration);
                groupAlphaOptions.add(sortAlpha);
                groupAlphaOptions.add(sortAlbum);
                groupAlphaOptions.add(sortArtist);
                groupAlphaOptions.add(sortDate);
                groupAlphaOptions.add(sortFilename);
                groupAlphaOptions.add(sortDuration);
                final SharedPreferences sharedPrefs
                        = PreferenceManager.getDefaultSharedPreferences(this);
                // The folderSort codes differ from songSort: here 3 is date added and 4 is file
                // name. For example, choosing file name stores 4, whereas 4 means date added on
                // the song tab.
                switch (sharedPrefs.getInt("folderSort", 0)) {
                    default:
                    case 0:
                        sortAlpha.setChecked(true);
                        break;
                    case 1:
                        sortAlbum.setChecked(true);
                        break;
                    case 2:
                        sortArtist.setChecked(true);
                        break;
                    case 4:
                        sortFilename.setChecked(true);
                        break;
                    case 5:
                        sortDuration.setChecked(true);
                        break;
                    case 3:
                        sortDate.setChecked(true);
                        break;
                }
                if (sharedPrefs.getBoolean("folderSortAsc", true)) {
                    sortAsc.setChecked(true);
                } else {
                    sortDesc.setChecked(true);
                }
                menu = new OptionMenuPopup(this, unnamed.StringRes.sort_order, new OptionMenuPopup.OptionSelectListener() {
                    @Override
                    public void onOptionSelected(int optionId) {
                        Integer sortOption = null;
                        if (optionId == unnamed.ViewIds.sort_album) {
                            sortOption = 1;
                        } else if (optionId == unnamed.ViewIds.sort_artist) {
                            sortOption = 2;
                        } else if (optionId == unnamed.ViewIds.sort_file) {
                            sortOption = 4;
                        } else if (optionId == unnamed.ViewIds.sort_date) {
                            sortOption = 3;
                        } else if (optionId == unnamed.ViewIds.sort_alpha) {
                            sortOption = 0;
                        } else if (optionId == unnamed.ViewIds.sort_duration) {
                            sortOption = 5;
                        }

                        Boolean asc = null;
                        if (optionId == unnamed.ViewIds.sort_asc) {
                            asc = true;
                        } else if (optionId == unnamed.ViewIds.sort_desc) {
                            asc = false;
                        }

                        boolean refresh = false;
                        final SharedPreferences sharedPrefs
                                = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        final int oldSort = sharedPrefs.getInt("folderSort", 0);
                        final boolean oldAsc = sharedPrefs.getBoolean("folderSortAsc", true);

                        if (sortOption != null && sortOption != oldSort) {
                            sharedPrefs.edit().putInt("folderSort", sortOption).apply();
                            refresh = true;
                        }
                        if (asc != null && asc != oldAsc) {
                            sharedPrefs.edit().putBoolean("folderSortAsc", asc).apply();
                            refresh = true;
                        }
                        if (refresh) {
                            if (folderFragment != null) {
                                folderFragment.refresh();
                            }
                        }
                    }
                }, menuOptionList);
            }
            if(menu != null && toolbar != null){
                menu.showBelow(toolbar);
            }
            return true;
        } else if(item.getItemId() == unnamed.ViewIds.menu_sync){
            // Runs the full rebuild in LibrarySyncTask; the smart playlist tab is refreshed when
            // it finishes.
            new LibrarySyncTask(this).executeOnExecutor(ThreadPools.EXECUTOR);
            return true;
        } else if (item.getItemId() == unnamed.ViewIds.menu_backup) {
            // The picker's callback receives the chosen playlists and exports them on the shared
            // executor.
            new PlaylistPickerDialog(this){

                @Override
                public void onPlaylistsChosen(List<Playlist> playlists){
                    PlaylistExportTask exportTask = new PlaylistExportTask(MainActivity.this, playlists);
                    exportTask.executeOnExecutor(ThreadPools.EXECUTOR);
                }

            }.show();
            return true;
        } else if (item.getItemId() == unnamed.ViewIds.menu_restore){
            new PlaylistRestoreTask(this).executeOnExecutor(ThreadPools.EXECUTOR);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        int position = viewPager.getCurrentItem();
        final StateHolder tab = tabs.get(position);
        // Sort is always shown on the song and album tabs, and on the folder tab only in hierarchy
        // mode (folderShow 1).
        boolean sortVisible = tab.count == 4
                || tab.count == 0;
        if(!sortVisible && tab.count == 2){
            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            final int show = prefs.getInt("folderShow", 0);
            sortVisible = show == 1;
        }
        if(!sortVisible){
            MenuItem sortItem = menu.findItem(unnamed.ViewIds.menu_sort);
            if(sortItem != null){
                sortItem.setVisible(false);
            }
        }
        // The view submenu applies only to albums (grid or list) and folders (standard or
        // hierarchy); the show popup applies only to the artist tab (type 1).
        boolean viewVisible = tab.count == 0
                || tab.count == 2;
        if(!viewVisible){
            MenuItem viewItem = menu.findItem(unnamed.ViewIds.menu_view);
            if(viewItem != null){
                viewItem.setVisible(false);
            }
        }
        if(tab.count != 1){
            MenuItem showItem = menu.findItem(unnamed.ViewIds.menu_show);
            if(showItem != null){
                showItem.setVisible(false);
            }
        }
        // Sync, the smart toggle, backup and restore are shown only on the smart playlist tab (5),
        // where the toggle is re-checked from smartPlaylist, defaulting to true.
        boolean smartListVisible = tab.count == 5;
        if(!smartListVisible){
            final MenuItem syncItem = menu.findItem(unnamed.ViewIds.menu_sync);
            if(syncItem != null){
                syncItem.setVisible(false);
            }
            final MenuItem hiddenItem = menu.findItem(unnamed.ViewIds.menu_smart);
            if(hiddenItem != null){
                hiddenItem.setVisible(false);
            }
            final MenuItem backupItem = menu.findItem(unnamed.ViewIds.menu_backup);
            if(backupItem != null){
                backupItem.setVisible(false);
            }
            final MenuItem restoreItem = menu.findItem(unnamed.ViewIds.menu_restore);
            if(restoreItem != null){
                restoreItem.setVisible(false);
            }
        } else {
            final MenuItem hiddenItem = menu.findItem(unnamed.ViewIds.menu_smart);
            if(hiddenItem != null){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                hiddenItem.setChecked(sp.getBoolean("smartPlaylist", true));
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1011 is the storage request made in setupContent. When it is granted, the library
        // is initialised and the music service is bound if it is not bound yet. Other codes go to
        // the superclass.
        switch (requestCode) {
            case 1011:
                if(AppUtils.handlePermissionResult(this, grantResults)){
                    initMediaLibrary();
                    if (getPlayerService() == null) {
                        bindMusicService();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        if (getPlayerService() != null) {
            if (pendingSearchIntent != null && pendingSearchIntent.getExtras() != null) {
                Bundle extras = pendingSearchIntent.getExtras();
                String searchQuery = extras.getString(SearchManager.QUERY);
                getPlayerService().onCustomAction(searchQuery, extras);
            }
            if(pendingCommandIntent != null){
                String command = pendingCommandIntent.getStringExtra("command");
                getPlayerService().handleCommand(command);
            }
        }
        pendingSearchIntent = null;
        pendingCommandIntent = null;
    }

    @Override
    public boolean useDeferredRecreate(){
        return true;
    }

    @Override
    public int getDefaultNavItemId() {
        if (tabs != null && tabs.size() > 0) {
            if (viewPager != null) {
                int position = viewPager.getCurrentItem();
                if (position >= 0 && position < tabs.size()) {
                    StateHolder tab = tabs.get(position);
                    return indexToType.get(tab.count, -1);
                }
            }
            return indexToType.get(tabs.get(0).count, -1);
        }
        return -1;
    }

    @Override
    public boolean isDefaultNavItem(int navItemId){
        if(navItemId == unnamed.ViewIds.album
                || navItemId == unnamed.ViewIds.artist
                || navItemId == unnamed.ViewIds.folder
                || navItemId == unnamed.ViewIds.genre
                || navItemId == unnamed.ViewIds.song){
            return true;
        }
        return false;
    }

    @Override
    public void onItemRemoved(PlaybackEvent event) {
        super.onItemRemoved(event);

        if (songFragment != null) {
            songFragment.onItemRemoved(event);
        }
        if(folderFragment != null){
            folderFragment.onItemRemoved(event);
        }
    }

    @Override
    public boolean handleBackPress(){
        if(actionMode != null){
            actionMode.finish();
            return true;
        }
        if(viewPager != null && tabs != null){
            int position = viewPager.getCurrentItem();
            StateHolder tab = tabs.get(position);
            if(tab != null && tab.count == 2){
                if(folderFragment != null && folderFragment.canGoUp()){
                    // goUp can still return false, in which case the press falls through to the
                    // exit check below.
                    if(folderFragment.goUp()){
                        return true;
                    }
                }
            }
        }
        // Example: a press at t=0 ms shows the toast and stores 0; a press at t=1500 finishes the
        // activity, while a press at t=2500 instead shows the toast again and stores 2500.
        if (lastBackPressTime != -1 && System.currentTimeMillis() - lastBackPressTime < 2000) {
            if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                finish();
            } else {
                lastBackPressTime = -1;
            }
        } else {
            Toast.makeText(this, getString(unnamed.StringRes.exit_desc), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
        return true;
    }

    @Override
    public void navigateTo(int navItemId){
        if(navItemId == unnamed.ViewIds.album
                || navItemId == unnamed.ViewIds.artist
                || navItemId == unnamed.ViewIds.folder
                || navItemId == unnamed.ViewIds.genre
                || navItemId == unnamed.ViewIds.song){
            selectTab(navItemId);
        } else {
            super.navigateTo(navItemId);
        }
    }

    @Override
    public void showSearchResults(){
        super.showSearchResults();
        viewPager.setVisibility(View.INVISIBLE);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideSearchResults(){
        viewPager.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        super.hideSearchResults();
    }
}
