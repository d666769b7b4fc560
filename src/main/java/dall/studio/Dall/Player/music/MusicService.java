package dall.studio.Dall.Player.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import dall.studio.Dall.Player.BaseApplication;
import dall.studio.Dall.Player.MusicWidget;
import dall.studio.Dall.Player.PendingIntentReceiver;
import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.ActiveCheck;
import unnamed.AlbumCallback;
import unnamed.AlbumFetchTask;
import unnamed.Analytics;
import unnamed.ArtworkListener;
import unnamed.ArtworkServer;
import unnamed.CastMediaPlayer;
import unnamed.ConnectivityFilters;
import unnamed.DatabaseHelperProvider;
import unnamed.DeviceConfig;
import unnamed.DrawableRes;
import unnamed.GaplessMediaPlayer;
import unnamed.IdCodec;
import unnamed.ImageLoader2;
import unnamed.IntList;
import unnamed.LocaleUtil;
import unnamed.Logger2;
import unnamed.Comparators;
import unnamed.MediaExtras;
import unnamed.MediaListener;
import unnamed.MediaStoreQueries;
import unnamed.MusicBrowserTree;
import unnamed.MusicController;
import unnamed.MusicNotificationManager;
import unnamed.MusicPlayer;
import unnamed.NotificationProvider;
import unnamed.OnToggleListener;
import unnamed.PlaybackEvent;
import unnamed.PlaybackLogger;
import unnamed.PlaybackNotification;
import unnamed.PlaybackPositionUtils;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.PlayerDatabaseHelper;
import unnamed.PriorityThread;
import unnamed.ProgressEvent;
import unnamed.ReplayGainLoader;
import unnamed.RepeatMode;
import unnamed.AppUtils;
import unnamed.SearchPlayer;
import unnamed.MusicBinder;
import unnamed.SmartPlaylistDao;
import unnamed.StringRes;
import unnamed.ThreadPools;

/**
 * Acts as the player's listener, as the controller that UI and widgets drive through
 * MusicController, as the source of the shared database helper, and as an ActiveCheck whose answer
 * is the Wi-Fi state. Most state below is read and written on the main thread, through the Handler
 * and the service callbacks. The exceptions are ArtworkUpdateTask, which reads the queue from the
 * executor thread, and the async task callbacks.
 */
