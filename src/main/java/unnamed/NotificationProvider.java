/*
 * Leaves the building and patching of the notification to subclasses and gives them three shared
 * pieces: the channel id, the tap intent and the ongoing flag. getChannelId creates the
 * low-importance "playback" channel on first use on O and later, and returns the same id on every
 * version. getContentIntent opens PlayerActivity with the song and, if known, its album, and
 * applyPlayingState sets or clears FLAG_ONGOING_EVENT on the notification in place.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import dall.studio.Dall.Player.PlayerActivity;
import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

/**
 * The playback notification of MusicService: built for a song, then patched for the play state and
 * the artwork.
 */
public abstract class NotificationProvider {
    private static final String CHANNEL_ID = "playback";

    public abstract void clearNotification();

    public abstract Notification createNotification(MusicService service, MediaSessionCompat.Token token,
            boolean showArtwork, Album album, Song song, boolean playing);

    public abstract Notification updateNotification(MusicService service, boolean playing);

    public abstract Notification resetArtwork(MusicService service, int resId);

    public abstract Notification setArtwork(MusicService service, Bitmap bitmap);

    /**
     * The channel is created on O and later before it is named.
     */
    public String getChannelId(MusicService service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The lookup makes creation happen only once; the channel takes its name from the
            // playing_queue string and shows no badge.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(StringRes.playing_queue), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return CHANNEL_ID;
    }

    /**
     * Opens the player for the song.
     */
    public PendingIntent getContentIntent(MusicService service, Album album, Song song) {
        final Intent intent = new Intent(service, PlayerActivity.class);
        AppUtils.putParcelableExtra(intent, "song", song);
        if (album != null) {
            AppUtils.putParcelableExtra(intent, "album", album);
        }
        intent.putExtra("PULSAR.REFERRER_NAME", "notification");
        // REORDER_TO_FRONT brings an already open PlayerActivity forward instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // replace its extras with those of the latest song and album.
        return PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A playing notification cannot be swiped away; a paused one can.
     */
    public void applyPlayingState(Notification notification, boolean playing) {
        if (notification == null) {
            return;
        }
        // Only the flags of the object passed in change; the change shows once that notification
        // is posted again.
        if (playing) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        }
    }
}
