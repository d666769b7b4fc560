/*
 * Builds the player notification from RemoteViews and keeps one Notification in a field, editing
 * it in place on later calls. createNotification creates the base notification on its first call.
 * On every call it attaches new compact and, from JELLY_BEAN, big layouts picked by ROM type, then
 * fills text, buttons, chronometer and artwork with command PendingIntents from the service.
 * updateNotification, resetArtwork and setArtwork change the stored views and return null until
 * createNotification has run. clearNotification drops the instance so the next create builds a new
 * one.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

/**
 * Esta clase se encarga de crear la notificación del
 * reproductor, e implementa métodos para configurarla.
 *
 */
public class PlaybackNotification extends NotificationProvider
{
	/**
	 * Null before the first createNotification and after clearNotification; the other methods read
	 * or edit this one object.
	 */
	public Notification notification;

	@Override
	public void clearNotification()
	{
		notification = null;
	}

	@Override
	public Notification createNotification(final MusicService service, final MediaSessionCompat.Token token, boolean highRes, final Album album, final Song song, boolean isPlaying)
	{
		final PendingIntent playIntent = service.getCommandIntent(100, "play");
		final PendingIntent pauseIntent = service.getCommandIntent(101, "pause");
		final PendingIntent nextIntent = service.getCommandIntent(102, "next");
		final PendingIntent previousIntent = service.getCommandIntent(103, "back");
		final PendingIntent stopIntent = service.getCommandIntent(104, "close");
		final PendingIntent contentIntent = getContentIntent(service, album, song);

		// Chronometer base that puts the playback position in the past, so the display starts at
		// that position: subtracting 30000 from the current clock makes it read 0:30.
		final long elapsedRealTime = SystemClock.elapsedRealtime() - service.getPlayerPosition();
		// True only when the showArtwork preference is false; it defaults to true, so artwork is
		// shown unless turned off.
		final boolean isDefaultArt = !PreferenceManager.getDefaultSharedPreferences(service).getBoolean("showArtwork", true);

		// Builder, icon, priority and visibility are applied once; later calls reuse the object
		// and only replace its views and intents.
		if(notification == null)
		{
			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service.getApplicationContext(), getChannelId(service));
			notificationBuilder.setSmallIcon(Drawables.notification_icon);
			notificationBuilder.setPriority(1);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				notificationBuilder.setVisibility(1);
			}