public class MusicService extends MediaBrowserServiceCompat implements
        MusicPlayer.PlayerListener,
        MusicController,
        DatabaseHelperProvider,
        ActiveCheck {

    // ==================== 常量 ====================
    private static final String ACTION_CMD = "dall.studio.Dall.Player.cmd";
    /**
     * Intent extra key that carries the command string. createCommandIntent writes it and
     * onStartCommand reads it, so both sides must keep the same key.
     */
    private static final String EXTRA_COMMAND_NAME = "command";
    /**
     * One id serves startForeground, notify, cancel and the active-notification lookup in
     * isNotificationActive. All of them must agree, or a foreground notification and a posted one
     * would show as two entries.
     */
    private static final int NOTIFICATION_ID = 100;

    // ==================== 字段 ====================
    private final MusicBinder binder = new MusicBinder();
    /**
     * Playback listeners. Each receives onItemRemoved with a PlaybackEvent when track metadata is
     * ready, and onItemAdded with a ProgressEvent on every progress tick. The tick only runs while
     * this list is non-empty.
     */
    private final List<MediaListener> callbacks = new ArrayList<>();
    /**
     * Listeners handed the current song's bitmap when artwork loads, or null when the load fails.
     * Entries are added without duplicates.
     */
    private final List<ArtworkListener> metadataCallbacks = new ArrayList<>();
    /**
     * Told through onToggle, after every player switch, whether the active player is now a
     * CastMediaPlayer.
     */
    private final List<OnToggleListener> listeners = new ArrayList<>();
    /**
     * The play queue. getQueue returns this same list, so callers that mutate the result mutate
     * the queue itself. A song already present is stored as song.copy() rather than the same
     * object, in both enqueue and restorePlayingState.
     */
    private final List<Song> mNowPlaying = new ArrayList<>();
    /**
     * Created without a Looper argument, so it posts to the thread that builds the service, which
     * is the main thread. The tick, the sleep timer and publishMetadata all run there.
     */
    private final Handler handler = new Handler();
    /**
     * Pushes position updates to listeners every 500 ms by reposting itself. It stops only through
     * removeCallbacks in onStateChanged, in removePlaybackCallback or in onDestroy's
     * removeCallbacksAndMessages.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            notifyPlaybackState();
            handler.postDelayed(this, 500L);
        }
    };

    /**
     * Created lazily by onGetRoot or onLoadChildren. Until a browser client connects,
     * onPlayFromMediaId finds it null and does nothing.
     */
    private MusicBrowserTree mediaBrowserTree;
    private SessionManager sessionManager;
    private SessionManagerListener<CastSession> sessionListener;
    private SQLiteOpenHelper databaseHelper;
    private MediaRouter mRouter;
    private ArtworkServer carConnection;
    private NotificationProvider notificationBuilder;
    private BroadcastReceiver carReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy. Each connectivity broadcast recomputes
     * networkAvailable.
     */
    private BroadcastReceiver connectivityReceiver = new ServiceConnectivityReceiver();
    /**
     * Future of the most recently scheduled ArtworkUpdateTask. A newer artwork result cancels this
     * future together with artworkTask, so at most one update stays pending.
     */
    private ScheduledFuture artworkFuture;
    private PriorityThread artworkTask;

    private NotificationManagerCompat notificationHelper;
    private MusicPlayer player;
    /**
     * Album lookup started by showPlaybackNotification. It is kept apart from albumTask, so each
     * method cancels only its own earlier lookup.
     */
    private AlbumFetchTask pendingAlbumTask;
    private AlbumFetchTask albumTask;
    private MediaSessionCompat mediaSession;
    private ImageLoader2 artworkLoader;
    /**
     * Last album resolved for a song. Whenever the current song's albumId matches it, the album is
     * reused and no fetch is started. SongRefreshTask clears it so that changed tags get reloaded.
     */
    private Album currentAlbum;
    private Bundle sessionExtras;
    /**
     * One mutable ProgressEvent that notifyPlaybackState overwrites and then passes to every
     * listener. A listener that keeps the reference will see later values appear in it.
     */
    private final ProgressEvent playbackState = new ProgressEvent(PlaybackState.STATE_NONE, -1L);
    /**
     * Single worker thread for artwork updates. DiscardOldestPolicy drops the oldest waiting task
     * if a submission is rejected, and onDestroy calls shutdownNow on it.
     */
    private final ScheduledExecutorService scheduledExecutor = new ScheduledThreadPoolExecutor(1,
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final ReplayGainLoader replayGainManager = new ReplayGainLoader();
    private PlaybackLogger playbackLogger;
    /**
     * Widget helper taken from a singleton. Every refresh call is guarded by hasWidgets.
     */
    private MusicWidget widget = MusicWidget.getInstance();
    private Toast currentToast;
    /**
     * Null when no sleep timer is set. stopPlaybackAndService also clears it once the timer has
     * fired.
     */
    private MusicService.SleepTimer sleepTimer;
    /**
     * Last album art bitmap published to the media session. reloadAlbumMetadata puts it into fresh
     * metadata until newer art arrives. A failed load and onDestroy clear it.
     */
    private Bitmap cachedArtwork;

    /**
     * Static press counter for the headset and play/pause keys, shared across instances. The
     * delayed runnable in onMediaButtonEvent reads it after 600 ms and then resets it to zero.
     */
    private static int mediaButtonPressCount = 0;
    /**
     * Counts consecutive onTitleChanged reports. It resets to zero whenever the player reaches
     * PLAYING or BUFFERING.
     */
    private int failureCount = 0;

    /**
     * -1 means no current song. Every read is checked against the queue size, because the queue
     * can shrink or be replaced separately from this index.
     */
    private int queueIndex = -1;

    private boolean sleepAfterLastSong;
    private boolean shuffleEnabled = false;
    private boolean progressTimerRunning;
    /**
     * Holds BaseApplication.isInBackground() each time it is refreshed, true when no application
     * instance exists, or whatever setAppVisible passes. Notifications are only built while it is
     * true, and stopPlaybackAndService only calls stopSelf when it is true.
     */
    private boolean appVisible;
    /**
     * Set by close, sleep-timer stop, shutdownService and onDestroy. While it is set,
     * updateNotification and onStateChanged post no notification. Any command, start or bind
     * clears it.
     */
    private boolean serviceStopped;
    private boolean foregroundStarted;
    /**
     * Starts true and becomes the Wi-Fi connected state after the first connectivity broadcast.
     * isActive returns it.
     */
    private boolean networkAvailable = true;

    /**
     * Read by getNextIndex to choose the following song and by onTitleChanged to decide how to
     * react to a failure.
     */
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;

    /**
     * Song ids in the order they had before the queue was shuffled, saved by widget_shuffle so
     * that turning shuffle off can restore that order. It is cleared whenever a non-shuffled queue
     * is set.
     */
    private long[] shuffleOrder = null;

    /**
     * Mirror of the "replayGain" preference. reloadReplayGain compares the stored preference
     * against it to detect a change.
     */
    private boolean replayGainEnabled = false;

    // ==================== 生命周期 ====================
    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger2.enabled) Logger2.start();

        // The notification builder type depends on whether the device runs a stock Nougat build.
        // It is created first, because later callbacks null-check it before posting.
        notificationBuilder = AppUtils.isStockNougat() ? new MusicNotificationManager() : new PlaybackNotification();
        artworkLoader = new ImageLoader2(this);
        playbackLogger = new PlaybackLogger(this);
        notificationHelper = NotificationManagerCompat.from(this);

        // The service counts as running and, when the application object exists, registers itself
        // there and takes its visibility flag from it.
        serviceStopped = false;
        if (BaseApplication.getInstance() != null) {
            BaseApplication.getInstance().setMusicService(this);
            appVisible = BaseApplication.getInstance().isInBackground();
        } else {
            appVisible = true;
        }

        ComponentName mbrComponent = new ComponentName(getPackageName(), MusicReceiver.class.getName());
        mediaSession = new MediaSessionCompat(this, "MusicService", mbrComponent, null);
        mediaSession.setCallback(new MediaSessionCallback());
        // Flags are set after the callback so that transport controls and media buttons reach
        // MediaSessionCallback once the session is active.
        mediaSession.setFlags(3);

        // The local player is built, given its initial state and this listener, and only then
        // started, so its first state callbacks already reach onStateChanged.
        player = new GaplessMediaPlayer(this);
        player.setState(PlaybackState.STATE_NONE);
        player.addListener(this);
        player.start();

        // The cast is valid because player was assigned a GaplessMediaPlayer just above. The
        // onSessionEnded handler later points replayGainManager at each new local player.
        replayGainManager.setListener((GaplessMediaPlayer) player);
        // Read before restorePlayingState runs, so the album-gain choice at the end of the restore
        // sees the preference.
        replayGainEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("replayGain", false);

        // These extras are published to session clients now. The cast listener later adds and
        // removes the device name in the same bundle and republishes it.
        sessionExtras = new Bundle();
        DeviceConfig.applyExtras(sessionExtras, false, true, true);
        MediaExtras.putPrimaryFlags(sessionExtras, true, true);
        MediaExtras.putSecondaryFlag(sessionExtras, true);
        mediaSession.setExtras(sessionExtras);

        // Cast setup is optional. If it throws, sessionManager can stay null, and onSessionStarted
        // then returns without switching players.
        if (AppUtils.isCastServiceEnabled(this)) {
            try {
                sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                sessionListener = new CastSessionListener();
                sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
            } catch (Throwable error) {
                Logger2.logError(error);
            }
        }

        mRouter = MediaRouter.getInstance(getApplicationContext());
        // Registering starts the network updates. The state is restored only after the player
        // exists, because restorePlayingState hands the saved song and position to it. The session
        // token is published last, once the session is configured.
        registerReceiver(connectivityReceiver, ConnectivityFilters.connectivityFilter);
        restorePlayingState();
        setSessionToken(mediaSession.getSessionToken());
        registerCarReceiver();
        if (Logger2.enabled) Logger2.end("Create music service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any start request marks the service as running again, even one that follows a close.
        serviceStopped = false;
        if (intent != null) {
            try {
                final String action = intent.getAction();
                final String command = intent.getStringExtra(EXTRA_COMMAND_NAME);
                if (Logger2.enabled) {
                    Logger2.log("Music Service intent: command [" + command + "] action [" + action + "]");
                }
                // Only intents with the service's command action are handled. widget_update
                // carries widget ids, and every other command string goes to handleCommand.
                if (ACTION_CMD.equals(action)) {
                    if ("widget_update".equals(command)) {
                        final int[] appWidgetIds = intent.getIntArrayExtra("widget_ids");
                        handleWidgetUpdate(appWidgetIds);
                    } else {
                        if (Logger2.enabled) {
                            Logger2.log("Music Service command received: " + command);
                        }
                        handleCommand(command);
                    }
                }
            } catch (Throwable error) {
                Logger2.logError(error);
            }
        } else {
            // A null intent arrives when the system restarts this sticky service. Without active
            // playback, the foreground state and its notification are dropped.
            if (!PlaybackState.isActive(getState())) {
                stopForeground(true);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent must be handled above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away leaves active playback in the foreground but drops the notification
        // otherwise.
        if (!PlaybackState.isActive(getState())) {
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // Marking the service stopped first makes player or loader callbacks that arrive during
        // teardown skip their notification updates.
        serviceStopped = true;
        cachedArtwork = null;
        // Unregisters the car status receiver and stops any running ArtworkServer.
        releaseCarConnection();
        handler.removeCallbacksAndMessages(null);
        // Interrupts a running ArtworkUpdateTask and discards pending ones. The tick and
        // sleep-timer posts were already removed with the Handler callbacks.
        scheduledExecutor.shutdownNow();
        progressTimerRunning = false;

        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }

        if (BaseApplication.getInstance() != null) {
            BaseApplication.getInstance().setMusicService(null);
        }

        // Runs while player is still set, so the saved position comes from the live player before
        // it is dropped below.
        savePlayingState();

        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        }

        try {
            if (mediaSession != null) mediaSession.release();
        } catch (SecurityException error) {
            Logger2.logError(error);
        }

        if (player != null) {
            // Called with false on the player being discarded, the same way switchPlayer treats an
            // outgoing player.
            player.setShuffle(false);
            player = null;
        }

        try {
            // Wrapped in a try because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(connectivityReceiver);
        } catch (Throwable error) {
            Logger2.logError(error);
        }

        super.onDestroy();
        // Runs after super.onDestroy, once every release above has happened.
        AppUtils.reportDebugError(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        // The saved "language" preference is applied to the base context before
        // super.attachBaseContext, so every resource the service loads uses it. An empty or
        // missing value keeps the system locale.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(base);
        final String currentLanguage = prefs.getString("language", null);
        if (!TextUtils.isEmpty(currentLanguage)) {
            base = LocaleUtil.applyLanguage(base, currentLanguage);
            if (Logger2.enabled) {
                Logger2.log("Locale change in MusicService attachBaseContext(): " + currentLanguage);
            }
        }
        super.attachBaseContext(base);
    }

    // ==================== Binder / MediaBrowser ====================
    @Override
    public IBinder onBind(Intent intent) {
        // A bind counts as activity, like a start command.
        serviceStopped = false;
        // Media browser clients get the browser binder; everyone else gets the local
        // MusicBinder.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return super.onBind(intent);
        }
        // Local clients get the MusicBinder after it is attached to this instance, and use it to
        // reach the service directly.
        binder.attach(this);
        return binder;
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The browse tree is built on the first request and then reused for later onLoadChildren
        // and onPlayFromMediaId calls.
        if (mediaBrowserTree == null) {
            mediaBrowserTree = new MusicBrowserTree(this);
        }
        return mediaBrowserTree.onGetRoot(clientPackageName, clientUid);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (mediaBrowserTree == null) {
            mediaBrowserTree = new MusicBrowserTree(this);
        }
        mediaBrowserTree.onLoadChildren(parentId, result);
    }

    /**
     * Turns session transport controls into the same command strings used by intents and widgets,
     * so every control path shares handleCommand's rules (autoplay suppression, the close handling
     * and the rest).
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (mediaBrowserTree == null) {
                return;
            }
            if (TextUtils.isEmpty(mediaId)) {
                return;
            }
            mediaBrowserTree.onPlayFromMediaId(mediaId);
        }

        @Override
        public void onPlay() {
            MusicService.this.handleCommand("play");
        }

        @Override
        public void onPause() {
            MusicService.this.handleCommand("pause");
        }

        @Override
        public void onSkipToNext() {
            MusicService.this.handleCommand("next");
        }

        @Override
        public void onSkipToPrevious() {
            MusicService.this.handleCommand("back");
        }

        @Override
        public void onSeekTo(long position) {
            // The session passes a long position in milliseconds. It is narrowed to int because
            // seekTo takes int.
            MusicService.this.seekTo((int) position);
        }

        @Override
        public void onStop() {
            MusicService.this.handleCommand("close");
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Goes to the service's own onCustomAction, which runs SearchPlayer.playFromSearch,
            // and not to the callback's onCustomAction below.
            MusicService.this.onCustomAction(query, extras);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // These action names match the custom actions that updatePlaybackState adds to the
            // session state.
            if ("action_shuffle".equals(action)) {
                MusicService.this.handleCommand("widget_shuffle");
            } else if ("action_repeat".equals(action)) {
                MusicService.this.handleCommand("widget_repeat");
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mediaButtonEvent == null) {
                return false;
            }
            if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                return false;
            }
            if (mediaButtonEvent.getExtras() == null) {
                return false;
            }
            boolean result = false;
            KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only key-down events (action 0) are handled, so each physical press counts once and
            // its key-up is ignored.
            if (keyEvent != null && keyEvent.getAction() == 0) {
                String command = null;
                int keyCode = keyEvent.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        command = "next";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        command = "pause";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        command = "play";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        command = "back";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        command = "close";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // 连按：一次播放/暂停，两次下一首，三次上一首
                        mediaButtonPressCount++;
                        if (mediaButtonPressCount == 1) {
                            // Posted on a new Handler bound to the calling thread. Only the first
                            // press of a burst posts, and later presses just raise the count.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String command = null;
                                    if (mediaButtonPressCount == 1) {
                                        command = "play_pause";
                                    } else if (mediaButtonPressCount == 2) {
                                        command = "next";
                                    } else if (mediaButtonPressCount == 3) {
                                        command = "back";
                                    }
                                    mediaButtonPressCount = 0;
                                    handleCommand(command);
                                }
                            }, 600);
                        }
                        // Up to three presses, each event is consumed here. The command is sent by
                        // the delayed runnable, not by the code below.
                        if (mediaButtonPressCount <= 3) {
                            return true;
                        }
                        break;
                }

                // Single-key commands run at once. Unknown keys return false, so the session can
                // handle them itself.
                if (command != null) {
                    handleCommand(command);
                    return true;
                }
            }
            return result;
        }
    }

    /**
     * With a current song, it refreshes every widget. When artwork is on, it also starts an
     * artwork load whose callback refreshes the widgets again with the bitmap. With an empty queue
     * or no current song, it refreshes all widgets when no ids are given, and otherwise only the
     * listed ones.
     */
    public void handleWidgetUpdate(int[] widgetIds) {
        if (getQueue().size() != 0 && queueIndex >= 0) {
            boolean showArtwork = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArtwork", true);
            if (widget.hasWidgets(this)) {
                widget.refresh(this, !showArtwork, null);
            }
            if (showArtwork) {
                // The bounds are checked again because queueIndex can be larger than the queue
                // even when it is non-negative.
                if (queueIndex >= 0 && queueIndex < getQueue().size()) {
                    Song song = getQueue().get(queueIndex);
                    artworkLoader.displaySongWithDrawable(song, null, new ArtworkLoadCallback(song.id), null, null, false);
                }
            }
        } else if (widgetIds == null) {
            widget.refresh(this, true, null);
        } else {
            widget.refreshWidgets(this, widgetIds, true, null);
        }
    }

    private class ServiceConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity broadcast re-reads the Wi-Fi state. The broadcast's own extras are
            // not used.
            MusicService.this.updateNetworkState();
        }
    }

    private class CastSessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session switches players only if casting is not already active, which
            // avoids building a second CastMediaPlayer.
            if (session != null && !(player instanceof CastMediaPlayer)) {
                onSessionStarted(session, session.getSessionId());
            }
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // The session manager and router must both exist. Without them the listener leaves the
            // local player in place.
            if (sessionManager == null) return;
            if (mRouter == null) return;

            // The cast device name is published in the session extras for clients to show.
            // onSessionEnded removes it again.
            sessionExtras.putString("dall.Dall.Player.CAST_NAME", session.getCastDevice().getFriendlyName());
            mediaSession.setExtras(sessionExtras);

            CastMediaPlayer castPlayer = new CastMediaPlayer(MusicService.this);
            // The router is tied to the media session before the switch, so volume and route
            // control follow the cast player.
            mRouter.setMediaSessionCompat(mediaSession);

            switchPlayer(castPlayer, true);
            Analytics.logEvent("network", "cast connect", session.getCastDevice().getFriendlyName());
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            sessionExtras.remove("dall.Dall.Player.CAST_NAME");
            mediaSession.setExtras(sessionExtras);

            // The new local player gets the album-gain choice for the current queue, and becomes
            // the replay gain listener, before it replaces the cast player.
            GaplessMediaPlayer localPlayer = new GaplessMediaPlayer(MusicService.this);
            if (replayGainEnabled) {
                localPlayer.setPreferAlbumGain(areAllSongsSameAlbum());
            }
            replayGainManager.setListener(localPlayer);

            if (mRouter != null) {
                // The router is detached from the session before the local switch, reversing
                // onSessionStarted.
                mRouter.setMediaSessionCompat(null);
            }

            switchPlayer(localPlayer, false);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            // The cast player is released as the session ends. onSessionEnded then swaps in a new
            // local player.
            if (player instanceof CastMediaPlayer) {
                ((CastMediaPlayer) player).release();
            }
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            // Only failures to start are reported. The other lifecycle steps need no action here.
            Analytics.logEvent("network", "cast failed", "Error Code " + error);
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int suspendReason) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int resumeReason) {
        }
    }

    // ==================== 播放状态 ====================
    @Override
    public void onStateChanged(PlaybackState state) {
        // playing is the player's active state. Buffering callbacks skip the notification, widget
        // and session refresh, but still manage the tick, reset the failure count and fall through
        // to the checks below.
        final boolean playing = PlaybackState.isActive(state);
        boolean playStateChange = state != PlaybackState.STATE_BUFFERING;
        if (playStateChange) {
            // A notification is only posted while the service runs, a builder exists and
            // appVisible is true.
            if (!serviceStopped && notificationBuilder != null && appVisible) {
                final Notification noti = notificationBuilder.updateNotification(MusicService.this, playing);
                showNotification(noti, playing);
            }
            if (widget.hasWidgets(this)) {
                widget.refresh(this, false, null);
            }
            notifyPlaybackState();
            updatePlaybackState();
        }
        // The tick restarts from zero on each active state when listeners exist. The earlier post
        // is removed first, so two loops never run at once.
        if (playing && !callbacks.isEmpty()) {
            handler.removeCallbacks(mTickRunnable);
            handler.post(mTickRunnable);
            progressTimerRunning = true;
        } else {
            handler.removeCallbacks(mTickRunnable);
            progressTimerRunning = false;
        }
        // On pause, the queue is saved and the current song's position is stored per song, so the
        // song can resume from that position later.
        if (state == PlaybackState.STATE_PAUSED) {
            savePlayingState();
            if (player != null && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                final int position = player.getPosition();
                final Song song = getQueue().get(getQueueIndex());
                PlaybackPositionUtils.savePosition(this, song, position);
            }
        }
        // Reaching PLAYING or BUFFERING proves the current song loads, so onTitleChanged counts
        // failures from zero again.
        if (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING) {
            failureCount = 0;
        }
        if (state != PlaybackState.STATE_BUFFERING) {
            // Each non-buffering state is logged for the current song with an event chosen by
            // PlaybackLogger and the player's position, or 0 without a player.
            if (playbackLogger != null && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                final Song song = getQueue().get(getQueueIndex());
                final PlaybackLogger.Event event = playbackLogger.eventFor(song, state);
                playbackLogger.logEvent(this, song, event, player == null ? 0 : player.getPosition());
            }
        }
    }

    @Override
    public void onShuffleChanged(boolean randomSwitch) {
        if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
            Song playedSong = getQueue().get(getQueueIndex());
            if (playedSong.isInLibrary()) {
                SmartPlaylistDao.incrementPlayCount(getDatabaseHelper(), playedSong);
            }
            if (playbackLogger != null) {
                playbackLogger.logEvent(this, playedSong, PlaybackLogger.Event.COMPLETE, playedSong.duration);
            }
            savePlayingState();
            PlaybackPositionUtils.clearSavedPosition(this, playedSong);
        }
        // A remaining time of 0 means the timer expired. In after-last-song mode the timer's
        // runnable does nothing, so the stop happens here, once the song reaches this callback.
        if (sleepTimer != null && sleepAfterLastSong && sleepTimer.getRemainingMillis() == 0) {
            if (Logger2.enabled) {
                Logger2.log("Sleep after last song complete.");
            }
            stopPlaybackAndService();
            return;
        }
        int nextIndex = getNextIndex();
        if (Logger2.enabled) {
            Logger2.log("Goto next song index " + nextIndex + " in total " + getQueue().size() + " with auto play " + randomSwitch);
        }
        // Example: 3 songs at index 2 with REPEAT_NONE makes getNextIndex return -1. The index
        // goes back to 0 and its metadata is shown, while the player gets setShuffle(true) and
        // setRepeatMode(0) instead of a new song.
        if (nextIndex == -1) {
            queueIndex = 0;
            reloadAlbumMetadata();
            if (player != null) {
                player.setShuffle(true);
                player.setRepeatMode(0);
            }
        } else if (player != null && randomSwitch) {
            queueIndex = nextIndex;
            reloadAlbumMetadata();
            updatePlaybackState();
            if (playbackLogger != null && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                final Song song = getQueue().get(getQueueIndex());
                playbackLogger.logEvent(this, song, playbackLogger.eventFor(song, player.getState()), 0);
            }
            prepareNext();
        } else if (player != null) {
            player.setRepeatMode(0);
            queueIndex = nextIndex;
            playCurrent();
        }
    }

    @Override
    public void onTitleChanged(String error) {
        if (!TextUtils.isEmpty(error)) {
            Logger2.warn(error);
        }
        failureCount++;
        // Example: with a 5-song queue, the sixth consecutive failure exceeds the queue size and
        // ends retrying with a toast. With a larger queue, the limit is 21 failures.
        if (failureCount > 20 || getQueue().size() < failureCount) {
            if (player != null) {
                player.setRepeatMode(0);
                player.setShuffle(true);
            }
            Toast.makeText(this, getString(StringRes.operation_failed) + "\n\njava.lang.IllegalStateException: songs cannot play, the media format may not be supported.", Toast.LENGTH_LONG).show();
            return;
        }
        switch (repeatMode) {
            case REPEAT_ALL:
                // REPEAT_ALL skips to the next song only when another song exists. A single
                // failing song would otherwise be retried forever.
                if (getQueue().size() > 1) {
                    next();
                    break;
                }
                if (player != null) {
                    player.setRepeatMode(0);
                    player.setShuffle(true);
                }
                break;
            case REPEAT_ONE:
                if (player != null) {
                    player.setRepeatMode(0);
                    player.setShuffle(true);
                }
                break;
            case REPEAT_NONE:
                // REPEAT_NONE skips forward until the last song. A failure on the last song
                // rewinds the index to 0 and halts there.
                if (getQueueIndex() < getQueue().size() - 1) {
                    next();
                    break;
                }
                queueIndex = 0;
                reloadAlbumMetadata();
                if (player != null) {
                    player.setRepeatMode(0);
                    player.setShuffle(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the current state and position to every playback listener, only when a player exists,
     * player.isRepeating() is true and someone listens. The position is sent as -1 while
     * buffering.
     */
    private void notifyPlaybackState() {
        if (player == null || !player.isRepeating() || callbacks.isEmpty()) {
            return;
        }
        long position = player.getState() == PlaybackState.STATE_BUFFERING ? -1 : player.getPosition();
        playbackState.state = player.getState();
        playbackState.position = position;
        for (MediaListener listener : callbacks) {
            listener.onItemAdded(playbackState);
        }
    }

    /**
     * Rebuilds the session's PlaybackStateCompat from the player. States without a mapping here
     * are reported as STATE_NONE.
     */
    private void updatePlaybackState() {
        if (mediaSession == null || player == null) {
            return;
        }
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        int stateCompat = PlaybackStateCompat.STATE_NONE;

        PlaybackState state = player.getState();

        if (state == PlaybackState.STATE_PLAYING) {
            stateCompat = PlaybackStateCompat.STATE_PLAYING;
        } else if (state == PlaybackState.STATE_BUFFERING) {
            stateCompat = PlaybackStateCompat.STATE_BUFFERING;
        } else if (state == PlaybackState.STATE_PAUSED) {
            stateCompat = PlaybackStateCompat.STATE_PAUSED;
        } else if (state == PlaybackState.STATE_STOPPED) {
            stateCompat = PlaybackStateCompat.STATE_STOPPED;
        }

        // The position is the player's current one, and the speed is 1.
        stateBuilder.setState(stateCompat, player.getPosition(), 1);

        stateBuilder.setActions(3895L);

        // Shuffle and repeat custom actions are added only when DeviceConfig allows it. Their
        // names are the ones MediaSessionCallback.onCustomAction listens for.
        if (DeviceConfig.supportsCustomActions(this)) {
            final boolean shuffleEnabled = isShuffleEnabled();
            int shuffleIcon = shuffleEnabled ? DrawableRes.ve_shuffle_auto : DrawableRes.ve_shuffle_auto_off;
            int shuffleText = shuffleEnabled ? StringRes.shuffle_on : StringRes.shuffle_off;
            PlaybackStateCompat.CustomAction shuffleAction = new PlaybackStateCompat.CustomAction.Builder(
                    "action_shuffle", getString(shuffleText), shuffleIcon).build();
            stateBuilder.addCustomAction(shuffleAction);
            // The icon and text variables are reused for the repeat action. The off values stay
            // unless the mode is REPEAT_ALL or REPEAT_ONE.
            shuffleIcon = DrawableRes.ve_loop_auto_off;
            shuffleText = StringRes.repeat_off;
            switch (getRepeatMode()) {
                case REPEAT_ALL:
                    shuffleIcon = DrawableRes.ve_loop_auto;
                    shuffleText = StringRes.repeat_all;
                    break;
                case REPEAT_ONE:
                    shuffleIcon = DrawableRes.ve_loop_auto_one;
                    shuffleText = StringRes.repeat_one;
                    break;
                default:
                    break;
            }
            PlaybackStateCompat.CustomAction repeatAction = new PlaybackStateCompat.CustomAction.Builder(
                    "action_repeat", getString(shuffleText), shuffleIcon).build();
            stateBuilder.addCustomAction(repeatAction);
        }

        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * The exact negation of isPlaying: true when there is no player or the player reports it is
     * not prepared.
     */
    public boolean isPlayerPaused() {
        return player == null || !player.isPrepared();
    }

    @Override
    public PlaybackState getState() {
        return player != null ? player.getState() : null;
    }

    public boolean isPlaying() {
        return player != null && player.isPrepared();
    }

    @Override
    public int getQueueIndex() {
        return queueIndex;
    }

    // ==================== 通知 ====================
    private void updateNotification(boolean showArtwork, Album album, Song song) {
        if (serviceStopped) {
            return;
        }
        if (song == null) {
            return;
        }
        if (notificationBuilder == null) {
            return;
        }
        try {
            final boolean playing = PlaybackState.isActive(getState());
            final Notification noti = notificationBuilder.createNotification(this,
                    mediaSession == null ? null : mediaSession.getSessionToken(), showArtwork, album, song, playing);
            if (Logger2.enabled) Logger2.log("update notification: " + song.title);
            showNotification(noti, playing);
        } catch (Throwable error) {
            Logger2.logError(error);
        }
    }

    /**
     * Clears the builder's state, removes the foreground notification and cancels the posted one
     * with the same id, so neither path leaves it behind.
     */
    public void stopForegroundAndNotification() {
        if (notificationBuilder != null) {
            notificationBuilder.clearNotification();
        }
        stopForeground(true);
        notificationHelper.cancel(NOTIFICATION_ID);
        foregroundStarted = false;
    }

    /**
     * Only on O and later, and only while the app is in the background and a song is selected. A non-playing
     * session enters the foreground and leaves it again at once, keeping the notification.
     */
    public void startForegroundSafely() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (BaseApplication.getInstance() != null) {
                // The visibility flag is refreshed first, because the check below depends on it.
                appVisible = BaseApplication.getInstance().isInBackground();
            }
            if (appVisible && notificationBuilder != null && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                final Song song = getQueue().get(getQueueIndex());
                final boolean shouldPlay = PlaybackState.isActive(getState());
                // On O and later, startForegroundService must come before startForeground, and a
                // notification must then be supplied promptly.
                ContextCompat.startForegroundService(this, new Intent(this, MusicService.class));
                final Notification noti = notificationBuilder.createNotification(this,
                        mediaSession == null ? null : mediaSession.getSessionToken(), true, null, song, shouldPlay);
                startForeground(NOTIFICATION_ID, noti);
                foregroundStarted = true;
                // Not playing: after the foreground start satisfies the platform requirement, the
                // service leaves the foreground and passing false keeps the notification shown.
                if (!shouldPlay) {
                    stopForeground(false);
                }
            }
        }
    }

    /**
     * A playing state moves the service into the foreground with this notification. A paused state
     * leaves the foreground but keeps the notification by posting it through notificationHelper. A
     * null notification is ignored.
     */
    private void showNotification(Notification noti, boolean playing) {
        if (noti == null) {
            return;
        }
        try {
            if (playing) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, new Intent(this, MusicService.class));
                }
                startForeground(NOTIFICATION_ID, noti);
            } else {
                stopForeground(false);
                notificationHelper.notify(NOTIFICATION_ID, noti);
            }
            foregroundStarted = true;
        } catch (Throwable error) {
            Logger2.logError(error);
        }
    }

    public boolean isNotificationActive() {
        // On M and later it looks for this service's id among the active notifications. When that
        // finds nothing, or on older versions, it falls back to appVisible together with
        // foregroundStarted.
        boolean active = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    StatusBarNotification[] notis = manager.getActiveNotifications();
                    if (notis != null) {
                        for (StatusBarNotification noti : notis) {
                            if (noti.getId() == NOTIFICATION_ID) {
                                active = true;
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                Logger2.logError(error);
            }
        }
        if (!active) {
            active = appVisible && foregroundStarted;
        }
        return active;
    }

    /**
     * Rebuilds the full notification for the current song. A cached album with the same id is used
     * at once. Otherwise the album is fetched and only applied if the same song is still current.
     */
    public void showPlaybackNotification() {
        if (player != null && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
            final Song song = getQueue().get(getQueueIndex());
            // A lookup from an earlier call that is still running is cancelled, so it cannot post
            // an older song's notification.
            if (pendingAlbumTask != null && pendingAlbumTask.getStatus() != AsyncTask.Status.FINISHED) {
                pendingAlbumTask.cancel(true);
            }
            if (currentAlbum != null && currentAlbum.id == song.albumId) {
                updateNotification(true, currentAlbum, song);
            } else {
                AlbumCallback listener = new AlbumCallback() {
                    @Override
                    public void onAlbumLoaded(Album album, Song loadedSong) {
                        // Stale result check: when the index now points to a different song id,
                        // the loaded album is dropped.
                        if (loadedSong != null && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                            Song queuedSong = getQueue().get(getQueueIndex());
                            if (queuedSong == null || loadedSong.id != queuedSong.id) {
                                return;
                            }
                        }
                        currentAlbum = album;
                        updateNotification(true, album, loadedSong);
                    }
                };
                pendingAlbumTask = new AlbumFetchTask(this, song, listener, 9);
                pendingAlbumTask.executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Cancels the previous toast first, so quick repeated toggles replace the message instead of
     * queueing several.
     */
    private void showToast(int resId) {
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    // ==================== 播放控制 ====================
    @Override
    public void handleCommand(String command) {
        // Every command marks the service as running and refreshes appVisible before it is
        // dispatched.
        serviceStopped = false;
        if (BaseApplication.getInstance() != null) {
            appVisible = BaseApplication.getInstance().isInBackground();
        }
        if ("play_pause".equals(command)) {
            // The toggle pauses when the player state is active and otherwise starts the song at
            // queueIndex.
            if (PlaybackState.isActive(getState())) {
                pausePlayback();
            } else {
                playCurrent();
            }
        } else if ("pause".equals(command)) {
            pausePlayback();
        } else if ("play".equals(command)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean autoplay = prefs.getBoolean("autoplay", false);
            boolean disableAutoplay = prefs.getBoolean("disableAutoplay", false);
            // A play request is ignored when the "autoplay" preference is off, "disableAutoplay"
            // is on and BaseApplication reports a car connection.
            if (!autoplay && disableAutoplay && BaseApplication.getInstance() != null
                    && BaseApplication.getInstance().checkCarConnection()) {
                if (Logger2.enabled) {
                    Logger2.log("Bluetooth just connected, ignore play command.");
                }
                return;
            }
            try {
                playCurrent();
            } catch (Throwable error) {
                AppUtils.showErrorRes(this, StringRes.operation_failed, error, true);
            }
        } else if ("next".equals(command)) {
            next();
        } else if ("back".equals(command)) {
            previous();
        } else if ("close".equals(command)) {
            // Close marks the service stopped so later callbacks post no notification, removes the
            // notification, calls player.setShuffle(true) and ends the service.
            serviceStopped = true;
            stopForegroundAndNotification();
            if (player != null) {
                player.setShuffle(true);
            }
            stopSelf();
        } else if ("widget_play".equals(command)) {
            // A widget play with no current song starts from the first song in the queue. An empty
            // queue leaves the index at -1, and playCurrent then returns.
            if (queueIndex < 0 && getQueue().size() > 0) {
                queueIndex = 0;
            }
            try {
                playCurrent();
            } catch (Throwable error) {
                AppUtils.showErrorRes(this, StringRes.operation_failed, error, true);
            }
        } else if ("widget_repeat".equals(command)) {
            // Cycles to the next repeat mode, refreshes widgets and shows a toast. On N and later
            // it also refreshes a notification that is already showing.
            RepeatMode mode = getRepeatMode().next();
            setRepeatMode(mode);
            if (widget.hasWidgets(this)) {
                widget.refresh(this, false, null);
            }
            showToast(mode.getLabelRes());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationBuilder != null && isNotificationActive()) {
                final Notification noti = notificationBuilder.updateNotification(this, PlaybackState.isActive(getState()));
                if (noti != null) {
                    notificationHelper.notify(NOTIFICATION_ID, noti);
                }
            }
        } else if ("widget_shuffle".equals(command)) {
            final boolean shuffled = isShuffleEnabled();
            List<Song> songs = new ArrayList<>(getQueue());
            int index = getQueueIndex();
            Song song;
            if (index >= 0 && index < songs.size()) {
                song = songs.get(index);
            } else {
                song = null;
            }
            // Turning shuffle off restores the pre-shuffle order from the saved ids. If that
            // fails, it sorts by title, and the current song keeps its place by indexOf (-1 if
            // there was none).
            if (shuffled) {
                List<Song> restored = PlaybackQueueHelper.reorderByIds(songs, getSequence());
                if (restored != null) {
                    playQueue(restored, restored.indexOf(song), false);
                } else {
                    AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
                    playQueue(songs, songs.indexOf(song), false);
                }
            } else {
                // Turning shuffle on saves the current order's ids, shuffles the rest and puts the
                // current song first. Example: [A,B,C,D] with C current saves A B C D and gives
                // something like [C,D,A,B] at index 0.
                setSequence(PlaybackQueueHelper.toIds(songs));
                if (song != null) {
                    songs.remove(song);
                }
                Collections.shuffle(songs, new Random());
                if (song != null) {
                    songs.add(0, song);
                }
                playQueue(songs, 0, true);
            }
            if (widget.hasWidgets(this)) {
                widget.refresh(this, false, null);
            }
            showToast(shuffled ? StringRes.shuffle_off : StringRes.shuffle_on);
        }
    }

    @Override
    public void applyEffects() {
        if (player != null) {
            player.applyEffects();
        }
    }

    @Override
    public void pausePlayback() {
        if (player != null) {
            player.pause();
            if (mediaSession != null && !mediaSession.isActive()) {
                mediaSession.setActive(true);
            }
        }
    }

    @Override
    public void next() {
        if (getQueue().isEmpty()) {
            return;
        }
        queueIndex++;
        if (queueIndex >= getQueue().size()) {
            queueIndex = 0;
        }
        if (player != null) {
            player.setRepeatMode(0);
        }
        if (PlaybackState.isActive(getState())) {
            playCurrent();
        } else {
            reloadAlbumMetadata();
            notifyPlaybackState();
        }
    }

    @Override
    public void previous() {
        if (player == null) {
            return;
        }
        // More than 5000 ms into a song, back restarts it instead of moving. An active player gets
        // setRepeatMode(0) and is then restarted at the same index by playCurrent below. A paused
        // one seeks to 0.
        if (player.getPosition() > 5000L) {
            if (player != null) {
                if (PlaybackState.isActive(getState())) {
                    player.setRepeatMode(0);
                } else {
                    player.seekTo(0);
                }
            }
        } else if (getQueueIndex() > 0) {
            queueIndex--;
            if (player != null) {
                player.setRepeatMode(0);
            }
        } else {
            // From the first song, back wraps to the last. Example: 4 songs at index 0 and 2 s in
            // gives index 3. An empty queue gives -1.
            queueIndex = getQueue().size() - 1;
            if (player != null) {
                player.setRepeatMode(0);
            }
        }
        if (PlaybackState.isActive(getState())) {
            playCurrent();
        } else {
            reloadAlbumMetadata();
            notifyPlaybackState();
        }
    }

    @Override
    public void playCurrent() {
        if (player == null) {
            return;
        }
        if (queueIndex < 0 || queueIndex >= getQueue().size()) {
            return;
        }
        if (Logger2.enabled) Logger2.start();
        if (mediaSession != null && !mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
        final Song song = getQueue().get(queueIndex);
        player.enqueue(song);
        if (Logger2.enabled) Logger2.end("Start playing song");
        reloadAlbumMetadata();
        prepareNext();
    }

    @Override
    public void prepareNext() {
        if (player == null) {
            return;
        }
        if (!player.isShuffling()) {
            player.play(null);
            return;
        }
        int nextIndex = getNextIndex();
        if (nextIndex >= 0 && nextIndex < getQueue().size()) {
            Song nextSong = getQueue().get(nextIndex);
            boolean skipPlay = false;
            // Sleep after last song: if less time remains than the current song's duration, no
            // next song is handed over. Example: 180000 ms left and a 240000 ms song gives
            // play(null).
            if (sleepTimer != null && sleepAfterLastSong && queueIndex >= 0 && queueIndex < getQueue().size()) {
                Song song = getQueue().get(queueIndex);
                if (sleepTimer.getRemainingMillis() < song.duration) {
                    player.play(null);
                    skipPlay = true;
                }
            }
            if (!skipPlay) {
                player.play(nextSong);
            }
        } else {
            player.play(null);
        }
    }

    public long getPlayerPosition() {
        if (player == null) {
            return 0;
        }
        return player.getPosition();
    }

    @Override
    public long getSleepRemainingMillis() {
        // Returns -1 without a timer and 0 once the timer has expired, because getRemainingMillis
        // never goes below 0.
        return sleepTimer == null ? -1 : sleepTimer.getRemainingMillis();
    }

    // ==================== 公共 API（MusicController） ====================
    @Override
    public void refreshSongs() {
        // Starts a background re-read of the queue's songs from the media store. See
        // SongRefreshTask.
        new SongRefreshTask(this).executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
    }

    @Override
    public void seekTo(int position) {
        if (player != null) {
            if (!PlaybackState.isActive(getState()) && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                Song song = getQueue().get(getQueueIndex());
                if (song != null && !Long.toString(song.id).equals(player.getCurrentTitle())) {
                    player.setRepeatMode(position);
                    return;
                }
            }
            player.seekTo(position);
        }
    }

    @Override
    public boolean isGaplessPlayer() {
        return player instanceof GaplessMediaPlayer;
    }

    @Override
    public void restartPlayback() {
        if (player instanceof GaplessMediaPlayer) {
            ((GaplessMediaPlayer) player).restartPlayback();
        }
    }

    @Override
    public void reloadReplayGain() {
        // Only a change in the preference starts preloading for the queue or cancels it. Both the
        // gain flag and the album-gain choice are reapplied to a local player every time.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("replayGain", false);
        if (enabled != replayGainEnabled) {
            replayGainEnabled = enabled;
            if (enabled) {
                replayGainManager.preload(mNowPlaying);
            } else {
                replayGainManager.cancelLoading();
            }
        }
        if (player instanceof GaplessMediaPlayer) {
            ((GaplessMediaPlayer) player).setReplayGainEnabled(replayGainEnabled);
            if (replayGainEnabled) {
                ((GaplessMediaPlayer) player).setPreferAlbumGain(areAllSongsSameAlbum());
            }
        }
    }

    @Override
    public void reloadBalance() {
        if (player instanceof GaplessMediaPlayer) {
            ((GaplessMediaPlayer) player).reloadBalance();
        }
    }

    @Override
    public int getAudioSessionId() {
        if (player instanceof GaplessMediaPlayer) {
            // A cast player has no local audio session, so 0 is returned for it.
            return ((GaplessMediaPlayer) player).getAudioSessionId2();
        }
        return 0;
    }

    /**
     * Treats id as a numeric song id, returning null if it is not a number. A copy of the queue is
     * searched first, and the media store is the fallback.
     */
    public Song findSongById(String id) {
        long songId;
        try {
            songId = Long.parseLong(id);
        } catch (NumberFormatException error) {
            return null;
        }
        List<Song> songs = new ArrayList<>(mNowPlaying);
        for (int i = 0; i < songs.size(); i++) {
            Song song = songs.get(i);
            if (song != null && song.id == songId) {
                return song;
            }
        }
        return MediaStoreQueries.getSongById(getContentResolver(), songId);
    }

    public PendingIntent getCommandIntent(int requestCode, String command) {
        return createCommandIntent(this, requestCode, command);
    }

    // ==================== 播放队列 ====================
    @Override
    public void enqueue(List<Song> songs) {
        // A null list adds nothing but still sets the index and prepares the next song. Songs
        // already in the queue are added as copies.
        if (songs != null) {
            for (Song song : songs) {
                if (mNowPlaying.contains(song)) {
                    song = song.copy();
                }
                mNowPlaying.add(song);
            }
        }
        // The first songs added to an empty queue become current at index 0. The player only gets
        // the next-song hand-off from prepareNext here, not a start.
        if (queueIndex == -1 && getQueue().size() > 0) {
            queueIndex = 0;
        }
        reloadAlbumMetadata();
        prepareNext();
    }

    /**
     * True only when every song shares the first song's albumId. Example: album ids 5,5,5 give
     * true, 5,7 give false, and an empty queue gives false.
     */
    private boolean areAllSongsSameAlbum() {
        if (!getQueue().isEmpty()) {
            long albumId = -1;
            for (Song song : getQueue()) {
                if (albumId == -1) {
                    albumId = song.albumId;
                } else if (albumId != song.albumId) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void playQueue(List<Song> list, int position, boolean shuffled) {
        boolean changed = shuffleEnabled != shuffled;
        shuffleEnabled = shuffled;
        if (!shuffled) {
            shuffleOrder = null;
        }
        // The list can be the queue itself, for example from getQueue. Clearing it in that case
        // would empty both, so the contents are copied only for a different list.
        if (mNowPlaying != list) {
            mNowPlaying.clear();
            mNowPlaying.addAll(list);
        }
        queueIndex = position;
        reloadAlbumMetadata();
        prepareNext();
        if (changed) {
            refreshPlaybackUi();
        }
    }

    /**
     * Pushes state to listeners, widgets, a notification that is already showing and the session,
     * after a shuffle or repeat change.
     */
    private void refreshPlaybackUi() {
        notifyPlaybackState();
        if (widget.hasWidgets(this)) {
            widget.refresh(this, false, null);
        }
        if (isNotificationActive()) {
            boolean playing = PlaybackState.isActive(getState());
            Notification noti = notificationBuilder.updateNotification(this, playing);
            showNotification(noti, playing);
        }
        updatePlaybackState();
    }

    @Override
    public void setSleepTimer(int minutes, boolean afterLastSong) {
        sleepAfterLastSong = afterLastSong;
        if (sleepTimer != null) {
            sleepTimer.cancelTimer();
        }
        if (minutes == -1) {
            sleepTimer = null;
        } else {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // In after-last-song mode the timer fires without stopping. onShuffleChanged
                    // stops once it finds 0 ms remaining, and prepareNext stops handing over songs
                    // before that.
                    if (!sleepAfterLastSong) {
                        stopPlaybackAndService();
                    }
                }
            };
            sleepTimer = new SleepTimer(minutes, r);
        }
        // Re-prepares the next song so the new timer's limit applies to the song already lined up.
        prepareNext();
    }

    @Override
    public List<Song> getQueue() {
        return mNowPlaying;
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        try {
            SearchPlayer.playFromSearch(this, action, extras);
        } catch (Throwable error) {
            AppUtils.showErrorRes(this, StringRes.operation_failed, error, true);
        }
    }

    @Override
    public void clearQueue() {
        // Empties the queue in place, resets the index and calls player.setShuffle(true), then
        // refreshes widgets.
        getQueue().clear();
        queueIndex = -1;
        if (player != null) {
            player.setShuffle(true);
        }
        if (widget.hasWidgets(this)) {
            widget.refresh(this, false, null);
        }
    }

    @Override
    public void removeSongs(List<Song> songs) {
        IdCodec idCodec = new IdCodec();
        for (Song deleteSong : songs) {
            idCodec.add(deleteSong.id);
        }
        List<Song> deleteItems = new ArrayList<>();
        int queueSize = getQueue().size();
        int currentPos = 0;
        for (int i = 0; i < queueSize; i++) {
            Song song = getQueue().get(i);
            if (idCodec.contains(song.id)) {
                deleteItems.add(song);
                if (i < queueIndex) {
                    currentPos++;
                } else if (queueIndex == i) {
                    queueIndex = -1;
                    if (player != null) {
                        player.setShuffle(true);
                    }
                }
            }
        }
        if (queueIndex != -1) {
            queueIndex -= currentPos;
        }
        getQueue().removeAll(deleteItems);
        // A following song is only prepared again when a current song remains and the player is
        // not stopped.
        if (player != null && player.getState() != PlaybackState.STATE_STOPPED && queueIndex >= 0) {
            prepareNext();
        }
        if (deleteItems.size() > 0) {
            reloadAlbumMetadata();
        }
        if (getQueue().isEmpty() && widget.hasWidgets(this)) {
            widget.refresh(this, false, null);
        }
    }

    @Override
    public void setQueue(List<Song> queue, int position, boolean shuffled) {
        boolean modified = shuffleEnabled != shuffled;
        shuffleEnabled = shuffled;
        if (!shuffled) {
            shuffleOrder = null;
        }
        if (getQueue() != queue) {
            getQueue().clear();
            getQueue().addAll(queue);
        }
        queueIndex = position;
        playCurrent();
        if (modified) {
            refreshPlaybackUi();
        }
        if (replayGainEnabled) {
            replayGainManager.preload(getQueue());
            if (player instanceof GaplessMediaPlayer) {
                ((GaplessMediaPlayer) player).setPreferAlbumGain(areAllSongsSameAlbum());
            }
        }
        savePlayingState();
    }

    // ==================== 重复/随机 ====================
    @Override
    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setRepeatMode(RepeatMode mode) {
        // Storing the mode and then calling prepareNext makes the song lined up after the current
        // one follow the new mode at once.
        boolean changed = repeatMode != mode;
        repeatMode = mode;
        prepareNext();
        if (changed) {
            refreshPlaybackUi();
        }
    }

    @Override
    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    @Override
    public long[] getSequence() {
        return shuffleOrder;
    }

    @Override
    public void setSequence(long[] _ids) {
        shuffleOrder = _ids;
    }

    /**
     * Picks the index after queueIndex by repeat mode. With 3 songs at index 2: REPEAT_NONE gives
     * -1, REPEAT_ONE gives 2 and REPEAT_ALL gives 0. An empty queue gives -1 for NONE and ALL.
     */
    private int getNextIndex() {
        int nextIndex = -1;
        switch (repeatMode) {
            case REPEAT_NONE:
                if (queueIndex < getQueue().size() - 1) {
                    nextIndex = queueIndex + 1;
                    if (nextIndex >= getQueue().size()) {
                        nextIndex = -1;
                    }
                }
                break;
            case REPEAT_ONE:
                nextIndex = queueIndex;
                break;
            case REPEAT_ALL:
                if (!getQueue().isEmpty()) {
                    nextIndex = queueIndex + 1;
                    if (nextIndex >= getQueue().size()) {
                        nextIndex = 0;
                    }
                }
                break;
            default:
                break;
        }
        return nextIndex;
    }

    // ==================== 纯组件 ====================
    public void addMetadataListener(ArtworkListener listener) {
        if (!metadataCallbacks.contains(listener)) {
            metadataCallbacks.add(listener);
        }
        final boolean showArtwork = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showArtwork", true);
        if (showArtwork && getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
            Song song = getQueue().get(getQueueIndex());
            artworkLoader.displaySongWithDrawable(song, null, new ArtworkLoadCallback(song.id), null, null, false);
        }
    }

    public void removeMetadataListener(ArtworkListener listener) {
        metadataCallbacks.remove(listener);
    }

    public void loadAlbumArtForSong(Song song, Album album) {
        if (song == null) {
            return;
        }
        if (Logger2.enabled) {
            Logger2.log("Load album image for song " + song.title + " from Music Service notification.");
        }
        final ImageLoader2.LoadCallback listener = new ArtworkLoadCallback(song.id);
        artworkLoader.displaySongWithDrawable(song, album, listener, null, null, false);
    }

    /**
     * Registers without duplicates, then sends this listener the current track and progress: from
     * the cached album when it matches, otherwise after a fetch. With no current song it sends
     * STOPPED at 0.
     */
    public void addPlaybackCallback(final MediaListener listener) {
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
        if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
            Song song = getQueue().get(getQueueIndex());
            AlbumCallback albumLoadListener = new AlbumCallback() {
                @Override
                public void onAlbumLoaded(Album album, Song song) {
                    currentAlbum = album;
                    final PlaybackEvent event = new PlaybackEvent(album, song, getQueueIndex(), getQueue().size());
                    listener.onItemRemoved(event);
                    if (player != null) {
                        final ProgressEvent progressEvent = new ProgressEvent(player.getState(), player.getPosition());
                        listener.onItemAdded(progressEvent);
                    }
                }
            };
            // 如果当前专辑已缓存，直接通知，避免重复查询
            if (currentAlbum != null && currentAlbum.id == song.albumId) {
                albumLoadListener.onAlbumLoaded(currentAlbum, song);
            } else {
                new AlbumFetchTask(this, song, albumLoadListener, 9)
                            .executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            }
        } else {
            listener.onItemAdded(new ProgressEvent(PlaybackState.STATE_STOPPED, 0L));
        }
        // 播放中且进度更新未运行时启动进度更新
        if (!progressTimerRunning && PlaybackState.isActive(getState())) {
            handler.removeCallbacks(mTickRunnable);
            handler.post(mTickRunnable);
            progressTimerRunning = true;
        }
    }

    public void removePlaybackCallback(MediaListener listener) {
        callbacks.remove(listener);
        // The tick stops when the last listener leaves, because it only exists to feed listeners.
        if (progressTimerRunning) {
            if (callbacks.isEmpty()) {
                handler.removeCallbacks(mTickRunnable);
                progressTimerRunning = false;
            }
        }
    }

    public void addQueueListener(OnToggleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeQueueListener(OnToggleListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean hasGaplessPlayer() {
        return player instanceof GaplessMediaPlayer;
    }

    @Override
    public Throwable getPlaybackError() {
        Throwable error = null;
        if (player instanceof GaplessMediaPlayer) {
            error = ((GaplessMediaPlayer) player).recoverPlayback();
        }
        if (isNotificationActive()) {
            final Notification noti = notificationBuilder.updateNotification(this, PlaybackState.isActive(getState()));
            if (noti != null) {
                notificationHelper.notify(NOTIFICATION_ID, noti);
            }
        }
        return error;
    }

    public void shutdownService() {
        // Saves the state before stopping, while the player and queue are still in place.
        serviceStopped = true;
        savePlayingState();
        stopForegroundAndNotification();
        stopSelf();
    }

    @Override
    public void onArtistChanged(String id) {
        if (id == null) return;
        try {
            long artistId = Long.parseLong(id);
            if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                Song current = getQueue().get(getQueueIndex());
                if (current == null || current.id != artistId) {
                    for (int index = 0; index < getQueue().size(); index++) {
                        Song song = getQueue().get(index);
                        if (song != null && song.id == artistId) {
                            queueIndex = index;
                            reloadAlbumMetadata();
                            break;
                        }
                    }
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    // ==================== 内部 ====================

    private void updateNetworkState() {
        // Only the Wi-Fi connection counts. A missing service or any error makes the state false.
        try {
            final ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            final NetworkInfo info = connManager != null ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
            networkAvailable = info != null && info.isConnected();
        } catch (Throwable error) {
            Logger2.logError(error);
            networkAvailable = false;
        }
    }

    @Override
    public boolean isActive() {
        return networkAvailable;
    }

    public void setAppVisible(boolean visible) {
        appVisible = visible;
    }

    @Override
    public SQLiteOpenHelper getDatabaseHelper() {
        // Opened on first use and closed in onDestroy. A later call would reopen it.
        if (databaseHelper == null) {
            databaseHelper = new PlayerDatabaseHelper(this);
        }
        return databaseHelper;
    }

    /**
     * Listens for car media status broadcasts and stops the ArtworkServer as soon as a disconnect
     * arrives.
     */
    private void registerCarReceiver() {
        IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        carReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String s = intent.getStringExtra("media_connection_status");
                boolean isConnectedToCar = "media_connected".equals(s);
                Logger2.log("Connection event to Android Auto: " + s + " connected=" + isConnectedToCar);
                Analytics.logEvent("android_auto", "connect status",
                        isConnectedToCar ? "connected" : "disconnected");
                if (carConnection != null && !isConnectedToCar) {
                    carConnection.stop();
                    carConnection = null;
                }
            }
        };
        registerReceiver(carReceiver, filter);
    }

    private void releaseCarConnection() {
        // Called from onDestroy. Unregisters the receiver registered in onCreate, then stops the
        // server.
        unregisterReceiver(carReceiver);
        if (carConnection != null) {
            carConnection.stop();
            carConnection = null;
        }
    }

    public ImageLoader2 getImageLoader() {
        return artworkLoader;
    }

    public ArtworkServer getOrCreateCarConnection() {
        // The ArtworkServer is started on first request and reused until a car disconnect or
        // onDestroy stops it.
        if (carConnection == null) {
            carConnection = new ArtworkServer(this);
            carConnection.start();
        }
        return carConnection;
    }

    public ReplayGainLoader getReplayGain() {
        return replayGainManager;
    }

    // ==================== 状态保存/恢复 ====================
    private void savePlayingState() {
        if (Logger2.enabled) Logger2.start();
        try {
            // Writes the current song id (-1 when none or not in the library), the position, the
            // library songs' ids separated by spaces, the shuffle flag, the shuffle sequence and
            // the repeat value, all in one edit.
            final SharedPreferences prefs = getSharedPreferences("music", 0);
            long songId = -1;
            if (queueIndex >= 0 && queueIndex < getQueue().size()) {
                Song song = getQueue().get(queueIndex);
                songId = song.isInLibrary() ? song.id : -1;
                if (Logger2.enabled) {
                    Logger2.log("Save now playing song title: " + song.title + " from db: " + song.isInLibrary() + " song id: " + song.id);
                }
            }
            int playerPosition = player != null ? player.getPosition() : 0;
            if (Logger2.enabled) {
                Logger2.log("Save now playing song position: " + playerPosition);
            }
            int queueSize = getQueue().size();
            StringBuilder queueString = new StringBuilder();
            IntList removedQueueIndice = new IntList();
            // Songs not in the library are left out of the queue string, and their positions are
            // recorded. Example: ids 10, X (not in library), 12 give "10 12" with position 1
            // recorded.
            for (int index = 0; index < queueSize; index++) {
                Song song = getQueue().get(index);
                if (song.isInLibrary()) {
                    queueString.append(song.id).append(' ');
                } else {
                    removedQueueIndice.add(index);
                }
            }
            // 去尾部空格
            if (queueString.length() > 0 && queueString.charAt(queueString.length() - 1) == ' ') {
                queueString.deleteCharAt(queueString.length() - 1);
            }
            final boolean shuffleEnabled = isShuffleEnabled();
            StringBuilder sequenceString = null;
            if (shuffleEnabled) {
                if (shuffleOrder != null && shuffleOrder.length > 0) {
                    sequenceString = new StringBuilder();
                    // Sequence entries at the recorded positions are dropped too. Example: with
                    // position 1 recorded, the sequence [12,77,10] is saved as "12 10".
                    for (int index = 0; index < shuffleOrder.length; index++) {
                        if (!removedQueueIndice.contains(index)) {
                            sequenceString.append(shuffleOrder[index]).append(' ');
                        }
                    }
                    if (sequenceString.length() > 0 && sequenceString.charAt(sequenceString.length() - 1) == ' ') {
                        sequenceString.deleteCharAt(sequenceString.length() - 1);
                    }
                }
            }
            prefs.edit().putLong("playing", songId)
                    .putInt("position", playerPosition)
                    .putString("queue", queueString.toString())
                    .putBoolean("shuffle", shuffleEnabled)
                    .putString("sequences", sequenceString == null ? null : sequenceString.toString())
                    .putInt("repeat", getRepeatMode().getValue()).apply();
            if (Logger2.enabled) {
                Logger2.log("Save now playing queue: " + queueString.toString());
                Logger2.log("Save now playing sequence: " + (sequenceString != null ? sequenceString.toString() : null));
            }
        } catch (Throwable error) {
            Logger2.logError(new IllegalStateException("Save playing state error:", error));
        }
        if (Logger2.enabled) Logger2.end("Save playing state");
    }

    /**
     * Rebuilds the queue from the space-separated ids with one media store lookup. Ids no longer
     * found are skipped. The song whose id matches "playing" becomes current, and the player
     * receives its id and saved position.
     */
    private void restorePlayingState() {
        if (Logger2.enabled) Logger2.start();

        final SharedPreferences prefs = getSharedPreferences("music", 0);
        long playingId = prefs.getLong("playing", -1);
        int playedPosition = prefs.getInt("position", 0);
        repeatMode = RepeatMode.fromValue(prefs.getInt("repeat", RepeatMode.REPEAT_NONE.getValue()));
        shuffleEnabled = prefs.getBoolean("shuffle", false);
        String queueString = prefs.getString("queue", null);

        if (!TextUtils.isEmpty(queueString)) {
            String[] songIds = queueString.split(Character.toString(' '));
            Map<String, Song> songCache = MediaStoreQueries.getSongsByIds(getContentResolver(), songIds);
            String id = Long.toString(playingId);
            for (String currentIdStr : songIds) {
                Song currentSong = songCache.get(currentIdStr);
                if (currentSong != null) {
                    if (mNowPlaying.contains(currentSong)) {
                        currentSong = currentSong.copy();
                    }
                    mNowPlaying.add(currentSong);
                    if (id.equals(currentIdStr)) {
                        // The index is the song's place in the rebuilt queue, so earlier skipped
                        // ids shift it down. If the id appears more than once, the last match
                        // wins.
                        queueIndex = mNowPlaying.size() - 1;
                        if (player != null) {
                            player.setPlaylistName(id);
                            player.setRepeatMode(playedPosition);
                        }
                        if (Logger2.enabled) {
                            Logger2.log("Load now playing song title: " + currentSong.title + " song id: " + currentSong.id);
                        }
                    }
                }
            }
        }

        if (Logger2.enabled) {
            Logger2.log("Load now playing queue: " + queueString);
        }

        // The shuffle sequence is only read while shuffle is on. One unparseable entry leaves
        // shuffleOrder unchanged, without a partial array.
        if (shuffleEnabled) {
            String sequenceString = prefs.getString("sequences", null);
            if (!TextUtils.isEmpty(sequenceString)) {
                String[] sequences = sequenceString.split(Character.toString(' '));
                final int length = sequences.length;
                if (length > 0) {
                    long[] sequences2 = new long[length];
                    try {
                        for (int i = 0; i < length; i++) {
                            sequences2[i] = Long.parseLong(sequences[i]);
                        }
                        shuffleOrder = sequences2;
                    } catch (Throwable error) {
                        Logger2.logError(error);
                    }
                }
            }
            if (Logger2.enabled) {
                Logger2.log("Load now playing sequence: " + sequenceString);
            }
        }

        if (replayGainEnabled && player instanceof GaplessMediaPlayer) {
            ((GaplessMediaPlayer) player).setPreferAlbumGain(areAllSongsSameAlbum());
        }

        if (Logger2.enabled) Logger2.end("Load playing state");
    }

    // ==================== 播放器 & 媒体库 ====================
    private void reloadAlbumMetadata() {
        // Resolves the current song's album (cached or fetched), then, if that song is still
        // current, updates listeners, the notification, widgets and session metadata, and starts
        // the artwork load.
        if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
            final Song song = getQueue().get(getQueueIndex());
            AlbumCallback listener = new AlbumCallback() {
                @Override
                public void onAlbumLoaded(Album album, Song loadedSong) {
                    if (loadedSong == null) {
                        return;
                    }
                    if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                        Song queuedSong = getQueue().get(getQueueIndex());
                        // Drops the result when the current index now points to a different song
                        // id, so a slow lookup cannot overwrite newer metadata.
                        if (queuedSong == null || queuedSong.id != loadedSong.id) {
                            return;
                        }
                    }
                    currentAlbum = album;
                    final PlaybackEvent playbackEvent = new PlaybackEvent(album, loadedSong, getQueueIndex(), getQueue().size());
                    for (MediaListener listener : callbacks) {
                        listener.onItemRemoved(playbackEvent);
                    }
                    // The notification is updated without artwork here. The artwork arrives later
                    // through ArtworkUpdateTask.
                    if (appVisible) {
                        updateNotification(false, album, loadedSong);
                    }
                    boolean showArtwork = PreferenceManager.getDefaultSharedPreferences(MusicService.this).getBoolean("showArtwork", true);
                    if (widget.hasWidgets(MusicService.this)) {
                        widget.refresh(MusicService.this, !showArtwork, null);
                    }
                    if (mediaSession != null) {
                        try {
                            // The track number is 1-based: index 0 in a 10-song queue is published
                            // as 1 of 10.
                            MediaMetadataCompat metadata = buildMediaMetadata(loadedSong, getQueueIndex() + 1, getQueue().size());
                            // The last published art is reused, so the session keeps showing an
                            // image until the new load finishes or fails.
                            if (cachedArtwork != null) {
                                MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder(metadata);
                                metaBuilder.putBitmap("android.media.metadata.ALBUM_ART", cachedArtwork);
                                metadata = metaBuilder.build();
                                if (Logger2.enabled) {
                                    Logger2.log("update session with cached image: " + loadedSong.title);
                                }
                            } else {
                                if (Logger2.enabled) {
                                    Logger2.log("update session without image: " + loadedSong.title);
                                }
                            }
                            mediaSession.setMetadata(metadata);
                        } catch (Throwable error) {
                            Logger2.logError(error);
                        }
                    }
                    if (showArtwork) {
                        if (Logger2.enabled) {
                            Logger2.log("Load album image for song " + loadedSong.title + " from Music Service data change.");
                        }
                        final ImageLoader2.LoadCallback listener = new ArtworkLoadCallback(loadedSong.id);
                        artworkLoader.displaySongWithDrawable(loadedSong, album, listener, null, null, false);
                    }
                }
            };

            // An earlier lookup still running is cancelled before a new one is chosen.
            if (albumTask != null && albumTask.getStatus() != AsyncTask.Status.FINISHED) {
                albumTask.cancel(true);
            }
            // 如果当前专辑已缓存，直接通知，避免重复查询
            if (currentAlbum != null && song.albumId == currentAlbum.id) {
                listener.onAlbumLoaded(currentAlbum, song);
            } else {
                albumTask = new AlbumFetchTask(this, song, listener, 9);
                albumTask.executeOnExecutor(ThreadPools.EXECUTOR, new Void[0]);
            }
        }
    }

    /**
     * Moves playback to newPlayer. The old player's state, position and current title are captured
     * and handed over. The old player is only released (setShuffle(false)) once the new one
     * starts, and if the start throws, the old player stays in use.
     */
    private void switchPlayer(MusicPlayer newPlayer, boolean loadRemote) {
        if (newPlayer == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }
        if (Logger2.enabled) Logger2.start();
        final PlaybackState oldState = player.getState();
        final int currentPosition = player.getPosition();
        final String playlistName = player.getCurrentTitle();
        if (Logger2.enabled) Logger2.log("Current position from " + newPlayer + " is ", currentPosition);
        newPlayer.addListener(this);
        // A negative position is clamped to 0 before it is passed through setRepeatMode.
        newPlayer.setRepeatMode(Math.max(currentPosition, 0));
        newPlayer.setPlaylistName(playlistName);
        try {
            newPlayer.start();
        } catch (Throwable error) {
            AppUtils.showErrorRes(this, StringRes.operation_failed, error, false);
            return;
        }
        player.setShuffle(false);
        player = newPlayer;
        if (oldState != null) {
            switch (oldState) {
                case STATE_NONE:
                    break;
                case STATE_BUFFERING:
                case STATE_PAUSED:
                    player.pause();
                    break;
                case STATE_PLAYING:
                    // Carries the play state over. A playing session moving to cast loads the
                    // current song remotely. A playing session coming back to local, or a paused
                    // or buffering one, goes through pause on the new player.
                    if (loadRemote && queueIndex >= 0 && queueIndex < getQueue().size()) {
                        player.enqueue(getQueue().get(queueIndex));
                    } else if (!loadRemote) {
                        player.pause();
                    } else {
                        player.setShuffle(true);
                    }
                    break;
                default:
                    if (Logger2.enabled) Logger2.debug("Default called. Old state is " + oldState + ".");
                    break;
            }
        }
        // When the new player is not active, the queue and position are saved right away.
        if (!PlaybackState.isActive(getState())) {
            savePlayingState();
        }
        // Listeners learn after every switch whether the cast player is now in use.
        for (OnToggleListener listener : listeners) {
            listener.onToggle(player instanceof CastMediaPlayer);
        }
        if (Logger2.enabled) Logger2.end("Switch playback instance");
    }

    /**
     * Called for sleep-timer stops. It clears the timer, removes the notification and calls
     * player.setShuffle(true). stopSelf only runs when appVisible is true.
     */
    private void stopPlaybackAndService() {
        sleepTimer = null;
        serviceStopped = true;
        stopForegroundAndNotification();
        if (player != null) {
            player.setShuffle(true);
        }
        if (appVisible) {
            stopSelf();
        }
    }

    /**
     * Builds session metadata from the song's fields. The "<unknown>" artist placeholder is
     * replaced by the localized unknown-artist text in the artist, album artist and subtitle.
     */
    private MediaMetadataCompat buildMediaMetadata(Song song, int trackNumber, int trackCount) {
        if (song == null) {
            return null;
        }
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        metaBuilder.putString("android.media.metadata.MEDIA_ID", Long.toString(song.id));
        metaBuilder.putString("android.media.metadata.ALBUM", song.album);
        metaBuilder.putString("android.media.metadata.ARTIST", "<unknown>".equals(song.artist) ? getString(StringRes.unknown_artist) : song.artist);
        metaBuilder.putString("android.media.metadata.ALBUM_ARTIST", "<unknown>".equals(song.artist) ? getString(StringRes.unknown_artist) : song.artist);
        metaBuilder.putLong("android.media.metadata.DURATION", song.duration);
        metaBuilder.putString("android.media.metadata.TITLE", song.title);
        metaBuilder.putString("android.media.metadata.DISPLAY_TITLE", song.title);
        metaBuilder.putString("android.media.metadata.DISPLAY_SUBTITLE",
                "<unknown>".equals(song.artist) ? getString(StringRes.unknown_artist) : song.artist);
        metaBuilder.putLong("android.media.metadata.TRACK_NUMBER", trackNumber);
        metaBuilder.putLong("android.media.metadata.NUM_TRACKS", trackCount);
        return metaBuilder.build();
    }

    public static PendingIntent createCommandIntent(Context context, int requestCode, String command) {
        // On O and later, the command goes out as a broadcast to PendingIntentReceiver. On older
        // versions the intent starts this service directly and reaches onStartCommand. Both use
        // the same action and extra key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, PendingIntentReceiver.class);
            intent.setAction("dall.studio.Dall.Player.cmd");
            intent.putExtra(EXTRA_COMMAND_NAME, command);
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("dall.studio.Dall.Player.cmd");
        intent.putExtra(EXTRA_COMMAND_NAME, command);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ==================== 内部类 ====================

    private class ArtworkUpdateTask extends PriorityThread {
        private Bitmap artworkBitmap;
        private Song artworkSong;
        public ArtworkUpdateTask(Bitmap bitmap, Song song) {
            super(9);
            artworkBitmap = bitmap;
            artworkSong = song;
        }
        @Override
        public void doWork() {
            if (artworkBitmap == null || artworkSong == null) {
                return;
            }
            if (isCancelled() || !isSongCurrent(artworkSong)) {
                return;
            }
            try {
                Bitmap widgetBitmap = null;
                try {
                    Bitmap notificationBitmap;
                    // 通知栏图片大小上限：Android 4.1及之后为400KB，之前为800KB。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notificationBitmap = AppUtils.scaleBitmapToBytes(artworkBitmap, 400 * 1024);
                    } else {
                        notificationBitmap = AppUtils.scaleBitmapToBytes(artworkBitmap, 800 * 1024);
                        // The scaled bitmap is reused for widgets only on versions below Jelly
                        // Bean. On newer versions widgets get the original bitmap.
                        widgetBitmap = notificationBitmap;
                    }
                    if (notificationBitmap != null && isNotificationActive()) {
                        if (notificationBuilder != null) {
                            final Notification noti = notificationBuilder.setArtwork(MusicService.this, notificationBitmap);
                            if (noti != null) {
                                if (Logger2.enabled) {
                                    Logger2.log("update notification with album image: " + artworkSong.title);
                                }
                                notificationHelper.notify(NOTIFICATION_ID, noti);
                            }
                        }
                    }
                } catch (Throwable error) {
                    Logger2.logError(error);
                }
                if (isCancelled() || !isSongCurrent(artworkSong)) {
                    return;
                }
                if (widget.hasWidgets(MusicService.this)) {
                    widget.refresh(MusicService.this, true, widgetBitmap == null ? artworkBitmap : widgetBitmap);
                }
                if (mediaSession != null) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicService.this);
                    boolean useArtworkOnLockScreen = prefs.getBoolean("lockScreenArtwork", true);
                    if (useArtworkOnLockScreen) {
                        try {
                            // Lock-screen art is scaled to fit 800 by 480. A null result skips the
                            // session update.
                            Bitmap bitmap = AppUtils.scaleBitmapToFit(artworkBitmap, 800, 480);
                            if (bitmap != null) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    // Below Lollipop, when scaling returned the same instance, an
                                    // RGB_565 copy is published in place of the original.
                                    if (bitmap == artworkBitmap) {
                                        bitmap = artworkBitmap.copy(Bitmap.Config.RGB_565, false);
                                    }
                                }
                                if (bitmap != null) {
                                    MediaMetadataCompat metadata = buildMediaMetadata(artworkSong, getQueueIndex() + 1, getQueue().size());
                                    if (metadata != null) {
                                        MediaMetadataCompat.Builder metaB = new MediaMetadataCompat.Builder(metadata);
                                        metaB.putBitmap("android.media.metadata.ALBUM_ART", bitmap);
                                        metadata = metaB.build();
                                        if (Logger2.enabled) {
                                            Logger2.log("update session with image: " + artworkSong.title);
                                        }
                                        if (isCancelled() || !isSongCurrent(artworkSong)) {
                                            return;
                                        }
                                        publishMetadata(metadata, bitmap);
                                    }
                                }
                            }
                        } catch (Throwable error) {
                            Logger2.logError(error);
                            // After an OutOfMemoryError the error is logged and a garbage
                            // collection is requested. The task then continues without publishing
                            // art.
                            if (error instanceof OutOfMemoryError) {
                                System.gc();
                            }
                        }
                    } else {
                        try {
                            MediaMetadataCompat metadata = buildMediaMetadata(artworkSong, getQueueIndex() + 1, getQueue().size());
                            if (Logger2.enabled) {
                                Logger2.log("update session without image enabled: " + artworkSong.title);
                            }
                            if (isCancelled() || !isSongCurrent(artworkSong)) {
                                return;
                            }
                            publishMetadata(metadata, null);
                        } catch (Throwable error) {
                            Logger2.logError(error);
                        }
                    }
                }
            } finally {
                // Drops the bitmap and song references whatever path the method leaves by.
                artworkBitmap = null;
                artworkSong = null;
            }
        }
        /**
         * Compares by object identity, not by id, so a copy of the same song in another queue slot
         * does not count. It is called off the main thread, so errors from a changing queue are
         * treated as not current.
         */
        private boolean isSongCurrent(Song song) {
            try {
                if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                    return getQueue().get(getQueueIndex()) == song;
                }
            } catch (Throwable error) {
            }
            return false;
        }
        /**
         * Publishes on the main thread, where the queue changes, after checking the song again.
         */
        private void publishMetadata(final MediaMetadataCompat metadata, final Bitmap art) {
            // The song is captured now because the finally block in doWork nulls artworkSong
            // before the posted runnable runs.
            final Song song = artworkSong;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled() || mediaSession == null || !isSongCurrent(song)) {
                        return;
                    }
                    try {
                        mediaSession.setMetadata(metadata);
                        cachedArtwork = art;
                    } catch (Throwable error) {
                        Logger2.logError(error);
                    }
                }
            });
        }
    }

    /**
     * Carries the id of the song whose art was requested. Both results are ignored unless that id
     * is still the current song's id.
     */
    private class ArtworkLoadCallback extends ImageLoader2.LoadCallback {
        final long songId;
        public ArtworkLoadCallback(long songId) {
            this.songId = songId;
        }
        @Override
        public void onLoadFailed() {
            // A failed load clears the art everywhere: listeners get null, pending artwork tasks
            // are cancelled, the notification goes back to the default image, widgets refresh and
            // the session gets metadata without art.
            super.onLoadFailed();
            if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                Song song = getQueue().get(getQueueIndex());
                if (this.songId == song.id) {
                    for (ArtworkListener listener : metadataCallbacks) {
                        listener.onArtworkUpdated(song, null);
                    }
                    if (artworkFuture != null && !artworkFuture.isDone()) {
                        artworkFuture.cancel(true);
                    }
                    if (artworkTask != null && !artworkTask.isFinished()) {
                        artworkTask.cancel();
                    }
                    if (isNotificationActive()) {
                        if (notificationBuilder != null) {
                            try {
                                final Notification noti = notificationBuilder.resetArtwork(MusicService.this, DrawableRes.img_notify);
                                if (noti != null) {
                                    if (Logger2.enabled) {
                                        Logger2.log("update notification with default image: " + song.title);
                                    }
                                    notificationHelper.notify(NOTIFICATION_ID, noti);
                                }
                            } catch (Throwable error) {
                                Logger2.logError(error);
                            }
                        }
                    }
                    if (widget.hasWidgets(MusicService.this)) {
                        widget.refresh(MusicService.this, true, null);
                    }
                    if (mediaSession != null) {
                        try {
                            MediaMetadataCompat metadata = buildMediaMetadata(song, getQueueIndex() + 1, getQueue().size());
                            if (Logger2.enabled) {
                                Logger2.log("update session with image cleared: " + song.title);
                            }
                            mediaSession.setMetadata(metadata);
                            cachedArtwork = null;
                        } catch (Throwable error) {
                            Logger2.logError(error);
                        }
                    }
                }
            }
        }
        @Override
        public void onLoadSuccess(Bitmap bitmap) {
            super.onLoadSuccess(bitmap);
            // A loaded bitmap is passed to listeners at once. The heavier notification, widget and
            // session work is left to a fresh ArtworkUpdateTask, and any earlier task is cancelled
            // first.
            if (bitmap != null) {
                if (player != null) {
                    if (getQueueIndex() >= 0 && getQueueIndex() < getQueue().size()) {
                        Song song = getQueue().get(getQueueIndex());
                        if (this.songId == song.id) {
                            for (ArtworkListener listener : metadataCallbacks) {
                                listener.onArtworkUpdated(song, bitmap);
                            }
                            if (artworkFuture != null && !artworkFuture.isDone()) {
                                artworkFuture.cancel(true);
                            }
                            if (artworkTask != null && !artworkTask.isFinished()) {
                                artworkTask.cancel();
                            }
                            artworkTask = new ArtworkUpdateTask(bitmap, song);
                            // The 200 ms delay lets a quickly following load cancel this task
                            // before it does any scaling work.
                            artworkFuture = scheduledExecutor.schedule(artworkTask, 200, TimeUnit.MILLISECONDS);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the service weakly, so a pending query does not keep a destroyed service alive. The
     * ids come from a queue snapshot taken on the main thread.
     */
    private static class SongRefreshTask extends AsyncTask<Void, Void, Map<String, Song>> {
        private WeakReference<MusicService> serviceRef;
        private final List<Song> queueSnapshot;
        public SongRefreshTask(MusicService se) {
            serviceRef = new WeakReference<>(se);
            queueSnapshot = new ArrayList<>(se.mNowPlaying);
        }
        @Override
        protected Map<String, Song> doInBackground(Void[] args) {
            MusicService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            if (queueSnapshot.isEmpty()) {
                return null;
            }
            int size = queueSnapshot.size();
            String[] ids = new String[size];
            for (int i = 0; i < size; i++) {
                Song song = queueSnapshot.get(i);
                ids[i] = Long.toString(song.id);
            }
            // Returns a map keyed by id string. An empty snapshot or a missing service returns
            // null, and onPostExecute then does nothing.
            return MediaStoreQueries.getSongsByIds(service.getContentResolver(), ids);
        }
        @Override
        protected void onPostExecute(Map<String, Song> fromLib) {
            MusicService service = serviceRef.get();
            if (fromLib != null) {
                if (service != null) {
                    // Updates the live queue, not the snapshot, in place. Songs added since the
                    // snapshot are found only if the map has their ids.
                    final int size = service.mNowPlaying.size();
                    for (int i = 0; i < size; i++) {
                        final Song song = service.mNowPlaying.get(i);
                        final Song freshSong = fromLib.get(Long.toString(song.id));
                        if (freshSong != null) {
                            // Fields are copied only when title, album or artist differ. A change
                            // to albumId or path alone is not picked up.
                            if (!TextUtils.equals(song.title, freshSong.title) ||
                                    !TextUtils.equals(song.album, freshSong.album) ||
                                    !TextUtils.equals(song.artist, freshSong.artist)) {
                                song.title = freshSong.title;
                                song.album = freshSong.album;
                                song.albumId = freshSong.albumId;
                                song.artist = freshSong.artist;
                                song.path = freshSong.path;
                            }
                        }
                    }
                    // The album cache is cleared so the metadata reload fetches the possibly
                    // changed album instead of reusing the old one.
                    service.currentAlbum = null;
                    service.reloadAlbumMetadata();
                }
            }
        }
    }

    /**
     * Runs the stop runnable on the main Handler after the given minutes, and separately keeps the
     * wall-clock end time for remaining-time queries.
     */
    private class SleepTimer {
        private final Runnable mStop;
        private final long mStopTime;
        public SleepTimer(int minutes, Runnable stop) {
            mStop = stop;
            final long now = System.currentTimeMillis();
            // Example: 30 minutes gives 1,800,000 ms, so the stop time is now plus 1,800,000 ms
            // and the runnable is posted with the same delay.
            mStopTime = now + minutes * 60 * 1000;
            handler.postDelayed(mStop, minutes * 60 * 1000);
        }
        public void cancelTimer() {
            handler.removeCallbacks(mStop);
        }
        public long getRemainingMillis() {
            // Clamped at 0 once the end time has passed. Callers treat 0 as expired.
            long remaining = mStopTime - System.currentTimeMillis();
            if (remaining <= 0L) {
                return 0L;
            } else {
                return remaining;
            }
        }
    }

}
