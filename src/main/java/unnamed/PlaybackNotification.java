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
	 * Built once and reused; createNotification replaces its views and intents on each call, and
	 * clearNotification makes the next call build a new one.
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
		final PendingIntent playIntent = service.createContentIntent(100, "play");
		final PendingIntent pauseIntent = service.createContentIntent(101, "pause");
		final PendingIntent nextIntent = service.createContentIntent(102, "next");
		final PendingIntent previousIntent = service.createContentIntent(103, "back");
		final PendingIntent stopIntent = service.createContentIntent(104, "close");
		final PendingIntent contentIntent = getContentIntent(service, album, song);

		// Chronometer base that makes the clock show the current position: at 500000 ms uptime and
		// a position of 30000 ms, the base is 470000 and it reads 0:30.
		final long elapsedRealTime = SystemClock.elapsedRealtime() - service.getPlayerPosition();
		// The preference defaults to true, so artwork is shown unless it was turned off.
		final boolean isDefaultArt = !PreferenceManager.getDefaultSharedPreferences(service).getBoolean("showArtwork", true);

		// Only the first call after creation or clearNotification builds the object; later calls
		// keep the same Notification.
		if(notification == null)
		{
			final q4.c notificationBuilder = new q4.c(service.getApplicationContext(), getChannelId(service));
			notificationBuilder.y(Drawables.notification_icon);
			notificationBuilder.w(1);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				notificationBuilder.D(1);
			}

			notification = notificationBuilder.c();
		}

		int layoutMini = Layouts.notification_mini;
		int layoutLarge = Layouts.notification_large;

		final RomHelper.RomType romType = RomHelper.getRomType();

		// EMUI layouts apply only up to Android M, while MIUI layouts apply on every version.
		if(romType == RomHelper.RomType.EMUI && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			layoutLarge = Layouts.notification_large_emui;
			layoutMini = Layouts.notification_mini_emui;
		}
		else if(romType == RomHelper.RomType.MIUI)
		{
			layoutLarge = Layouts.notification_large_miui;
			layoutMini = Layouts.notification_mini_miui;
		}

		final RemoteViews expanded = new RemoteViews(service.getApplicationContext().getPackageName(), layoutMini);
		// A new view replaces the old one, so any earlier bitmap is lost until artwork is set
		// again.
		notification.contentView = expanded;
		RemoteViews bigExpanded = null;

		// bigExpanded stays null below Jelly Bean, and every later use of it sits behind the same
		// version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			bigExpanded = new RemoteViews(service.getApplicationContext().getPackageName(), layoutLarge);
			notification.bigContentView = bigExpanded;
		}

		expanded.setTextViewText(Ids.title, song.title);

		// The "<unknown>" tag is shown as the localized unknown-artist text.
		final String artistText = "<unknown>".equals(song.artist) ? service.getString(Strings.unknown_artist) : song.artist;
		expanded.setTextViewText(Ids.content, artistText);
		expanded.setImageViewResource(Ids.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			// The big view sets this without a guard because it only exists from Jelly Bean on.
			expanded.setContentDescription(Ids.play, service.getText(isPlaying ? Strings.pause : Strings.play));
		}

		// The button shows the action that would follow, so while playing it sends pause.
		expanded.setOnClickPendingIntent(Ids.play, isPlaying ? pauseIntent : playIntent);
		expanded.setOnClickPendingIntent(Ids.next, nextIntent);
		expanded.setOnClickPendingIntent(Ids.back, previousIntent);
		expanded.setOnClickPendingIntent(Ids.close, stopIntent);

		notification.contentIntent = contentIntent;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			bigExpanded.setTextViewText(Ids.title, song.title);
			bigExpanded.setTextViewText(Ids.content, artistText);
			bigExpanded.setTextViewText(Ids.album, song.album);
			bigExpanded.setImageViewResource(Ids.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);
			bigExpanded.setContentDescription(Ids.play, service.getText(isPlaying ? Strings.pause : Strings.play));
			bigExpanded.setOnClickPendingIntent(Ids.play, isPlaying ? pauseIntent : playIntent);
			bigExpanded.setOnClickPendingIntent(Ids.next, nextIntent);
			bigExpanded.setOnClickPendingIntent(Ids.back, previousIntent);
			bigExpanded.setOnClickPendingIntent(Ids.close, stopIntent);

			// A chronometer counts at real time, so at any speed other than 1.0 it would drift
			// from the position and is hidden.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && service.isPlaybackSpeedSupported() && PreferenceManager.getDefaultSharedPreferences(service).getFloat("speed", 1.0f) != 1.0f)
			{
				bigExpanded.setViewVisibility(Ids.chronometer, View.GONE);
			}
			else
			{
				bigExpanded.setViewVisibility(Ids.chronometer, View.VISIBLE);
				bigExpanded.setChronometer(Ids.chronometer, elapsedRealTime, null, isPlaying);
			}
		}

		// Artwork is only requested when highRes is true; otherwise no image is set here.
		if(!isDefaultArt)
		{
			if(highRes)
			{
				service.loadAlbumArtForSong(song, album);
			}
		}
		else
		{
			expanded.setImageViewResource(Ids.image, Drawables.img_notify);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				bigExpanded.setImageViewResource(Ids.image, Drawables.img_notify);
			}
		}

		// Swiping away sends the stop intent only while paused; while playing, swiping sends
		// nothing.
		notification.deleteIntent = isPlaying ? null : stopIntent;
		applyPlayingState(notification, isPlaying);

		return notification;
	}

	/**
	 * Changes only the play button and chronometer on views already built; returns null if no
	 * notification exists yet.
	 */
	@Override
	public Notification updateNotification(MusicService service, boolean isPlaying)
	{
		if(notification != null)
		{
			final PendingIntent playIntent = service.createContentIntent(100, "play");
			final PendingIntent pauseIntent = service.createContentIntent(101, "pause");

			final RemoteViews normalView = notification.contentView;

			if(normalView != null)
			{
				normalView.setImageViewResource(Ids.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				{
					normalView.setContentDescription(Ids.play, service.getText(isPlaying ? Strings.pause : Strings.play));
				}

				normalView.setOnClickPendingIntent(Ids.play, isPlaying ? pauseIntent : playIntent);
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				final RemoteViews bigExpanded = notification.bigContentView;

				if(bigExpanded != null)
				{
					bigExpanded.setImageViewResource(Ids.play, isPlaying ? Drawables.notification_pause : Drawables.notification_play);
					bigExpanded.setContentDescription(Ids.play, service.getText(isPlaying ? Strings.pause : Strings.play));
					bigExpanded.setOnClickPendingIntent(Ids.play, isPlaying ? pauseIntent : playIntent);

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && service.isPlaybackSpeedSupported() && PreferenceManager.getDefaultSharedPreferences(service).getFloat("speed", 1.0f) != 1.0f)
					{
						bigExpanded.setViewVisibility(Ids.chronometer, View.GONE);
					}
					else
					{
						// The position is read again so the clock matches playback at this moment.
						final long elapsedRealTime = SystemClock.elapsedRealtime() - service.getPlayerPosition();
						bigExpanded.setViewVisibility(Ids.chronometer, View.VISIBLE);
						bigExpanded.setChronometer(Ids.chronometer, elapsedRealTime, null, isPlaying);
					}
				}
			}
		}

		return notification;
	}

	/**
	 * Puts the default image back on both views; returns null when no notification exists.
	 */
	@Override
	public Notification resetArtwork(final MusicService service, int resId)
	{
		if(notification != null)
		{
			// contentView is never null here, because createNotification always sets it.
			notification.contentView.setImageViewResource(Ids.image, Drawables.img_notify);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				if(notification.bigContentView != null)
				{
					notification.bigContentView.setImageViewResource(Ids.image, Drawables.img_notify);
				}
			}
		}

		return notification;
	}

	/**
	 * Shows the same bitmap in both the small and big views.
	 */
	@Override
	public Notification setArtwork(final MusicService service, Bitmap bitmap)
	{
		if(notification != null)
		{
			notification.contentView.setImageViewBitmap(Ids.image, bitmap);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				if(notification.bigContentView != null)
				{
					notification.bigContentView.setImageViewBitmap(Ids.image, bitmap);
				}
			}
		}

		return notification;
	}
}