			notification = notificationBuilder.build();
		}

		int layoutMini = Layouts.notification_mini;
		int layoutLarge = Layouts.notification_large;

		final AppUtils.RomType romType = AppUtils.getRomType();

		// EMUI layouts apply only up to M, MIUI layouts on any version.
		if(romType == AppUtils.RomType.EMUI && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			layoutLarge = Layouts.notification_large_emui;
			layoutMini = Layouts.notification_mini_emui;
		}
		else if(romType == AppUtils.RomType.MIUI)
		{
			layoutLarge = Layouts.notification_large_miui;
			layoutMini = Layouts.notification_mini_miui;
		}

		// New RemoteViews on each call replace the earlier ones, so a bitmap set through
		// setArtwork is lost until it is set again.
		final RemoteViews expanded = new RemoteViews(service.getApplicationContext().getPackageName(), layoutMini);
		notification.contentView = expanded;
		RemoteViews bigExpanded = null;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			bigExpanded = new RemoteViews(service.getApplicationContext().getPackageName(), layoutLarge);
			notification.bigContentView = bigExpanded;
		}

		expanded.setTextViewText(ViewIds.title, song.title);

		// The "<unknown>" marker becomes the localised unknown-artist string, and the same text
		// goes to the big view.
		final String artistText = "<unknown>".equals(song.artist) ? service.getString(Strings.unknown_artist) : song.artist;
		expanded.setTextViewText(ViewIds.content, artistText);
		expanded.setImageViewResource(ViewIds.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			expanded.setContentDescription(ViewIds.play, service.getText(isPlaying ? Strings.pause : Strings.play));
		}

		// The play button sends pause while playing and play while paused.
		expanded.setOnClickPendingIntent(ViewIds.play, isPlaying ? pauseIntent : playIntent);
		expanded.setOnClickPendingIntent(ViewIds.next, nextIntent);
		expanded.setOnClickPendingIntent(ViewIds.back, previousIntent);
		expanded.setOnClickPendingIntent(ViewIds.close, stopIntent);

		notification.contentIntent = contentIntent;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			bigExpanded.setTextViewText(ViewIds.title, song.title);
			bigExpanded.setTextViewText(ViewIds.content, artistText);
			bigExpanded.setTextViewText(ViewIds.album, song.album);
			bigExpanded.setImageViewResource(ViewIds.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);
			// No ICE_CREAM_SANDWICH_MR1 check is needed here because JELLY_BEAN is already later.
			bigExpanded.setContentDescription(ViewIds.play, service.getText(isPlaying ? Strings.pause : Strings.play));
			bigExpanded.setOnClickPendingIntent(ViewIds.play, isPlaying ? pauseIntent : playIntent);
			bigExpanded.setOnClickPendingIntent(ViewIds.next, nextIntent);
			bigExpanded.setOnClickPendingIntent(ViewIds.back, previousIntent);
			bigExpanded.setOnClickPendingIntent(ViewIds.close, stopIntent);

			// A chronometer counts at real-time speed, so on M and later, with the gapless player
			// and a speed other than 1.0, it would drift from the track and is hidden instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && service.hasGaplessPlayer() && PreferenceManager.getDefaultSharedPreferences(service).getFloat("speed", 1.0f) != 1.0f)
			{
				bigExpanded.setViewVisibility(ViewIds.chronometer, View.GONE);
			}
			else
			{
				bigExpanded.setViewVisibility(ViewIds.chronometer, View.VISIBLE);
				bigExpanded.setChronometer(ViewIds.chronometer, elapsedRealTime, null, isPlaying);
			}
		}

		// With artwork on, an image is requested from the service only when highRes is set.
		// Otherwise the new views carry no image until setArtwork or resetArtwork is called.
		if(!isDefaultArt)
		{
			if(highRes)
			{
				service.loadAlbumArtForSong(song, album);
			}
		}
		else
		{
			expanded.setImageViewResource(ViewIds.image, Drawables.img_notify);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				bigExpanded.setImageViewResource(ViewIds.image, Drawables.img_notify);
			}
		}

		// Only a paused notification gets stopIntent as its delete intent, so swiping it away
		// sends close; while playing, none is set.
		notification.deleteIntent = isPlaying ? null : stopIntent;
		applyPlayingState(notification, isPlaying);

		return notification;
	}

	@Override
	public Notification updateNotification(MusicService service, boolean isPlaying)
	{
		// Only the play button and chronometer are refreshed; title, artist and artwork stay as
		// created.
		if(notification != null)
		{
			final PendingIntent playIntent = service.getCommandIntent(100, "play");
			final PendingIntent pauseIntent = service.getCommandIntent(101, "pause");

			final RemoteViews normalView = notification.contentView;

			if(normalView != null)
			{
				normalView.setImageViewResource(ViewIds.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					normalView.setContentDescription(ViewIds.play, service.getText(isPlaying ? Strings.pause : Strings.play));
				}

				normalView.setOnClickPendingIntent(ViewIds.play, isPlaying ? pauseIntent : playIntent);
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				final RemoteViews bigExpanded = notification.bigContentView;

				if(bigExpanded != null)
				{
					bigExpanded.setImageViewResource(ViewIds.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);
					bigExpanded.setContentDescription(ViewIds.play, service.getText(isPlaying ? Strings.pause : Strings.play));
					bigExpanded.setOnClickPendingIntent(ViewIds.play, isPlaying ? pauseIntent : playIntent);

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && service.hasGaplessPlayer() && PreferenceManager.getDefaultSharedPreferences(service).getFloat("speed", 1.0f) != 1.0f)
					{
						bigExpanded.setViewVisibility(ViewIds.chronometer, View.GONE);
					}
					else
					{
						// Recomputed from the current position, so the clock continues from where
						// playback is now rather than from the old base.
						final long elapsedRealTime = SystemClock.elapsedRealtime() - service.getPlayerPosition();
						bigExpanded.setViewVisibility(ViewIds.chronometer, View.VISIBLE);
						bigExpanded.setChronometer(ViewIds.chronometer, elapsedRealTime, null, isPlaying);
					}
				}
			}
		}

		return notification;
	}

	@Override
	public Notification resetArtwork(final MusicService service, int resId)
	{
		if(notification != null)
		{
			// Puts the default image back in the compact view and, when present, the big view.
			notification.contentView.setImageViewResource(ViewIds.image, Drawables.img_notify);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				if(notification.bigContentView != null)
				{
					notification.bigContentView.setImageViewResource(ViewIds.image, Drawables.img_notify);
				}
			}
		}

		return notification;
	}

	@Override
	public Notification setArtwork(final MusicService service, Bitmap bitmap)
	{
		if(notification != null)
		{
			// The same bitmap goes to the compact view and, when present, the big view.
			notification.contentView.setImageViewBitmap(ViewIds.image, bitmap);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				if(notification.bigContentView != null)
				{
					notification.bigContentView.setImageViewBitmap(ViewIds.image, bitmap);
				}
			}
		}

		return notification;
	}
}
