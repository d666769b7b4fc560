/*
 * Keeps the player's home-screen widgets in step with playback. Updates from the widget host go
 * through requestUpdate. On Android O and later it hands them to a running MusicService, or runs
 * LoadStateTask to rebuild the views from the private "music" preferences. On older versions it
 * sends a widget_update command intent to the service. LoadStateTask draws text and buttons first,
 * and ArtworkCallback draws again with the cover once the image loader reports back. The service
 * pushes changes through refresh, which runs UpdateTask on its own thread and cancels any
 * unfinished earlier one. Every path picks a size from the widget options, a layout from that
 * size, and fills it through updateViews.
 */
package dall.studio.Dall.Player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import unnamed.Logger2;
import unnamed.MediaStoreQueries;
import unnamed.DrawableRes;
import unnamed.BackgroundTask;
import unnamed.ViewIds;
import unnamed.LayoutIds;
import unnamed.ThreadPools;
import unnamed.StringRes;
import unnamed.PlaybackState;
import unnamed.ImageLoader2;
import unnamed.RepeatMode;
import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.PriorityThread;

public class MusicWidget extends AppWidgetProvider {

    /**
     * Lazily created shared object from getInstance; the system makes its own receiver instances
     * for broadcasts, so pendingTask is shared only among callers that go through getInstance.
     */
    public static MusicWidget instance;

    /**
     * Byte budget worked out on the first artwork scale as 4 times screen width times height; -1
     * means not yet computed. For a 1080×1920 screen that is 8,294,400, so the 800 KiB cap in
     * updateViews is the smaller value and wins.
     */
    public static int bitmapLimit = -1;

    /**
     * Last UpdateTask started by refreshWidgets, kept so that a newer refresh can cancel it before
     * starting its own.
     */
    public PriorityThread pendingTask;

    /**
     * Locking on the class makes concurrent first calls end up with one object.
     */
    public static MusicWidget getInstance() {
        synchronized (MusicWidget.class) {
            if (instance == null) instance = new MusicWidget();
            return instance;
        }
    }

    /**
     * Rebuilds widgets without a live service from the stored playback state; runInBackground
     * fills the snapshot fields that onPostExecute later hands to ArtworkCallback.
     */
    public static class LoadStateTask extends BackgroundTask<Void, Void, Void> {

        /**
         * Held weakly so a queued task does not keep the context alive; each step returns early
         * once it has been cleared.
         */
        public final WeakReference<Context> contextRef;

        public final int[] widgetIds;

        /**
         * Stays null when the stored queue is empty or no stored id matches a found song, which
         * makes updateViews show the placeholder.
         */
        public Song currentSong = null;

        public int queueLength = 0, currentIndex = 0;

        public RepeatMode repeatMode;

        public boolean shuffle;

        /**
         * Created up front with the context so onPostExecute can start the cover load without
         * looking the context up again.
         */
        public final ImageLoader2 artLoader;

        public LoadStateTask(Context context, int[] widgetIds) {
            super(9);
            this.contextRef = new WeakReference<>(context);
            this.widgetIds = widgetIds;
            this.artLoader = new ImageLoader2(context);
        }

