/*
 * Builds and refreshes the media-style playback notification for MusicService, keeping one
 * NotificationCompat.Builder between calls. createNotification sets up the builder on first use,
 * then fills five actions (shuffle, previous, play or pause, next, repeat), the text, media style,
 * chronometer and color. updateNotification, resetArtwork and setArtwork change only parts of that
 * builder and rebuild it, returning null when no builder exists yet. clearNotification drops the
 * builder, so the next createNotification starts fresh. Every notification built here then goes
 * through applyPlayingState.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.core.app.NotificationCompat;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

@SuppressLint("RestrictedApi")
@TargetApi(Build.VERSION_CODES.N)
public class MusicNotificationManager extends NotificationProvider {


    /**
     * Theme id and accent color last resolved by resolveAccentColor; -1 in either field means
     * nothing has been resolved yet.
     */
    public int cachedThemeId = -1;
    public int cachedAccentColor = -1;
/**
 * Shared by all methods here. It is null before the first createNotification and after
 * clearNotification, and the partial update methods then return null.
 */
public NotificationCompat.Builder notificationBuilder;


    @Override
    public void clearNotification() {
        // Dropping the builder makes the next createNotification redo the one-time setup,
        // including the placeholder large icon.
        notificationBuilder =null;
    }

    @Override
    public Notification createNotification(MusicService service, MediaSessionCompat.Token sessionToken, boolean updateArt, Album album, Song song, boolean playing) {
        PendingIntent broadcastPlayIntent = service.getCommandIntent(100, "play");
        PendingIntent broadcastPauseIntent = service.getCommandIntent(101, "pause");
        PendingIntent broadcastDeviceControlNextIntent = service.getCommandIntent(102, "next");
        PendingIntent broadcastDeviceControlPrevIntent = service.getCommandIntent(103, "back");
        PendingIntent stopIntent = service.getCommandIntent(104, "close");
        PendingIntent shuffleIntent = service.getCommandIntent(105, "widget_shuffle");
        PendingIntent repeatIntent = service.getCommandIntent(106, "widget_repeat");
        final PendingIntent pendingIntent = getContentIntent(service, album, song);

        long mStartTime = SystemClock.elapsedRealtime() - service.getPlayerPosition();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        final boolean mShowAlbumArtOnLockScreen = preferences.getBoolean("showArtwork", true);

        // One-time setup: small icon, colorized, hidden timestamp, transport category, high
        // priority, public visibility and the img_notify placeholder art, which later artwork
        // calls replace.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(service.getApplicationContext(), getChannelId(service));
            notificationBuilder.setSmallIcon(DrawableRes.notification_icon);
            notificationBuilder.setColorized(true);
            notificationBuilder.setShowWhen(false);

            notificationBuilder.setCategory("transport");
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            Bitmap largeIcon = BitmapFactory.decodeResource(service.getResources(), DrawableRes.img_notify);
            notificationBuilder.setLargeIcon(largeIcon);

        } else  {
            // On reuse the old actions are removed, so the five addAction calls below do not
            // append to the previous set.
            notificationBuilder.mActions.clear();
        }
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDeleteIntent(stopIntent);
        final boolean shuffled = service.isShuffleEnabled();
        final int shuffleRes = shuffled ? DrawableRes.notification_shuffle : DrawableRes.notification_shuffle_off;
        final int shuffleLabelRes = shuffled ? StringRes.shuffle_on : StringRes.shuffle_off;
        // The action order is fixed: 0 shuffle, 1 previous, 2 play or pause, 3 next, 4 repeat.
        // updateNotification replaces slots 0, 2 and 4 by index.
        notificationBuilder.addAction(new NotificationCompat.Action(shuffleRes, service.getText(shuffleLabelRes), shuffleIntent));
        notificationBuilder.addAction(new NotificationCompat.Action(DrawableRes.notification_back_normal, service.getText(StringRes.previous), broadcastDeviceControlPrevIntent));

        if (playing) {
            notificationBuilder.addAction(new NotificationCompat.Action(DrawableRes.notification_pause_normal, service.getText(StringRes.pause), broadcastPauseIntent));
        } else {
            notificationBuilder.addAction(new NotificationCompat.Action(DrawableRes.notification_play_normal, service.getText(StringRes.play), broadcastPlayIntent));
        }

        notificationBuilder.addAction(new NotificationCompat.Action(DrawableRes.notification_next_normal, service.getText(StringRes.next), broadcastDeviceControlNextIntent));
        int repeatModeRes;
        int repeatModeResStr;
        // Any repeat mode other than REPEAT_ONE and REPEAT_ALL falls to the default branch and
        // shows repeat off.
        switch (service.getRepeatMode()) {
            default:
                repeatModeRes = DrawableRes.notification_loop_off;
                repeatModeResStr = StringRes.repeat_off;
                break;
            case REPEAT_ONE:
                repeatModeRes = DrawableRes.notification_loop_one;
                repeatModeResStr = StringRes.repeat_one;
                break;
            case REPEAT_ALL:
                repeatModeRes = DrawableRes.notification_loop;
                repeatModeResStr = StringRes.repeat_all;
                break;
        }
        notificationBuilder.addAction(new NotificationCompat.Action(repeatModeRes, service.getText(repeatModeResStr), repeatIntent));

        notificationBuilder.setSubText(song.album);
        notificationBuilder.setContentTitle(song.title);
        // An artist stored as the literal "<unknown>" is shown with the localized unknown_artist
        // string instead.
        String artistName = ("<unknown>".equals(song.artist)) ? service.getString(StringRes.unknown_artist) : song.artist;
        notificationBuilder.setContentText(artistName);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        // The compact view shows indices 1, 2 and 3: previous, play or pause, and next.
        style.setShowActionsInCompactView(1, 2, 3);
        if (sessionToken != null) {
            style.setMediaSession(sessionToken);
        }

        notificationBuilder.setStyle(style);

        // Chronometer start time is derived from the current playback position
        if (playing && (!service.isGaplessPlayer() || PreferenceManager.getDefaultSharedPreferences(service).getFloat("speed", 1.0f) == 1.0f)) {
            // differenceInTime works out to the player position, so "when" is set that far in the
            // past. At a position of 30000 ms the chronometer starts at 0:30. The chronometer
            // counts in real time, so it is used only while playing and when the player is not
            // gapless or the stored speed is exactly 1.0.
            long differenceInTime = SystemClock.elapsedRealtime() - mStartTime;
            notificationBuilder.setWhen(System.currentTimeMillis() - differenceInTime);
            notificationBuilder.setUsesChronometer(true);
        } else {
            notificationBuilder.setWhen(0);
            notificationBuilder.setUsesChronometer(false);
        }

        if (mShowAlbumArtOnLockScreen && updateArt) {
            // Art is requested only when showArtwork is enabled and the caller asks for it. The
            // notification built below still carries the current large icon.
            service.loadAlbumArtForSong(song, album);
        }

        // A color is set only below Android O: the custom theme accent when a custom theme is
        // enabled, otherwise the current theme's colorAccent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (ThemeUtils2.isCustomThemeEnabled(service)) {
                notificationBuilder.setColor(ThemeUtils2.getAccentColor(service));
            } else {
                notificationBuilder.setColor(resolveAccentColor(service));
            }
        }

        final Notification mNotification = notificationBuilder.build();

        // The same applyPlayingState step follows every build in this class.
        applyPlayingState(mNotification, playing);

        return mNotification;
    }

    @Override
    public Notification updateNotification(MusicService service, boolean playing) {
        Notification notification = null;
        if (notificationBuilder != null) {
            final boolean shuffled = service.isShuffleEnabled();
            final int shuffleRes = shuffled ? DrawableRes.notification_shuffle : DrawableRes.notification_shuffle_off;
            final int shuffleLabelRes = shuffled ? StringRes.shuffle_on : StringRes.shuffle_off;
            NotificationCompat.Action shuffleAction = notificationBuilder.mActions.get(0);
            notificationBuilder.mActions.set(0, new NotificationCompat.Action(shuffleRes, service.getText(shuffleLabelRes), shuffleAction.getActionIntent()));
            if (playing) {
                // Pause
                PendingIntent broadcastPauseIntent = service.getCommandIntent(101, "pause");
                notificationBuilder.mActions.set(2 /*Play position*/, new NotificationCompat.Action(DrawableRes.notification_pause, service.getText(StringRes.pause), broadcastPauseIntent));
            } else {
                // Play
                PendingIntent broadcastPlayIntent = service.getCommandIntent(100, "play");
                notificationBuilder.mActions.set(2 /*Play position*/, new NotificationCompat.Action(DrawableRes.notification_play, service.getText(StringRes.play), broadcastPlayIntent));
            }


            final int repeatModeRes;
            final int repeatModeResStr;
            switch (service.getRepeatMode()) {
                default:
                    repeatModeRes = DrawableRes.notification_loop_off;
                    repeatModeResStr = StringRes.repeat_off;
                    break;
                case REPEAT_ONE:
                    repeatModeRes = DrawableRes.notification_loop_one;
                    repeatModeResStr = StringRes.repeat_one;
                    break;
                case REPEAT_ALL:
                    repeatModeRes = DrawableRes.notification_loop;
                    repeatModeResStr = StringRes.repeat_all;
                    break;
            }
            // Repeat
            NotificationCompat.Action repeatAction = notificationBuilder.mActions.get(4);
            notificationBuilder.mActions.set(4 /*Repeat position*/, new NotificationCompat.Action(repeatModeRes, service.getText(repeatModeResStr), repeatAction.getActionIntent()));

            if (playing && (!service.isGaplessPlayer() || PreferenceManager.getDefaultSharedPreferences(service).getFloat("speed", 1.0f) == 1.0f)) {
                // The same chronometer computation as in createNotification, redone with the
                // current position.
                long mStartTime = SystemClock.elapsedRealtime() - service.getPlayerPosition();
                long differenceInTime = SystemClock.elapsedRealtime() - mStartTime;
                notificationBuilder.setWhen(System.currentTimeMillis() - differenceInTime);
                notificationBuilder.setUsesChronometer(true);
            } else {
                notificationBuilder.setWhen(0);
                notificationBuilder.setUsesChronometer(false);
            }

            notification = notificationBuilder.build();
            applyPlayingState(notification, playing);
        }
        return notification;
    }

    @Override
    public Notification resetArtwork(MusicService service, int notificationId) {
        Notification notification = null;
        if (notificationBuilder != null) {
            // Puts the img_notify placeholder back. The playing flag passed to applyPlayingState
            // comes from PlaybackState.isActive on the service state.
            Bitmap largeIcon = BitmapFactory.decodeResource(service.getResources(), DrawableRes.img_notify);
            notificationBuilder.setLargeIcon(largeIcon);
            notification = notificationBuilder.build();
            applyPlayingState(notification, PlaybackState.isActive(service.getState()));
        }
        return notification;
    }

    @Override
    public Notification setArtwork(MusicService service, Bitmap bitmap) {
        Notification notification = null;
        if (notificationBuilder != null) {
            // The given bitmap becomes the large icon; if no builder exists, nothing changes and
            // null is returned.
            notificationBuilder.setLargeIcon(bitmap);
            notification = notificationBuilder.build();
            applyPlayingState(notification, PlaybackState.isActive(service.getState()));
        }
        return notification;
    }

    /**
     * Caches the colorAccent of the current theme and resolves it again only when the theme id
     * changes or nothing is cached. An accent that resolves to -1 (opaque white) looks uncached
     * and is resolved on every call.
     */
    public final int resolveAccentColor(Context context) {
        int themeId = ThemeUtils.getCurrentThemeId(context);
        if (cachedAccentColor == -1 || themeId != cachedThemeId) {
            Context themeWrapper = new ContextThemeWrapper(context, themeId);
            TypedValue typedValue = new TypedValue();
            // Resolving through a ContextThemeWrapper reads the attribute from themeId rather than
            // from the context's own theme.
            themeWrapper.getTheme().resolveAttribute(AttrRes.colorAccent, typedValue, true);
            cachedAccentColor = typedValue.data;
            cachedThemeId = themeId;
        }
        return cachedAccentColor;
    }

}
