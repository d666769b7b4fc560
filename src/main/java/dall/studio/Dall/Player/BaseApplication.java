/*
 * Process-wide application object that keeps a static handle to itself and to the music service,
 * tracks foreground and background through the process lifecycle, and applies a stored language
 * preference to the base context and on configuration changes. The static accessors return nothing
 * useful until onCreate has run. onCreate registers the lifecycle observer, installs a filtering
 * uncaught-exception handler and loads the article-removal flag. The lifecycle callbacks move the
 * playback notification between the service and the system depending on visibility. The
 * car-connection fields form a one-shot record that setCarConnection writes and checkCarConnection
 * reads within a two-minute window.
 */
package dall.studio.Dall.Player;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import dall.studio.Dall.Player.music.MusicService;

import java.util.Locale;

import unnamed.Analytics;
import unnamed.AnalyticsTracker;
import unnamed.AppInitializer;
import androidx.lifecycle.Lifecycle;
import unnamed.AppRater;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import unnamed.ContextReadyListener;
import unnamed.DebugTools;
import unnamed.DevTools;
import unnamed.ErrorReporter;
import unnamed.Logger2;
import unnamed.LocaleUtil;
import androidx.lifecycle.OnLifecycleEvent;
import unnamed.PlaybackState;
import unnamed.PrefsUtil;
import unnamed.ServiceHelper;
import unnamed.AppUtils;

public abstract class BaseApplication extends Application implements LifecycleObserver {

    /**
     * Set in onCreate, so it is null for any caller that runs before the application has been
     * created.
     */
    public static BaseApplication instance;
    public MusicService musicService;
    public ErrorReporter playbackSettings;

    public long mainThreadId;
    public Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Starts true and stays so until the first process ON_START, so code running before any
     * activity is shown sees the app as backgrounded.
     */
    public boolean inBackground = true;
    /**
     * -1 together with carConnected false means no car connection is recorded; checkCarConnection
     * resets both to these values after every call.
     */
    public long carConnectedTime = -1;
    public boolean carConnected = false;
    public String deviceName;
    public String deviceAddress;
    public String language;
    public Locale appLocale;

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Returns null both before onCreate and while no service has been registered through
     * setMusicService.
     */
    public static MusicService getMusicService() {
        BaseApplication instance = getInstance();
        if (instance != null) {
            return instance.musicService;
        } else {
            return null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onBecomeForeground() {
        // ON_START is dispatched for the process as a whole, once the first activity starts, not
        // for each activity.
        inBackground = false;

        if(musicService != null) {
            musicService.setAppVisible(false);
            musicService.stopForegroundAndNotification();
        } else {
            // Without a live service, the notification with id 100 is cancelled directly through
            // the system manager, so one left behind does not stay up once the app is visible.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(100);
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onBecomeBackground() {
        inBackground = true;

        if(musicService != null) {
            musicService.setAppVisible(true);
            // Active playback, or no notification showing, leads to the playback notification
            // being posted; otherwise the idle notification is removed.
            if(PlaybackState.isActive(musicService.getState()) || !musicService.isNotificationActive()) {
                musicService.showPlaybackNotification();
            } else {
                // Reached only when playback is idle while a notification is showing.
                if(musicService.isNotificationActive()) {
                    musicService.stopForegroundAndNotification();
                }
            }
        }
    }

    @Override
    public final void attachBaseContext(Context base) {

        // Save original locale
        if (appLocale == null) {
            appLocale = LocaleUtil.getLocale(base.getResources());
        }

        // Set language
        language = PrefsUtil.getPreferences(base)
                .getString("language", null);
        // A null or empty preference leaves the system locale in place; otherwise base is replaced
        // by a context that carries the chosen language.
        if (!TextUtils.isEmpty(language)) {
            base = LocaleUtil.applyLanguage(base, language);
            if (Logger2.enabled) {
                Logger2.log("Locale change in BaseApplication attachBaseContext(): " + language);
            }
        }

        // The wrapped context must be handed to super at this point, because an Application's base
        // context is attached once and every resource lookup through the app goes through it.
        super.attachBaseContext(base);

        if (Logger2.enabled) {
            DevTools.logApplicationInfo(this);
        }
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    // May be null
    public final Locale getAppLocale() {
        return appLocale;
    }

    public ErrorReporter getPlaybackSettings() {
        return playbackSettings;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String language = PrefsUtil.getPreferences(this)
                .getString("language", null);
        // Acts only when the stored preference differs from the last applied value;
        // TextUtils.equals treats two nulls as equal but null and an empty string as different, so
        // going from null to an empty value still runs the restore path.
        if (!TextUtils.equals(this.language, language)) {
            if (TextUtils.isEmpty(language)) {
                // Use original locale
                if (getAppLocale() != null) {
                    LocaleUtil.updateLocale(this, getAppLocale());
                }
            } else {
                LocaleUtil.applyLanguage(this, language);
            }
            this.language = language;
            
            if(Logger2.enabled) {
                Logger2.log("Locale change in BaseApplication onConfigurationChanged(): " + this.language);
            }
        }
    }

    public abstract boolean isCastSupported();

    public abstract ContextReadyListener getComponent();

    public abstract AnalyticsTracker getAnalytics();

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so the static accessors work for everything started further down.
        instance = this;

        if(Logger2.enabled) {
            DebugTools.getInstance().setEnabled(false);
        }

        // Leaked SQLite objects are always logged, registration leaks are added on API 16 and
        // later, and activity and closable leaks are added only when Logger2 is enabled; the only
        // penalty is a log entry.
        StrictMode.VmPolicy.Builder policyBuilder = new StrictMode.VmPolicy.Builder()
                .penaltyLog()
                .detectLeakedSqlLiteObjects();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            policyBuilder = policyBuilder
                    .detectLeakedRegistrationObjects();
        }
        if(Logger2.enabled) {
            policyBuilder = policyBuilder.detectActivityLeaks()
                    .detectLeakedClosableObjects();
        }
        StrictMode.setVmPolicy(policyBuilder.build());

        // Registers the ON_START and ON_STOP callbacks above; without this, inBackground never
        // leaves true and the notification handling never runs.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Analytics.init(this);

        AppInitializer.initialize();
        // Installed after AppInitializer.initialize, so the handler it replaces, and later
        // forwards to, is whatever default is in place at that point.
        installExceptionHandler();

        //store the static settings for optional removal of articles
        AppUtils.articleRemovalEnabled = PrefsUtil.getPreferences(this)
                .getBoolean("ignoreArticles", true);

        AppRater.recordLaunch(this);
    }

    public final void installExceptionHandler() {
        // The previous default handler is kept so that anything not filtered out can be forwarded
        // to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Taken from the calling thread, so this must be called on the main thread, as onCreate
        // does, for the background-thread filter below to work.
        mainThreadId = Thread.currentThread().getId();

        //catch all exceptions
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        // known harmless exceptions from background threads are swallowed
                        if (ex != null && thread.getId() != mainThreadId
                                && ex.getStackTrace() != null && ex.getStackTrace().length > 0) {
                            // Each rule matches either the first stack frame or the message text;
                            // a match returns, and the exception goes no further.
                            try {
                                String stackTrace = ex.getStackTrace()[0].toString();
                                if (stackTrace.contains("com.google.android.gms")
                                        && ex.getMessage() != null) {
                                    if (ex.getMessage().contains("Results have already been set")) {
                                        return;
                                    }
                                }
                                if (ex.getMessage() != null && (ex.getMessage().contains("com.google.android.gms.measurement.AppMeasurementReceiver")
                                            || ex.getMessage().contains("com.google.android.gms.cast.framework.ReconnectionService")
                                        || ex.getMessage().contains("com.google.android.gms.measurement.AppMeasurementService"))) {
                                        //ignore
                                        return;
                                }
                                if (ex.getMessage() != null && ex.getMessage().contains("Error receiving broadcast Intent")
                                        && ex.getMessage().contains("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED")) {
                                    //ignore
                                    return;
                                }
                            } catch (Throwable t) {
                                // fall through to the default handler
                            }
                        }
                        // With no previous handler, an unfiltered exception is dropped here
                        // without further handling.
                        if (defaultExceptionHandler != null) {
                            defaultExceptionHandler.uncaughtException(thread, ex);
                        }
                    }
                }
        );
    }