        @Override
        public Void runInBackground(Void... params) {
            final Context context = this.contextRef.get();
            if (context == null || this.widgetIds == null || this.widgetIds.length == 0) {
                return null;
            }
            // "playing" holds the current song id, defaulting to -1 when absent, and "queue" holds
            // the queue as space-separated ids.
            final SharedPreferences prefs = context.getSharedPreferences("music", Context.MODE_PRIVATE);
            final long currentSongId = prefs.getLong("playing", -1);
            this.repeatMode = RepeatMode.fromValue(prefs.getInt("repeat", RepeatMode.REPEAT_NONE.getValue()));
            this.shuffle = prefs.getBoolean("shuffle", false);
            final String queueIds = prefs.getString("queue", null);
            if (!TextUtils.isEmpty(queueIds)) {
                // For example "12 7 30" splits into three ids; with "playing" equal to 7 the loop
                // sets currentIndex to 1. queueLength counts every stored id, including ones the
                // media query did not return.
                final String[] songIds = queueIds.split(Character.toString(' '));
                final Map<String, Song> resultMap = MediaStoreQueries.getSongsByIds(context.getContentResolver(), songIds);
                final String currentSongIdStr = Long.toString(currentSongId);
                this.queueLength = songIds.length;
                for (int i = 0; i < this.queueLength; i++) {
                    final String id = songIds[i];
                    final Song song = resultMap.get(id);
                    // An id counts only when the media store returned a song for it and it equals
                    // the playing id; with no match currentIndex stays 0 and currentSong null.
                    if (song != null && currentSongIdStr.equals(id)) {
                        this.currentIndex = i;
                        this.currentSong = song;
                        break;
                    }
                }
            }
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            for (final int id : this.widgetIds) {
                final WidgetSize size = resolveSize(widgetManager, id);
                final int layoutId = getLayoutId(size);
                final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
                // hasArtwork false leaves the image view as the layout has it; without a service
                // there is no live playback state, so STATE_NONE is passed.
                applyViews(context, views, size, false, null, this.queueLength, this.currentIndex, this.currentSong, PlaybackState.STATE_NONE, this.shuffle, this.repeatMode);
                widgetManager.updateAppWidget(id, views);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            final Context context = this.contextRef.get();
            // The cover is loaded only when a song was found and the "showArtwork" setting, true
            // by default, is on; the callback gets the same snapshot so it can draw again without
            // a service.
            if (context != null && this.currentSong != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showArtwork", true)) {
                this.artLoader.displaySongWithDrawable(this.currentSong, null, new ArtworkCallback(context, this.currentSong, this.widgetIds, this.queueLength, this.currentIndex, this.shuffle, this.repeatMode), null, null, false);
            }
        }
    }

    /**
     * Receives the cover load result and redraws every widget; a failed load passes null, which
     * with hasArtwork true makes updateViews show the default image.
     */
    public static class ArtworkCallback extends ImageLoader2.LoadCallback {

        public final WeakReference<Context> contextRef;

        public final Song song;

        public final int[] widgetIds;

        public int queueSize, position;

        public RepeatMode repeatMode;

        public boolean shuffle;

        public ArtworkCallback(Context context, Song song, int[] widgetIds, int queueSize, int position, boolean shuffle, RepeatMode repeatMode) {
            this.contextRef = new WeakReference<>(context);
            this.song = song;
            this.widgetIds = widgetIds;
            this.queueSize = queueSize;
            this.position = position;
            this.shuffle = shuffle;
            this.repeatMode = repeatMode;
        }

        @Override
        public void onLoadFailed() {
            super.onLoadFailed();
            pushBitmap(null);
        }

        @Override
        public void onLoadSuccess(Bitmap result) {
            super.onLoadSuccess(result);
            pushBitmap(result);
        }

        /**
         * When the service is running by the time the image arrives, its live queue, shuffle and
         * repeat values replace the snapshot. The update is dropped if the service is now on a
         * different song, so a slow load does not paint an old cover over a newer track. Without a
         * service the snapshot values are drawn with STATE_NONE.
         */
        public final void pushBitmap(Bitmap result) {
            final Context context = this.contextRef.get();
            if (context == null || this.widgetIds == null || this.widgetIds.length == 0) {
                return;
            }
            final MusicService service = BaseApplication.getMusicService();
            if (service != null) {
                final List<Song> queue = service.getQueue();
                this.position = service.getQueueIndex();
                // An index outside the queue, such as -1 or any index into an empty queue, gives
                // null and the update is dropped.
                final Song current = this.position >= 0 && this.position < queue.size() ? queue.get(this.position) : null;
                if (current == null || current.id != song.id) return;
                this.queueSize = queue.size();
                this.shuffle = service.isShuffleEnabled();
                this.repeatMode = service.getRepeatMode();
            }
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            for (final int id : this.widgetIds) {
                final WidgetSize size = resolveSize(widgetManager, id);
                final int layoutId = getLayoutId(size);
                final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
                applyViews(context, views, size, true, result, this.queueSize, this.position, this.song, service != null ? service.getState() : PlaybackState.STATE_NONE, this.shuffle, this.repeatMode);
                widgetManager.updateAppWidget(id, views);
            }
        }
    }

