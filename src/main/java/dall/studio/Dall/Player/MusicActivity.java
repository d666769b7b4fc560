/*
 * Base activity for the player's screens. It applies the saved theme and language, builds the
 * toolbar, navigation drawer, sliding playback panel and search results, and keeps the drawer
 * header in step with what is playing. onCreate captures the theme colors and artwork settings,
 * then calls setupContent (supplied by the subclass), setupViews and applyStartupSettings in that
 * order. Between onStart and onStop the activity is bound to MusicService and registered as its
 * playback, metadata and queue listener, and it forwards those events to the playback view, the
 * search view and the header. Each onResume compares the stored settings with the current ones and
 * recreates the activity when the theme or language has changed. It also handles storage-volume
 * access requests and releases the thread waiting on StorageUtils.lock once a result arrives.
 */
package dall.studio.Dall.Player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.internal.NavigationMenuPresenter;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;
import dall.studio.Dall.Player.view.PlaybackView;
import dall.studio.Dall.Player.view.SearchResultView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.MusicBinder;
import androidx.core.view.MenuItemCompat;
import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.DrawableRes;
import unnamed.MusicController;
import unnamed.BackgroundTask;
import unnamed.ViewIds;
import unnamed.LayoutIds;
import unnamed.ArtworkListener;
import unnamed.MediaListener;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import unnamed.ArtistPickerTask;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.StyleRes;
import unnamed.StorageUtils;
import unnamed.Refreshable;
import unnamed.PlaybackState;
import unnamed.ImageLoader2;
import unnamed.WeakHandler;
import unnamed.ResourceIds;
import unnamed.TabSettings;
import unnamed.ThemeUtils;
import unnamed.ThemeUtils2;
import unnamed.OnToggleListener;
import unnamed.ThemeTints;
import unnamed.PlaybackEvent;
import unnamed.LocaleUtil;
import unnamed.StorageHost;
import unnamed.ProgressEvent;
import unnamed.AppUtils;
import unnamed.StorageAccessDialog;
import unnamed.Analytics;
import unnamed.StorageVolumes;
import unnamed.ActiveCheck;
import unnamed.StateHolder;
import unnamed.PlayerDatabaseHelper;
import unnamed.DatabaseHelperProvider;
import unnamed.AnimRes;
import unnamed.DialogCallbacks;
import unnamed.DialogHostListener;
import unnamed.AttrRes;
import androidx.mediarouter.app.MediaRouteActionProvider;
import unnamed.ConnectivityFilters;