    public boolean isInBackground() {
        return this.inBackground;
    }

    /**
     * On API 26+ a started service may keep running while the app is in the background only in
     * the foreground, with its notification.
     */
    public boolean needsForegroundStart() {
        return this.inBackground;
    }

    /**
     * True only in the player package that AppUtils names; this build's package never matches it.
     */
    public boolean isPlayerPackage() {
        return AppUtils.PLAYER_PACKAGE.equals(getPackageName());
    }

    /** Per-activity service helper; this build has none. */
    public ServiceHelper getServiceHelper() {
        return null;
    }

    public boolean checkCarConnection() {
        // Example: a connection recorded at 1,000,000 and checked at 1,090,000 gives a gap of
        // 90,000 ms and true; checked at 1,130,000 the gap is 130,000 and the result is false. A
        // negative gap, from a clock moved back, also gives false.
        long time = System.currentTimeMillis();
        long gap = (time - carConnectedTime);

        // the car connection counts only if it was made within the last two minutes
        boolean result =  (carConnected && (gap <= 120000) && (gap >= 0));

        if(Logger2.enabled) {

            Logger2.log("Connection check with car bluetooth: ["+carConnected+"] time: ["+time+"] connected time: ["+carConnectedTime+"]" +
                    " gap: ["+(gap/1000L)+" seconds], final result: [" + result + "]");
        }

        // Every call consumes the record, so a second check after a successful one returns false
        // until setCarConnection is called again.
        carConnectedTime = -1;
        carConnected = false;

        // The analytics event carries the gap in whole seconds, 90 in the example above, and is
        // logged only when name and address are both non-empty.
        if(result && !TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceAddress)) {
            Analytics.logEvent("bluetooth_car", deviceAddress, deviceName, (gap/1000L));
        }

        return result;
    }

    public void setCarConnection(long carConnectedTime, boolean carConnected, String deviceName, String deviceAddress) {
        // BluetoothReceiver calls this with the current time when a car connects, and with -1,
        // false and nulls when the remembered car disconnects.
        this.carConnectedTime = carConnectedTime;
        this.carConnected = carConnected;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
    }
}