    /**
     * Option bundles exist only from Jelly Bean on, so older versions always get NORMAL. Below a
     * minimum height of 110 dp the widget is one row: THIN under 250 dp wide, NORMAL otherwise;
     * taller widgets are FULL. For example 200×100 gives THIN, 300×100 NORMAL and 300×180 FULL.
     * Missing keys read as 0, so a bundle without them gives THIN.
     */
    public static WidgetSize getWidgetSize(AppWidgetManager appWidgetManager, int appWidgetId) {
        WidgetSize size = WidgetSize.NORMAL;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return size;
        final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        if (options != null) {
            final int widthRes = options.getInt("appWidgetMinWidth");
            final int heightRes = options.getInt("appWidgetMinHeight");
            if (heightRes < 110) {
                size = widthRes < 250 ? WidgetSize.THIN : WidgetSize.NORMAL;
            } else {
                size = WidgetSize.FULL;
            }
        }
        return size;
    }

    /**
     * NORMAL, and any value not matched below, uses the default widget layout.
     */
    public static int layoutFor(WidgetSize size) {
        int layoutId = LayoutIds.widget;
        if (size == WidgetSize.FULL) {
            layoutId = LayoutIds.widget_full;
        } else if (size == WidgetSize.THIN) {
            layoutId = LayoutIds.widget_thin;
        }
        return layoutId;
    }