public abstract class MusicActivity extends AppCompatActivity implements MediaListener, ArtworkListener,
    ServiceConnection, OnToggleListener, DialogHostListener, DatabaseHelperProvider, ActiveCheck,
    StorageHost, WeakHandler.MessageListener {
  /**
   * Maps the position stored in a saved tab (StateHolder.count) to a drawer item id. Index 5 maps
   * to -1, and so does any index missing from the table through the default in populateNavMenu, so
   * such tabs are skipped. Example: count 2 gives ViewIds.folder.
   */
  public static final SparseIntArray indexToType = new SparseIntArray();

  static {
    indexToType.put(0, ViewIds.album);
    indexToType.put(1, ViewIds.artist);
    indexToType.put(2, ViewIds.folder);
    indexToType.put(3, ViewIds.genre);
    indexToType.put(4, ViewIds.song);
    indexToType.put(5, -1);
  }

  /**
   * Inverse of the first five entries of indexToType. There is no entry for -1, so only real
   * library ids map back to a position.
   */
  public static final SparseIntArray typeToIndex = new SparseIntArray();

  static {
    typeToIndex.put(ViewIds.album, 0);
    typeToIndex.put(ViewIds.artist, 1);
    typeToIndex.put(ViewIds.folder, 2);
    typeToIndex.put(ViewIds.genre, 3);
    typeToIndex.put(ViewIds.song, 4);
  }

  /**
   * Label for each library item; it is also used as the item's content description.
   * populateNavMenu skips an id that has no title here.
   */
  public static final SparseIntArray typeTitleRes = new SparseIntArray();

  static {
    typeTitleRes.put(ViewIds.album, StringRes.albums_uppercase);
    typeTitleRes.put(ViewIds.artist, StringRes.artists_uppercase);
    typeTitleRes.put(ViewIds.folder, StringRes.folders_uppercase);
    typeTitleRes.put(ViewIds.genre, StringRes.genres);
    typeTitleRes.put(ViewIds.song, StringRes.songs_uppercase);
  }

  /**
   * Icon for each library item. An item without an entry here is still added, just without an
   * icon.
   */
  public static final SparseIntArray typeIconRes = new SparseIntArray();

  static {
    typeIconRes.put(ViewIds.album, DrawableRes.ic_album_24dp);
    typeIconRes.put(ViewIds.artist, DrawableRes.ic_artist_24dp);
    typeIconRes.put(ViewIds.folder, DrawableRes.ic_folder_24dp);
    typeIconRes.put(ViewIds.genre, DrawableRes.ic_genre_24dp);
    typeIconRes.put(ViewIds.song, DrawableRes.ic_song_24dp);
  }

  public DrawerLayout drawerLayout;
  public NavigationView navigationView;
  public PlaybackView playbackView;
  public SearchResultView searchResultView;
  public SearchView searchView;
  public Toolbar toolbar;

  /**
   * Id of the drawer item currently shown as checked, or -1 for none. The item-selected listener
   * compares against it so that tapping the current screen's item does not navigate again.
   */
  public int checkedNavItemId = -1;

  /**
   * Artwork flags are read in onCreate and read again on every resume; a change triggers
   * refreshArtwork.
   */
  public boolean darkTheme, showArtwork = true, downloadAlbumArtwork = true, downloadArtistArtwork = true;
  /**
   * Theme colors as they were when this activity was created. needsRecreate compares them with the
   * current settings to decide whether the views are stale.
   */
  public int accentColor, toolbarColor, backgroundColor, tintColor, dividerColor, secondaryColor;
  public ImageLoader2 imageLoader;
  /**
   * Receive configuration changes from onConfigurationChanged. addListener ignores null and
   * duplicates.
   */
  public List<DialogCallbacks> listeners = new ArrayList<>();
  public MusicService musicService;
  public SQLiteOpenHelper databaseHelper;
  public TextView nameText, albumText, artistText;
  public ImageView backgroundView, avatarView;
  /**
   * The "language" preference as it was when the base context was attached. needsRecreate compares
   * it with the current preference.
   */
  public String languageTag;
  /**
   * Artist, album and song shown in the drawer header. currentArtist and currentAlbum are reset to
   * null when playback stops.
   */
  public Artist currentArtist;
  public Album currentAlbum;
  public Song currentSong;
  /**
   * The latest artist lookup for the header. It is cancelled when a song by a different artist
   * arrives before it finishes.
   */
  public ArtistLoader artistTask;
  /**
   * The volume id of the last access request, kept so onActivityResult can build the preference
   * key for the granted tree URI.
   */
  public String storageVolumeId;
  /**
   * Starts as true until NetworkChecker reports. It reflects only whether Wi-Fi is connected.
   */
  public boolean networkAvailable = true;

  /**
   * Returns true when the saved theme or language differs from what this activity was built with.
   * When only the dark flag changed, it also stores the new flag. Example: the saved language is
   * "de" while languageTag is null, so the result is true whatever the theme says.
   */
  public boolean needsRecreate() {
    String currentTheme = ThemeUtils.getCurrentThemeName(this);
    String specifiedTheme = ThemeUtils.getSavedThemeName(this);
    // TextUtils.equals treats two nulls as equal, so an unset language on both sides counts as
    // unchanged.
    boolean languageIsDifferent
        = !TextUtils.equals(PreferenceManager.getDefaultSharedPreferences(this)
            .getString("language", null), languageTag);
    if (!ThemeUtils.hasTheme(this, specifiedTheme)) {
      return languageIsDifferent;
    }
    // A theme whose saved name no longer resolves never triggers a recreate by itself; only the
    // language is compared then. When the names match,
    // the dark flag is checked next; the individual colors are compared only if that flag is
    // unchanged.
    boolean themeIsDifferent = !TextUtils.equals(specifiedTheme, currentTheme);
    if (!themeIsDifferent) {
      boolean isDark = ThemeUtils2.isCustomThemeEnabled(this);
      if (this.darkTheme != isDark) {
        themeIsDifferent = true;
        this.darkTheme = isDark;
      } else {
        // Any single stored color that differs from its current setting is enough to request a
        // recreate.
        themeIsDifferent = this.toolbarColor != ThemeUtils2.getPrimaryColor(this)
            || this.backgroundColor != ThemeUtils2.getBackgroundColor(this)
            || this.accentColor != ThemeUtils2.getAccentColor(this)
            || this.secondaryColor != ThemeUtils2.getSecondaryColor(this)
            || this.dividerColor != ThemeUtils2.getDividerColor(this)
            || this.tintColor != ThemeUtils2.getAccentColor(this);
      }
    }
    return themeIsDifferent || languageIsDifferent;
  }

  /**
   * Asks for persistent read and write access to the granted tree so it survives restarts. A
   * failure is only logged and never reaches the caller.
   */
  @TargetApi(19)
  public final void takeUriPermission(Uri treeUri) {
    try {
      getContentResolver().takePersistableUriPermission(treeUri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } catch (Throwable ex) {
      Logger2.logError(ex);
    }
  }

  public final boolean isShowArtwork() {
    return showArtwork;
  }

  public boolean isDarkTheme() {
    return darkTheme;
  }

  /**
   * Subclasses return true to finish first and then restart from a posted runnable. The default
   * starts the new instance first and finishes this one afterwards.
   */
  public boolean useDeferredRecreate() {
    return false;
  }

  /**
   * Hook that runs last in onCreate, after the views exist. The default tints the navigation bar.
   */
  public void applyStartupSettings() {
    ThemeTints.tintNavigationBar(this, false);
  }

  /**
   * Unchecks every drawer item and resets the tracked id to -1. The id is reset even when there is
   * no navigation view.
   */
  public final void clearCheckedNavItem() {
    if (navigationView != null) {
      Menu menu = navigationView.getMenu();
      if (menu != null) {
        for (int i = 0, size = menu.size(); i < size; i++) {
          MenuItem item = menu.getItem(i);
          item.setChecked(false);
        }
      }
      navigationView.invalidate();
    }

    checkedNavItemId = -1;
  }

  /**
   * Created lazily on first use. onDestroy closes it and clears the field, so a later call builds
   * a new helper.
   */
  @Override
  public final SQLiteOpenHelper getDatabaseHelper() {
    if (databaseHelper == null) {
      databaseHelper = new PlayerDatabaseHelper(this);
    }

    return databaseHelper;
  }

  /**
   * Returns true only if the left drawer was open and a close was started. onKeyDown uses this to
   * consume the back key.
   */
  @SuppressLint("RtlHardcoded")
  public final boolean closeDrawer() {
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      drawerLayout.closeDrawer(Gravity.LEFT);
      return true;
    }

    return false;
  }

  /**
   * The drawer item that belongs to this screen. -1 means none, in which case no item is checkable
   * and setCheckedNavItem ignores every id.
   */
  public int getDefaultNavItemId() {
    return -1;
  }

  public boolean isDefaultNavItem(int itemId) {
    return getDefaultNavItemId() == itemId;
  }

  /**
   * Last back-key hook, consulted after the drawer and the expanded search view.
   */
  public boolean handleBackPress() {
    return false;
  }

  /**
   * The five library ids all open MainActivity with a nav action and the item id as an extra.
   * Queue, playlists, equalizer, settings and help open their own activities. Ids not listed here
   * do nothing.
   */
  public void navigateTo(int itemId) {
    if (itemId == ViewIds.album || itemId == ViewIds.artist || itemId == ViewIds.folder
        || itemId == ViewIds.genre || itemId == ViewIds.song) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.setAction("dall.studio.Dall.Player.nav");
      intent.putExtra("navigationItemId", itemId);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    } else if (itemId == ViewIds.queue) {
      Intent intent = new Intent(this, QueueActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    } else if (itemId == ViewIds.playlist) {
      Intent intent = new Intent(this, PlaylistsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    } else if (itemId == ViewIds.equalizer) {
      Intent intent = new Intent(this, EQActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    } else if (itemId == ViewIds.settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    } else if (itemId == ViewIds.invite) {
      // Shares a plain-text invitation through the system chooser. Any exception is shown to the
      // user as an operation-failed error.
      try {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Melodia Music Player");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Melodia Player is the best music player on Android. Install and enjoy! "
                + "https://play.google.com/store/apps/details?id=com.example.melodia");
        startActivity(Intent.createChooser(sharingIntent, getText(StringRes.invite_friends)));
      } catch (Exception e) {
        AppUtils.showErrorRes(this, StringRes.operation_failed, e, true);
      }
    } else if (itemId == ViewIds.guide) {
      Intent intent = new Intent(this, HelpActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(intent);
    }
  }

  /**
   * Reports the last Wi-Fi check, not the activity's lifecycle state.
   */
  @Override
  public final boolean isActive() {
    return networkAvailable;
  }

  /**
   * The check runs on the shared executor, so isActive keeps returning the previous value until it
   * completes.
   */
  public final void checkNetwork() {
    new NetworkChecker(this).executeOnExecutor(ThreadPools.EXECUTOR);
  }

  /**
   * Does nothing without a song or a drawer. The background image is loaded only when no song was
   * shown yet; later artwork arrives through onArtworkUpdated. An artist lookup starts only when
   * the artist id differs from the one on display, and any unfinished earlier lookup is cancelled
   * first.
   */
  public final void updateDrawerHeader(Album album, Song song) {
    if (song != null && navigationView != null) {
      // The media store placeholder "<unknown>" is replaced by the localized unknown-artist text.
      artistText.setText("<unknown>".equals(song.artist) ? getString(StringRes.unknown_artist)
          : song.artist);
      // The app name is hidden while a song is shown; onItemAdded makes it visible again when
      // playback stops.
      nameText.setVisibility(View.INVISIBLE);
      albumText.setText(song.album);
      this.currentAlbum = album;
      if (this.currentSong == null) {
        imageLoader.displaySong(song, album, null, backgroundView, DrawableRes.img_drawer_bg,
            false);
      }
      this.currentSong = song;
      if (currentArtist == null || currentArtist.id != song.artistId) {
        if (artistTask != null && artistTask.getStatus() != AsyncTask.Status.FINISHED) {
          artistTask.cancel(true);
        }
        artistTask = new ArtistLoader(this);
        artistTask.executeOnExecutor(ThreadPools.EXECUTOR, song);
      }
    }
  }

  /**
   * Main-thread handler used to delay drawer navigation. The listener clears all of its pending
   * callbacks before posting a new one.
   */
  public final Handler handler = new Handler();

  @Override
  public void addListener(DialogCallbacks listener) {
    // Null is ignored and a listener already in the list is not added twice, so each one receives
    // every configuration change exactly once.
    if (listener != null) {
      if (listeners.contains(listener)) {
        return;
      }
      listeners.add(listener);
    }
  }

  @Override
  public void removeListener(DialogCallbacks listener) {
    listeners.remove(listener);
  }

  /**
   * Runs before onCreate. A saved language always wins. Otherwise, if the application has a locale
   * of its own and the new context's resources use a different one, that locale is applied.
   * languageTag is stored here so needsRecreate can detect a later change.
   */
  @Override
  public void attachBaseContext(Context newBase) {
    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(newBase);

    String selectedLang = defaultSharedPreferences.getString("language", null);
    this.languageTag = selectedLang;
    if (!TextUtils.isEmpty(languageTag)) {
      Context context = LocaleUtil.applyLanguage(newBase, selectedLang);
      newBase = context;

      if (Logger2.enabled) {
        Logger2.log("Locale change in " + getClass().getSimpleName()
            + " attachBaseContext(): " + selectedLang);
      }
    } else {
      BaseApplication app = BaseApplication.getInstance();
      if (app != null) {

        Locale defLocale = app.getAppLocale();

        if (defLocale != null && !defLocale.equals(LocaleUtil.getLocale(newBase.getResources()))) {
          newBase = LocaleUtil.applyLocale(newBase, defLocale);

          if (Logger2.enabled) {
            String lang = defLocale.getLanguage();
            String country = defLocale.getCountry();
            Logger2.log("Locale revert back in " + getClass().getSimpleName()
                + " attachBaseContext(): " + lang + (country == null ? "" : "_" + country));
          }
        }
      }
    }

    // super must receive the wrapped context so that every resource lookup in this activity uses
    // the chosen locale.
    super.attachBaseContext(newBase);
  }

  /**
   * An IllegalStateException thrown while the framework handles a key is logged, and the event is
   * reported as handled.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    try {
      return super.dispatchKeyEvent(event);
    } catch (IllegalStateException ex) {
      Logger2.logError(ex);
    }
    return true;
  }

  /**
   * Keeps the screen on while on is true and releases it otherwise; nothing happens without a
   * window.
   */
  @Override
  public void onToggle(boolean on) {
    if (getWindow() != null) {
      if (on) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  }

  public boolean isCastEnabled() {
    return AppUtils.isCastServiceEnabled(this);
  }

  /**
   * On Android 7.0 and later, when internal is true, it launches the volume's access intent with
   * request code 1015; onActivityResult later wakes the waiting thread. If there is no volume or
   * no intent, the thread waiting on StorageUtils.lock is woken at once. In every other case,
   * message 101 shows the folder-access dialog.
   */
  @Override
  public void requestVolumeAccess(StorageHost.Lock callback, String id, boolean internal) {
    this.storageVolumeId = id;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && internal) {
      boolean needsAccess = false;
      StorageVolume storageVolume = StorageVolumes.getStorageVolume(this, id);
      //检查是否需要授权
      if (storageVolume != null) {
        Intent accessIntent = storageVolume.createAccessIntent(null);
        if (accessIntent != null) {
          needsAccess = true;
          startActivityForResult(accessIntent, 1015);
        }
      }
      //未授权回调
      if (!needsAccess) {
        synchronized (StorageUtils.lock) {
          StorageUtils.lock.notify();
        }
      }
    } else {
      // handleMessage shows the dialog later rather than within this call.
      uiHandler.sendMessage(Message.obtain(uiHandler, 101));
    }
  }

  /**
   * Called from onCreate after setupContent, so the layout set there supplies these ids. Each
   * top-level view is optional and is skipped when absent, but a drawer header must contain every
   * child looked up below.
   */
  @SuppressLint("SetTextI18n")
  public void setupViews(Bundle savedInstanceState) {

    View statusPaddingView = findViewById(ViewIds.status_padding);
    if (statusPaddingView != null) {
      // The padding view is resized to the real status bar height, because setupWindow lets
      // content draw beneath the status bar.
      int height = statusPaddingView.getLayoutParams().height;
      int targetHeight = ThemeUtils.getStatusBarHeight(getResources());
      if (height != targetHeight) {
        statusPaddingView.getLayoutParams().height = targetHeight;
        statusPaddingView.requestLayout();
      }
      if (isDarkTheme()) {
        statusPaddingView.setBackgroundColor(ThemeUtils2.getPrimaryColor(this));
      }
    }

    // Toolbar
    toolbar = (Toolbar) findViewById(ViewIds.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);

      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      if (isDarkTheme()) {
        toolbar.setBackgroundColor(ThemeUtils2.getPrimaryColor(this));
        boolean isLightTheme = ThemeUtils.isLightTheme(this);

        // The popup theme follows light or dark so that the overflow menu stays readable on a
        // custom toolbar color.
        toolbar.setPopupTheme(isLightTheme ? StyleRes.NonTintOverflowMenuStyleLight
            : StyleRes.NonTintOverflowMenuStyleDark);
      }
    }

    // Nav drawer
    drawerLayout = (DrawerLayout) findViewById(ViewIds.drawer_layout);
    navigationView = (NavigationView) findViewById(ViewIds.navigation_view);

    searchResultView = (SearchResultView) findViewById(ViewIds.search_result);
    if (searchResultView != null && isDarkTheme()) {
      searchResultView.setBackgroundColor(ThemeUtils2.getBackgroundColor(this));
    }

    if (navigationView != null) {
      // The header is inflated without a parent and padded at the top by the status bar height so
      // its content clears the bar.
      View view = LayoutInflater.from(this).inflate(LayoutIds.drawer_header, null);
      view.findViewById(ViewIds.actual_content)
          .setPadding(0, ThemeUtils.getStatusBarHeight(getResources()), 0, 0);
      navigationView.addHeaderView(view);

      nameText = (TextView) view.findViewById(ViewIds.name);
      nameText.setText(AppUtils.getAppName(this));
      artistText = (TextView) view.findViewById(ViewIds.artist);
      albumText = (TextView) view.findViewById(ViewIds.album);
      avatarView = (ImageView) view.findViewById(ViewIds.avatar);
      backgroundView = (ImageView) view.findViewById(ViewIds.background);
      // Default header images. If memory runs out, a collection is requested and the header stays
      // without images.
      try {
        backgroundView.setImageResource(DrawableRes.img_drawer_bg);
        currentAlbum = null;
        avatarView.setImageResource(DrawableRes.img_avatar);
        currentArtist = null;
      } catch (OutOfMemoryError er) {
        System.gc();
      }
      // A tap on the background opens the current song's album, but only once an album is known.
      backgroundView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          if (getCurrentAlbum(MusicActivity.this) != null) {
            closeDrawerFor(MusicActivity.this);
            Intent intent = new Intent(MusicActivity.this, AlbumActivity.class);
            AppUtils.putParcelableExtra(intent, "album", getCurrentAlbum(MusicActivity.this));
            startActivity(intent);
          }
        }
      });
      // A tap on the avatar looks the artist up by id with request code 9; ArtistOpener then opens
      // the artist screen.
      avatarView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          if (getCurrentSong(MusicActivity.this) != null) {
            new ArtistOpener(MusicActivity.this,
                getCurrentSong(MusicActivity.this).artistId,
                9)
                .executeOnExecutor(ThreadPools.EXECUTOR);
          }
        }
      });

      // Idle header text. It is the same text that onItemAdded restores when playback stops.
      artistText.setText("Ver. " + AppUtils.getAppVersion(this));
      albumText.setText("M\u0362e\u0362l\u0362o\u0362d\u0362i\u0362a\u0362 L\u0362a\u0362b\u0362s\u0362");
      int defaultColor = AppUtils.getThemeAttrValue(this,
          android.R.attr.textColorSecondary);
      int accentColor = isDarkTheme() ? ThemeUtils2.getAccentColor(this)
          : AppUtils.getThemeAttrValue(this, AttrRes.colorAccent);

      // The first matching state set wins: checked items get the accent color, and the empty set
      // matches every other item, which gets the secondary text color.
      ColorStateList colorStateList = new ColorStateList(new int[][]{
          new int[]{android.R.attr.state_checked},
          new int[]{}
      }, new int[]{
          accentColor,
          defaultColor
      });

      navigationView.setItemTextColor(colorStateList);
      navigationView.setItemIconTintList(colorStateList);

      navigationView.setNavigationItemSelectedListener(
          new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
              closeDrawerFor(MusicActivity.this);
              // Choosing the item that is already checked only closes the drawer.
              if (getCheckedItemId(MusicActivity.this) != item.getItemId()) {
                // Navigate after a 300 ms delay
                final int itemId = item.getItemId();
                // Earlier pending navigations are dropped, so after rapid taps only the last
                // choice navigates.
                getHandler(MusicActivity.this).removeCallbacksAndMessages(null);
                getHandler(MusicActivity.this).postDelayed(new Runnable() {

                  @Override
                  public void run() {
                    navigateTo(itemId);
                  }
                }, 300L);

                // Only checkable items, which means only this screen's default item, are recorded
                // as the checked id.
                if (item.isCheckable()) {
                  setCheckedItemId(MusicActivity.this, item.getItemId());
                }
              }
              return true;
            }
          });

      // Hide the scroll bar of the navigation menu
      try {
        // Reads private fields of the navigation view and its presenter by reflection. If anything
        // fails, for example a field is not found, the error is logged and the scroll bar stays.
        Field f_presenter = NavigationView.class.getDeclaredField("presenter");
        f_presenter.setAccessible(true);
        Object presenter = f_presenter.get(navigationView);
        Field f_menuView = NavigationMenuPresenter.class.getDeclaredField("menuView");
        f_menuView.setAccessible(true);
        NavigationMenuView mMenuView = (NavigationMenuView) f_menuView.get(presenter);
        mMenuView.setVerticalScrollBarEnabled(false);
      } catch (Throwable ex) {
        Logger2.logError(ex);
      }

      if (isDarkTheme()) {
        view.setBackgroundColor(ThemeUtils2.getPrimaryColor(this));
        navigationView.setBackgroundColor(ThemeUtils2.getBackgroundColor(this));
      }
    }

    // The playback view follows the panel's slide events and starts with the panel hidden.
    playbackView = (PlaybackView) findViewById(ViewIds.player);
    if (playbackView != null) {
      SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(ViewIds.sliding_layout);
      if (slidingUpPanelLayout != null) {
        slidingUpPanelLayout.addPanelSlideListener(playbackView);

        playbackView.setSlidingUpPanel(slidingUpPanelLayout);
        playbackView.hidePanel(false);
      }
    }
  }

  /**
   * Rebuilds the library group on every resume. The old group is removed first so that items never
   * appear twice. Items follow the order of the saved tabs.
   */
  public void populateNavMenu() { //向抽屉栏填充条目

    if (navigationView == null || navigationView.getMenu() == null) {
      return;
    }

    Menu menu = navigationView.getMenu();
    menu.removeGroup(ViewIds.group_library);

    List<StateHolder> onNavItems = TabSettings.loadTabs(this);
    for (StateHolder fcItem : onNavItems) {
      // Example: count 4 gives ViewIds.song, whose title is songs_uppercase and whose icon is
      // ic_song_24dp. count 5 gives -1 and is skipped.
      int id = indexToType.get(fcItem.count, -1);
      if (id != -1) {
        int titleRes = typeTitleRes.get(id, -1);
        int iconRes = typeIconRes.get(id, -1);
        if (titleRes != -1) {
          MenuItem item = menu.add(ViewIds.group_library, id, Menu.NONE, titleRes);
          MenuItemCompat.setContentDescription(item, getText(titleRes));
          if (iconRes != -1) {
            item.setIcon(iconRes);
          }
        }
      }
    }

    // Covers the whole menu, not just the library group: only the default item stays checkable.
    for (int i = 0, size = menu.size(); i < size; i++) {
      MenuItem item = menu.getItem(i);
      item.setCheckable(isDefaultNavItem(item.getItemId()));
    }

    int thisNavItemId = getDefaultNavItemId();
    if (thisNavItemId != -1) {
      setCheckedNavItem(thisNavItemId);
    }
  }

  /**
   * Ids other than this screen's default item are ignored, so no other item can appear checked.
   */
  public final void setCheckedNavItem(int itemId) {
    if (navigationView == null) {
      return;
    }

    if (!isDefaultNavItem(itemId)) {
      return;
    }

    navigationView.setCheckedItem(itemId);

    checkedNavItemId = itemId;
  }

  /**
   * The theme has to be set before super.onCreate so that views inflate with it. The colors
   * captured next are the baseline for needsRecreate. The method is final, so subclasses customize
   * through setupContent and the hooks.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    setTheme(ThemeUtils.getCurrentThemeId(this));

    this.darkTheme = ThemeUtils2.isCustomThemeEnabled(this);
    this.toolbarColor = ThemeUtils2.getPrimaryColor(this);
    this.backgroundColor = ThemeUtils2.getBackgroundColor(this);
    this.accentColor = ThemeUtils2.getAccentColor(this);
    this.secondaryColor = ThemeUtils2.getSecondaryColor(this);
    this.tintColor = ThemeUtils2.getAccentColor(this);
    this.dividerColor = ThemeUtils2.getDividerColor(this);

    super.onCreate(savedInstanceState);

    setupWindow();

    imageLoader = new ImageLoader2(this);

    SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);

    showArtwork = sharePrefs.getBoolean("showArtwork", true);
    // Without the specific key, the older "downloadArtwork" setting is used, and true when that is
    // missing too.
    downloadAlbumArtwork = sharePrefs.getBoolean("downloadAlbumArtwork", sharePrefs.getBoolean("downloadArtwork", true));
    downloadArtistArtwork = sharePrefs.getBoolean("downloadArtistArtwork", sharePrefs.getBoolean("downloadArtwork", true));

    // The cast context is created early. A failure is only logged; onCreateOptionsMenu hides the
    // cast item if setting it up fails.
    if (isCastEnabled()) {
      try {
        CastContext.getSharedInstance(getApplicationContext());
      } catch (Throwable ex) {
        Logger2.logError(ex);
      }
    }

    this.setupContent(savedInstanceState);
    this.setupViews(savedInstanceState);
    this.applyStartupSettings();

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Only calls super; because the method is final, the single-argument onCreate stays the entry
   * point for subclasses.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
  }

  /**
   * On Android 5.0 and later the layout extends under the status bar, which the status padding in
   * setupViews offsets. The dark theme also paints the window background.
   */
  public final void setupWindow() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    if (getWindow() != null && isDarkTheme()) {
      getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils2.getBackgroundColor(this)));
    }
  }

  /**
   * Theme used to build the media route button's context.
   */
  public int getThemeResId() {
    return StyleRes.AppTheme;
  }

  @SuppressLint("PrivateResource")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (isCastEnabled()) {
      MenuItem mediaRouteMenuItem = null;
      try {
        mediaRouteMenuItem = menu.add(Menu.NONE, ViewIds.menu_cast, Menu.NONE, "Cast");
        MenuItemCompat.setActionProvider(mediaRouteMenuItem,
            new MediaRouteActionProvider(new ContextThemeWrapper(this, getThemeResId())));
        mediaRouteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, ViewIds.menu_cast);
      } catch (Throwable ignore) {
        Logger2.logError(ignore);
        if (mediaRouteMenuItem != null) {
          mediaRouteMenuItem.setVisible(false);
        }
      }
    }
    if (searchResultView != null) {
      if (searchResultView.getVisibility() == View.VISIBLE) {
        hideSearchResults();
      }
      MenuItem item = menu.add(Menu.NONE, ViewIds.menu_search, Menu.NONE, StringRes.search);
      item.setIcon(DrawableRes.ic_search_24dp);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
      MenuItemCompat.setContentDescription(item, getText(StringRes.search));

      // The search view is built in code with its own style, and its plate background is cleared
      // so the toolbar color shows through.
      searchView = new SearchView(new ContextThemeWrapper(this, StyleRes.SearchViewStyle));
      View searchPlate = searchView.findViewById(ResourceIds.search_plate);
      if (searchPlate != null) {
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
      }
      searchView.setIconifiedByDefault(true);
      // Expanding shows the results view; collapsing hides it and clears the query.
      item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
          showSearchResults();
          return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
          hideSearchResults();
          return true;
        }
      });

      // Only a submitted query reaches the results view; typing alone does not search.
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          if (getSearchResultView(MusicActivity.this) != null) {
            getSearchResultView(MusicActivity.this).setQuery(query);
          }
          return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          return true;
        }
      });
      item.setActionView(searchView);
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is tried in this order: close the drawer, collapse the search view, then the subclass
    // hook. The first one that acts consumes the key.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (closeDrawer()) {
        return true;
      }
      if (searchView != null && !searchView.isIconified()) {
        searchView.setIconified(true);
        return true;
      }
      if (this.handleBackPress()) {
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Every start and finish of an activity uses the fade animations.
   */
  @Override
  public void startActivity(Intent intent, Bundle options) {
    super.startActivity(intent, options);
    overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
    overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
  }

  @Override
  public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
    super.startActivityFromFragment(fragment, intent, requestCode, options);
    overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
  }

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
  }

  public void showSearchResults() {
    if (searchResultView != null) {
      searchResultView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * If the search changed data (the dirty flag), a subclass that is Refreshable reloads its list.
   * The flag is then cleared, whether or not a refresh happened.
   */
  public void hideSearchResults() {
    if (searchResultView != null) {
      searchResultView.setVisibility(View.INVISIBLE);
      searchResultView.clearQuery();

      if (searchResultView.isDirty()) {
        if (this instanceof Refreshable) {
          ((Refreshable) this).refresh();
        }
        searchResultView.setDirty(false);
      }
    }
  }

  /**
   * Artwork settings are read again on each resume. Artwork is reloaded only if one of the three
   * flags changed, and refreshOnResume always runs afterwards.
   */
  @Override
  public final void onResume() {
    super.onResume();

    SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);

    boolean nsa = sharePrefs.getBoolean("showArtwork", true);
    // The same fallback to the older "downloadArtwork" setting as in onCreate.
    boolean ndaa = sharePrefs.getBoolean("downloadAlbumArtwork", sharePrefs.getBoolean("downloadArtwork", true));
    boolean ndaa2 = sharePrefs.getBoolean("downloadArtistArtwork", sharePrefs.getBoolean("downloadArtwork", true));
    if (nsa != showArtwork
        || ndaa != downloadAlbumArtwork
        || ndaa2 != downloadArtistArtwork) {
      showArtwork = nsa;
      downloadAlbumArtwork = ndaa;
      downloadArtistArtwork = ndaa2;
      refreshArtwork();
    }

    refreshOnResume();
  }

  /**
   * Reloads the header images with the current settings and refreshes the search adapter. Header
   * images are reloaded only when there is something to show.
   */
  public void refreshArtwork() {
    if (backgroundView != null && currentSong != null) {
      imageLoader.displaySong(currentSong, currentAlbum, null,
          backgroundView, DrawableRes.img_drawer_bg, false);
    }
    if (avatarView != null && currentArtist != null) {
      imageLoader.displayArtist(currentArtist, null,
          avatarView, DrawableRes.img_avatar, true, false, true);
    }
    if (searchResultView != null) {
      searchResultView.refreshAdapter();
    }
  }

  /**
   * The menu is rebuilt before the recreate check. Errors from the check are logged, so the
   * playback view is still refreshed.
   */
  public void refreshOnResume() {
    populateNavMenu();
    try {
      if (needsRecreate()) {
        recreateActivity();
      }
    } catch (Throwable e) {
      Logger2.logError(e);
    }
    if (playbackView != null) {
      playbackView.refreshArtworkSetting();
    }
  }

  /**
   * Restarts with the same intent and no transition. By default the new instance starts first and
   * this one finishes on a later pass of the message loop; the deferred variant does both inside a
   * posted runnable, finishing first.
   */
  public final void recreateActivity() {
    if (useDeferredRecreate()) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          MusicActivity.this.finish();
          startActivity(getIntent());
          overridePendingTransition(0, 0);
        }
      });
    } else {
      startActivity(getIntent());
      overridePendingTransition(0, 0);
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          MusicActivity.this.finish();
        }
      });
    }
  }

  /**
   * Delivers its messages to handleMessage; only message 101 is handled there.
   */
  public final WeakHandler uiHandler = new WeakHandler(this);

  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 101: {
        StorageAccessDialog dialog = new StorageAccessDialog(this, 101,
            AppUtils.getStoragePath(this, storageVolumeId));
        if (!isFinishing()) {
          dialog.show();
        } else {
          dialog.onCancel(dialog);
        }
      }
    }
  }

  /**
   * Request 101 stores the tree only when it is the top-level tree of an external-storage volume
   * other than primary. Example: treeId "1234-ABCD:" splits to ["1234-ABCD"], because split drops
   * the trailing empty part, so it is accepted; "1234-ABCD:Music" splits to two parts and
   * "primary:" is primary, so both are rejected.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 101) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        Uri treeUri = data.getData();

        if (treeUri != null) {
          Analytics.logEvent("file", "grant access", treeUri.toString());

          String authority = treeUri.getAuthority();
          //长度为2，那么是授权首层目录
          //Path: /tree/primary:0xx/document/primary:0xx/0xx
          List<String> pathSegments = treeUri.getPathSegments();
          if ("com.android.externalstorage.documents".equals(authority)
              && pathSegments != null && pathSegments.size() == 2
              && "tree".equals(pathSegments.get(0))) {
            String treeId = pathSegments.get(1);
            String[] treeIdPaths = treeId.split(":");
            if (treeIdPaths.length == 1 && !"primary".equalsIgnoreCase(treeIdPaths[0])
                && storageVolumeId != null) {
              SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);
              sharePrefs.edit().putString("volume:" + storageVolumeId, treeUri.toString()).apply();
              takeUriPermission(treeUri);
              Analytics.logEvent("file", "tree volume", treeIdPaths[0]);
            }
          }
        }
      }

      // The waiting thread is woken whatever the result, including a cancel.
      synchronized (StorageUtils.lock) {
        StorageUtils.lock.notify();
      }
    } else if (requestCode == 1013) {
      Analytics.logEvent("invite", "invite friends",
          resultCode == Activity.RESULT_OK ? "success" : "canceled");
    } else if (requestCode == 1015) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        Uri treeUri = data.getData();

        if (treeUri != null && storageVolumeId != null) {
          SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(this);
          String key = "volume24:" + storageVolumeId;
          String oldUriStr = sharePrefs.getString(key, null);
          String newUriStr = treeUri.toString();
          if (!newUriStr.equals(oldUriStr)) {
            sharePrefs.edit()
                .putString(key, newUriStr).apply();
            Analytics.logEvent("file", "tree volume 24", storageVolumeId);
          }
          takeUriPermission(treeUri);
        }
      }

      // As with 101, the waiting thread is released even when access was refused.
      synchronized (StorageUtils.lock) {
        StorageUtils.lock.notify();
      }
    }
  }

  /**
   * Passes each configuration change on to every registered dialog listener.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    for (DialogCallbacks listener : listeners) {
      listener.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Registers this activity for playback, metadata and queue events. On Android 8.0 and later the
   * service is also put in the foreground when the application asks for it.
   */
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    if (service instanceof MusicBinder) {
      MusicBinder binder = (MusicBinder) service;
      musicService = binder.getService();
      if (musicService != null) {
        musicService.addPlaybackCallback(this);
        musicService.addMetadataListener(this);
        musicService.addQueueListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && BaseApplication.getInstance() != null
            && BaseApplication.getInstance().needsForegroundStart()) {
          musicService.startForegroundSafely();
        }
      }
    }
  }

  /**
   * Drops the listeners and the service reference when the connection is lost.
   */
  @Override
  public void onServiceDisconnected(ComponentName name) {
    unbindMusicService();
  }

  /**
   * The service is started so it outlives the binding, then bound with flags 0, which does not
   * create it. If starting throws on Android 8.0 or later, it is bound with BIND_AUTO_CREATE
   * instead; on older versions the error is only logged.
   */
  public final void bindMusicService() {
    Intent intent = new Intent(this, MusicService.class);

    try {
      startService(intent);
      bindService(intent, this, 0);
    } catch (Throwable ex) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        bindService(intent, this, Context.BIND_AUTO_CREATE);
      } else {
        Logger2.logError(ex);
      }
    }
  }

  /**
   * Removes this activity's listeners and clears the reference. The system binding itself is
   * released by unbindService in onStop.
   */
  public final void unbindMusicService() {
    if (musicService != null) {
      musicService.removePlaybackCallback(this);
      musicService.removeMetadataListener(this);
      musicService.removeQueueListener(this);
      musicService = null;
    }
  }

  /**
   * Paired with onStop: binds the service, checks the network at once and then again on each
   * connectivity broadcast.
   */
  @Override
  public void onStart() {
    super.onStart();
    bindMusicService();

    checkNetwork();
    registerReceiver(connectivityReceiver, ConnectivityFilters.connectivityFilter);
  }

  /**
   * Each connectivity broadcast starts a new Wi-Fi check.
   */
  public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      checkNetworkFor(MusicActivity.this);
    }
  };

  /**
   * unbindService and unregisterReceiver can throw, for example when nothing is registered; those
   * errors are logged so the remaining cleanup still runs.
   */
  @Override
  public void onStop() {
    super.onStop();

    try {
      unbindService(this);
    } catch (Throwable ignored) {
      Logger2.logError(ignored);
    }

    unbindMusicService();

    try {
      unregisterReceiver(connectivityReceiver);
    } catch (Throwable th) {
      Logger2.logError(th);
    }
  }

  /**
   * Closes the lazily created helper and clears it before the activity is destroyed.
   */
  @Override
  public void onDestroy() {
    SQLiteOpenHelper helper = databaseHelper;
    if (helper != null) {
      helper.close();
      databaseHelper = null;
    }
    super.onDestroy();
  }

  /**
   * Null while the service is not connected.
   */
  public MusicController getPlayerService() {
    return musicService;
  }

  @Override
  @SuppressLint("SetTextI18n")
  public void onItemAdded(ProgressEvent aEvent) {
    if (playbackView != null) {
      playbackView.onItemAdded(aEvent);
    }
    if (searchResultView != null) {
      searchResultView.onItemAdded(aEvent);
    }
    if (aEvent.state == PlaybackState.STATE_STOPPED && navigationView != null) {
      albumText.setText("");
      artistText.setText("");

      nameText.setVisibility(View.VISIBLE);

      try {
        backgroundView.setImageResource(DrawableRes.img_drawer_bg);
        currentAlbum = null;
        avatarView.setImageResource(DrawableRes.img_avatar);
        currentArtist = null;
      } catch (OutOfMemoryError er) {
        System.gc();
      }

      artistText.setText("Ver. " + AppUtils.getAppVersion(this));
      albumText.setText("M\u0362e\u0362l\u0362o\u0362d\u0362i\u0362a\u0362 L\u0362a\u0362b\u0362s\u0362");
    }
  }

  @Override
  public void onItemRemoved(final PlaybackEvent aEvent) {
    if (playbackView != null) {
      playbackView.onItemRemoved(aEvent);
    }
    if (searchResultView != null) {
      searchResultView.onItemRemoved(aEvent);
    }
    updateDrawerHeader(aEvent.album, aEvent.song);
  }

  /**
   * Artwork applies only to the song currently shown. A null bitmap restores the default
   * background.
   */
  @Override
  public void onArtworkUpdated(Song song, Bitmap artwork) {
    if (song != null) {
      if (this.currentSong != null && this.currentSong.id == song.id) {
        if (artwork == null) {
          backgroundView.setImageResource(DrawableRes.img_drawer_bg);
        } else {
          backgroundView.setImageBitmap(artwork);
        }
      }
    }
  }

  /**
   * Subclasses set their layout here. setupViews runs right after it and looks up views by id.
   */
  public abstract void setupContent(Bundle savedInstanceState);

  /**
   * Opens the artist screen once the lookup by id finishes. The drawer is closed first when the
   * context is one of these activities; a null artist does nothing.
   */
  public static class ArtistOpener extends ArtistPickerTask {

    public ArtistOpener(Context context, long id, int request) {
      super(context, id, request);
    }

    @Override
    public void onArtistLoaded(Artist item) {
      Context context = this.getContext();
      if (item != null && context != null) {
        if (context instanceof MusicActivity) {
          closeDrawerFor((MusicActivity) context);
        }
        Intent intent = new Intent(context, ArtistActivity.class);
        AppUtils.putParcelableExtra(intent, "artist", item);
        context.startActivity(intent);
      }
    }
  }

  /**
   * Looks the song's artist up in the media store on a background thread. Only a weak reference to
   * the activity is held, so the task does not keep it alive.
   */
  public static class ArtistLoader extends BackgroundTask<Song, Void, Artist> {

    public final WeakReference<MusicActivity> activityRef;

    public ArtistLoader(MusicActivity activity) {
      super(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public Artist runInBackground(Song... params) {
      MusicActivity activity = activityRef.get();
      if (activity == null) {
        return null;
      }

      // Only the first song passed in is used.
      return MediaStoreQueries.getArtistById(activity, params[0].artistId);
    }

    @Override
    public void onPostExecute(Artist result) {
      MusicActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }

      // The result is dropped if playback has stopped meanwhile, so the idle header is not given
      // an artist again.
      if (result != null) {
        if (getMusicService(activity) != null &&
            getMusicService(activity).getState() == PlaybackState.STATE_STOPPED) {
          return;
        }
        setCurrentArtist(activity, result);
        activity.imageLoader.displayArtist(getCurrentArtist(activity), null,
            getAvatarView(activity), DrawableRes.img_avatar, true, false, true);
      }
    }
  }

  /**
   * Checks only the Wi-Fi network and writes the flag from the background thread. Any error counts
   * as offline.
   */
  public static class NetworkChecker extends BackgroundTask<Void, Void, Void> {

    public final WeakReference<MusicActivity> activityRef;

    public NetworkChecker(MusicActivity activity) {
      super(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public Void runInBackground(Void... params) {
      MusicActivity activity = activityRef.get();
      if (activity == null) {
        return null;
      }
      try {
        ConnectivityManager connManager =
            (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager == null ? null
            : connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        setNetworkAvailable(activity, networkInfo != null && networkInfo.isConnected());
      } catch (Throwable e) {
        Logger2.logError(e);
        setNetworkAvailable(activity, false);
      }
      return null;
    }
  }

  /**
   * Static accessors used by the nested tasks and anonymous listeners to reach this activity's
   * fields and methods.
   */
  public static void checkNetworkFor(MusicActivity instance) {
    instance.checkNetwork();
  }

  public static Artist getCurrentArtist(MusicActivity instance) {
    return instance.currentArtist;
  }

  /**
   * Returns the value just assigned.
   */
  public static Artist setCurrentArtist(MusicActivity instance, Artist a) {
    return instance.currentArtist = a;
  }

  public static ImageView getAvatarView(MusicActivity instance) {
    return instance.avatarView;
  }

  public static Album getCurrentAlbum(MusicActivity instance) {
    return instance.currentAlbum;
  }

  public static boolean closeDrawerFor(MusicActivity instance) {
    return instance.closeDrawer();
  }

  public static SearchResultView getSearchResultView(MusicActivity instance) {
    return instance.searchResultView;
  }

  public static Song getCurrentSong(MusicActivity instance) {
    return instance.currentSong;
  }

  /**
   * Returns the new id.
   */
  public static int setCheckedItemId(MusicActivity instance, int checkedNavItemId) {
    return instance.checkedNavItemId = checkedNavItemId;
  }

  public static int getCheckedItemId(MusicActivity instance) {
    return instance.checkedNavItemId;
  }

  public static Handler getHandler(MusicActivity instance) {
    return instance.handler;
  }

  /**
   * Stores the flag that isActive reports and returns it.
   */
  public static boolean setNetworkAvailable(MusicActivity instance, boolean value) {
    instance.networkAvailable = value;
    return value;
  }

  public static MusicService getMusicService(MusicActivity instance) {
    return instance.musicService;
  }
}