    /**
     * Two branches. An empty queue or a null song gives placeholder text, a play icon, the default
     * image and buttons that all open MainActivity. Otherwise the song text, optional artwork and
     * command intents are applied. THIN layouts get no shuffle or loop binding, and only FULL
     * touches the extra text1 view.
     */
    public static void updateViews(Context context, RemoteViews views, WidgetSize size, boolean hasArtwork,
                             Bitmap artwork, int queueSize, int position, Song currentSong, PlaybackState state,
                             boolean shuffleOn, RepeatMode repeatMode) {
        if (queueSize == 0 || currentSong == null) {
            views.setViewVisibility(ViewIds.text, View.INVISIBLE);
            if (size == WidgetSize.FULL) views.setViewVisibility(ViewIds.text1, View.INVISIBLE);
            views.setTextViewText(ViewIds.name, context.getText(StringRes.widget_initial_text));
            views.setImageViewResource(ViewIds.play, DrawableRes.widget_play);
            views.setImageViewResource(ViewIds.image, size == WidgetSize.FULL ? DrawableRes.img_widget : DrawableRes.img_album);
            // A single PendingIntent, with request code 0, serves the whole widget and every
            // button, so any tap while nothing is queued opens the main screen.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
            views.setOnClickPendingIntent(ViewIds.widget, pendingIntent);
            views.setOnClickPendingIntent(ViewIds.play, pendingIntent);
            views.setOnClickPendingIntent(ViewIds.back, pendingIntent);
            if (size != WidgetSize.THIN) views.setOnClickPendingIntent(ViewIds.shuffle, pendingIntent);
            views.setOnClickPendingIntent(ViewIds.next, pendingIntent);
            if (size != WidgetSize.THIN) views.setOnClickPendingIntent(ViewIds.loop, pendingIntent);
        } else {
            views.setViewVisibility(ViewIds.text, View.VISIBLE);
            if (size == WidgetSize.FULL) views.setViewVisibility(ViewIds.text1, View.VISIBLE);
            views.setTextViewText(ViewIds.name, currentSong.title);
            final StringBuilder sb = new StringBuilder();
            // The artist falls back to the unknown_artist string when empty or the literal
            // "<unknown>". For position 2 in a queue of 12, NORMAL shows "Artist • Album • 3/12",
            // dropping the album part when it is empty. THIN and FULL show "Artist • Album", and
            // FULL puts "3/12" in text1.
            sb.append(!TextUtils.isEmpty(currentSong.artist) && !"<unknown>".equals(currentSong.artist) ? currentSong.artist : context.getString(StringRes.unknown_artist));
            if (size == WidgetSize.NORMAL) {
                sb.append(" • ");
                if (!TextUtils.isEmpty(currentSong.album)) sb.append(currentSong.album).append(" • ");
                sb.append(position + 1).append("/").append(queueSize);
            } else if (!TextUtils.isEmpty(currentSong.album)) {
                sb.append(" • ");
                sb.append(currentSong.album);
            }
            views.setTextViewText(ViewIds.text, sb.toString());
            if (size == WidgetSize.FULL) views.setTextViewText(ViewIds.text1, (position + 1) + "/" + queueSize);
            // With hasArtwork false the image view is not touched, so a text-only update keeps a
            // cover set earlier; true with a null bitmap resets it to the default image.
            if (hasArtwork) {
                if (artwork == null) {
                    views.setImageViewResource(ViewIds.image, size == WidgetSize.FULL ? DrawableRes.img_widget : DrawableRes.img_album);
                } else {
                    Bitmap bitmap = artwork;
                    Bitmap scaled = null;
                    try {
                        //make sure the bitmap is square
                        if (size != WidgetSize.FULL && Math.abs(bitmap.getHeight() - bitmap.getWidth()) > 0.01 * bitmap.getWidth()) {
                            // Crops only outside FULL, and only when height and width differ by
                            // more than 1% of the width, taking the centred square of side
                            // min(w,h). For 400×300, dim is 300, the x offset is (400-300)/2 = 50
                            // and y is 0. The integer division runs before 0.5 is added, so the
                            // cast just truncates.
                            final int dim = Math.min(bitmap.getHeight(), bitmap.getWidth());
                            bitmap = Bitmap.createBitmap(bitmap, (int) (0.5 + (bitmap.getWidth() - dim) / 2),
                                    (int) (0.5 + (bitmap.getHeight() - dim) / 2), dim, dim);
                        }
                        if (bitmap != null) {
                            //limit bitmap size
                            if (bitmapLimit == -1) {
                                bitmapLimit = 4 * context.getResources().getDisplayMetrics().widthPixels * context.getResources().getDisplayMetrics().heightPixels;
                            }
                            // The bitmap travels inside the RemoteViews to the widget host, so its
                            // size is capped at the smaller of 800 KiB (819,200 bytes) and
                            // bitmapLimit.
                            final int limit = Math.min(800 * 1024, bitmapLimit);
                            scaled = AppUtils.scaleBitmapToBytes(bitmap, limit);
                            // the intermediate square copy is not needed any more
                            if (bitmap != artwork && bitmap != scaled) bitmap.recycle();
                        }
                    } catch (final Throwable err) {
                        // Any error, including running out of memory, is logged and leaves scaled
                        // null, so the default image is shown instead; out of memory also requests
                        // a garbage collection.
                        Logger2.logError(err);
                        if (err instanceof OutOfMemoryError) System.gc();
                    }
                    if (scaled != null) {
                        views.setImageViewBitmap(ViewIds.image, scaled);
                    } else {
                        views.setImageViewResource(ViewIds.image, size == WidgetSize.FULL ? DrawableRes.img_widget : DrawableRes.img_album);
                    }
                }
            }
            // Tapping the widget body opens PlayerActivity for the current song. REORDER_TO_FRONT
            // brings an existing instance forward, and FLAG_UPDATE_CURRENT replaces the extras of
            // an earlier PendingIntent with the same request code, so the song extra stays
            // current.
            final Intent intent = new Intent(context, PlayerActivity.class);
            AppUtils.putParcelableExtra(intent, "song", currentSong);
            intent.putExtra("PULSAR.REFERRER_NAME", "music widget");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            final PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(ViewIds.widget, activity);
            if (size != WidgetSize.THIN) {
                views.setImageViewResource(ViewIds.shuffle, shuffleOn ? DrawableRes.widget_shuffle : DrawableRes.widget_shuffle_off);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    views.setContentDescription(ViewIds.shuffle, context.getText(shuffleOn ? StringRes.shuffle_on : StringRes.shuffle_off));
                }
                // Each button gets its own code and command name from createCommandIntent, so the
                // service can tell the taps apart.
                views.setOnClickPendingIntent(ViewIds.shuffle, MusicService.createCommandIntent(context, 105, "widget_shuffle"));
            }
            views.setOnClickPendingIntent(ViewIds.back, MusicService.createCommandIntent(context, 103, "back"));
            views.setOnClickPendingIntent(ViewIds.next, MusicService.createCommandIntent(context, 102, "next"));
            // The play button acts as a toggle: while the state is active it shows pause and sends
            // "pause", otherwise it shows play and sends "widget_play".
            if (PlaybackState.isActive(state)) {
                views.setImageViewResource(ViewIds.play, DrawableRes.widget_pause);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    views.setContentDescription(ViewIds.play, context.getText(StringRes.pause));
                }
                views.setOnClickPendingIntent(ViewIds.play, MusicService.createCommandIntent(context, 101, "pause"));
            } else {
                views.setImageViewResource(ViewIds.play, DrawableRes.widget_play);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    views.setContentDescription(ViewIds.play, context.getText(StringRes.play));
                }
                views.setOnClickPendingIntent(ViewIds.play, MusicService.createCommandIntent(context, 107, "widget_play"));
            }
            if (size != WidgetSize.THIN) {
                // repeatMode must not be null here, since switching on a null enum throws; values
                // not listed leave the loop icon as the layout has it.
                switch (repeatMode) {
                    case REPEAT_NONE: {
                        views.setImageViewResource(ViewIds.loop, DrawableRes.widget_loop_off);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            views.setContentDescription(ViewIds.loop, context.getText(StringRes.repeat_off));
                        }
                        break;
                    }
                    case REPEAT_ONE: {
                        views.setImageViewResource(ViewIds.loop, DrawableRes.widget_loop_one);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            views.setContentDescription(ViewIds.loop, context.getText(StringRes.repeat_one));
                        }
                        break;
                    }
                    case REPEAT_ALL: {
                        views.setImageViewResource(ViewIds.loop, DrawableRes.widget_loop);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            views.setContentDescription(ViewIds.loop, context.getText(StringRes.repeat_all));
                        }
                        break;
                    }
                    default:
                        break;
                }
                views.setOnClickPendingIntent(ViewIds.loop, MusicService.createCommandIntent(context, 106, "widget_repeat"));
            }
        }
    }

    /**
     * resolveSize, getLayoutId and applyViews pass straight through, and the tasks call them
     * rather than the underlying methods.
     */
    public static WidgetSize resolveSize(AppWidgetManager appWidgetManager, int appWidgetId) {
        return getWidgetSize(appWidgetManager, appWidgetId);
    }

    public static int getLayoutId(WidgetSize size) {
        return layoutFor(size);
    }

    public static void applyViews(Context context, RemoteViews views, WidgetSize size, boolean hasArtwork,
                                  Bitmap artwork, int queueSize, int position, Song currentSong, PlaybackState state,
                                  boolean shuffleOn, RepeatMode repeatMode) {
        updateViews(context, views, size, hasArtwork, artwork, queueSize, position, currentSong, state, shuffleOn, repeatMode);
    }

    /**
     * Asks for the ids bound to this provider's runtime class. Any failure is logged and gives
     * null, so callers must handle null as well as an empty array.
     */
    public final int[] getWidgetIds(Context context) {
        int[] ids = null;
        try {
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ids = widgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
        } catch (final Throwable err) {
            Logger2.logError(err);
        }
        return ids;
    }

    public boolean hasWidgets(Context context) {
        final int[] ids = getWidgetIds(context);
        return ids != null && ids.length > 0;
    }

    /**
     * Starting a service from the background is restricted from Android O on, so there the live
     * service is used directly, or LoadStateTask reads the stored state when none is running.
     * Older versions send the ids to the service as a widget_update command.
     */
    public final void requestUpdate(Context context, int[] appWidgetIds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final MusicService service = BaseApplication.getMusicService();
            if (service != null) {
                service.handleWidgetUpdate(appWidgetIds);
            } else {
                // The application context is passed so the weakly held context outlives this
                // broadcast.
                final LoadStateTask task = new LoadStateTask(context.getApplicationContext(), appWidgetIds);
                task.executeOnExecutor(ThreadPools.EXECUTOR);
            }
        } else {
            final Intent intent = new Intent(context, MusicService.class);
            intent.setAction("dall.studio.Dall.Player.cmd");
            intent.putExtra("command", "widget_update");
            intent.putExtra("widget_ids", appWidgetIds);
            context.startService(intent);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize can change the size class and so the layout, hence the immediate redraw; the
        // new bounds are then logged for analytics, which needs Jelly Bean options and a non-null
        // bundle.
        requestUpdate(context, new int[] { appWidgetId });
        if (newOptions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
        final int minWidth = newOptions.getInt("appWidgetMinWidth");
        final int maxWidth = newOptions.getInt("appWidgetMaxWidth");
        final int minHeight = newOptions.getInt("appWidgetMinHeight");
        final int maxHeight = newOptions.getInt("appWidgetMaxHeight");
        final String value = MessageFormat.format("width min {0} max {1} height min {2} max {3}", minWidth, maxWidth, minHeight, maxHeight);
        Analytics.logEvent("widget", "widget resize", value);
        if (Logger2.enabled) Logger2.log("Widget size: " + value);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every periodic or host-triggered update goes through the same path as a resize.
        requestUpdate(context, appWidgetIds);
    }

    /**
     * The service also serves as the Context used to find the widget ids.
     */
    public void refresh(MusicService service, boolean hasArtwork, Bitmap artwork) {
        if (service == null) return;
        refreshWidgets(service, getWidgetIds(service), hasArtwork, artwork);
    }

    /**
     * Null or empty ids do nothing. An unfinished earlier task is cancelled so that only the
     * newest state finishes writing; the cancelled task checks for this between widgets and before
     * each push.
     */
    public void refreshWidgets(MusicService service, int[] appWidgetIds, boolean hasArtwork, Bitmap artwork) {
        if (service == null) return;
        if (appWidgetIds != null && appWidgetIds.length != 0) {
            if (pendingTask != null && !pendingTask.isFinished()) pendingTask.cancel();
            pendingTask = new UpdateTask(service, appWidgetIds, hasArtwork, artwork);
            pendingTask.start();
        }
    }

    /**
     * Redraws widgets from the service's live state on its own thread; the service is held weakly
     * so a pending task does not keep it alive.
     */
    public static class UpdateTask extends PriorityThread {

        public final int[] widgetIds;

        public final boolean withArtwork;

        public final WeakReference<MusicService> serviceRef;

        public Bitmap artwork;

        public UpdateTask(MusicService service, int[] widgetIds, boolean withArtwork, Bitmap artwork) {
            super(9);
            this.serviceRef = new WeakReference<>(service);
            this.widgetIds = widgetIds;
            this.withArtwork = withArtwork;
            this.artwork = artwork;
        }

        @Override
        public void doWork() {
            final MusicService service = this.serviceRef.get();
            if (service != null) {
                final AppWidgetManager widgetManager = AppWidgetManager.getInstance(service);
                for (final int id : this.widgetIds) {
                    // Stops between widgets once a newer refresh has cancelled this task.
                    if (this.isCancelled()) return;
                    updateWidget(widgetManager, id, service, this.withArtwork, this.artwork);
                }
            }
            // Drops the bitmap reference once the work is done, including when the service was
            // already gone.
            this.artwork = null;
        }

        public final void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId,
                                  MusicService service, boolean hasArtwork, Bitmap artwork) {
            final WidgetSize size = resolveSize(appWidgetManager, appWidgetId);
            final int layoutId = getLayoutId(size);
            // An error on one widget is logged and the loop goes on to the next.
            try {
                final RemoteViews views = new RemoteViews(service.getPackageName(), layoutId);
                fillViews(service, views, size, hasArtwork, artwork);
                if (!this.isCancelled()) appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (final Throwable err) {
                Logger2.logError(err);
            }
        }

        public final void fillViews(MusicService service, RemoteViews views, WidgetSize size,
                               boolean hasArtwork, Bitmap artwork) {
            // A position out of range falls back to 0; for example index -1 in a 5-song queue
            // shows the first song as 1/5. A null or empty queue leaves size 0 and no song, which
            // selects the placeholder branch.
            int position = service.getQueueIndex();
            final List<Song> queue = service.getQueue();
            int queueSize = 0;
            Song currentSong = null;
            if (queue != null && !queue.isEmpty()) {
                queueSize = queue.size();
                if (position < 0 || position >= queueSize) position = 0;
                currentSong = queue.get(position);
            }
            applyViews(service, views, size, hasArtwork, artwork, queueSize, position,
                    currentSong, service.getState(), service.isShuffleEnabled(), service.getRepeatMode());
        }
    }

    /**
     * Size class picked by getWidgetSize from the widget's minimum width and height; it selects
     * both the layout and which views updateViews fills.
     */
    public enum WidgetSize {
        NORMAL, THIN, FULL
    }
}
