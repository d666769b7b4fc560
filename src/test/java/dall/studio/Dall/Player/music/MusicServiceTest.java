/*
 * Drives a MusicService built under Robolectric the way its callers do: queue and transport calls,
 * widget, notification and media-button commands, audio focus and noisy broadcasts, a media
 * browser client, preferences and a restart. setUp writes three short WAV files into the external
 * Music folder and installs MediaStoreProvider over that folder. It then reads the songs back
 * sorted by title and creates the service last, once the library exists. Tests start playback
 * through play and call settle after each asynchronous step before asserting on getState, getQueue
 * and getQueueIndex.
 */
package dall.studio.Dall.Player.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dall.studio.Dall.Player.BluetoothReceiver;
import dall.studio.Dall.Player.MusicWidget;
import dall.studio.Dall.Player.model.Song;
import stubs.AudioFiles;
import stubs.MediaScannerShadow;
import stubs.MediaStoreProvider;
import unnamed.AppUtils;
import unnamed.GaplessMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.database.Cursor;
import android.media.MediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import static org.junit.Assert.assertSame;
import unnamed.Comparators;
import unnamed.LayoutIds;
import unnamed.MediaStoreQueries;
import unnamed.PlaybackQueueHelper;
import unnamed.PlaybackState;
import unnamed.RepeatMode;
import unnamed.ViewIds;

/** MusicService with the MediaStore stand-in's songs: what the screens, receivers and settings ask of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class MusicServiceTest {
    private Application app;
    private MusicService service;
    /**
     * The library in title order, so indexes 0, 1 and 2 are Alpha, Bravo and Charlie; tests index
     * into it and compare the service's queue against it.
     */
    private List<Song> songs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before any file is written or queried, so neither the
        // queries here nor the service are turned away by a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        // Each file lasts 3000 ms. Alpha and Bravo share artist Anna and album One, while Charlie
        // is alone on album Two; the browser test counts two albums and the voice search test
        // relies on Charlie being Two's only song.
        AudioFiles.wav(dir, "a", 3000, "Alpha", "Anna", "One", "Pop", 1);
        AudioFiles.wav(dir, "b", 3000, "Bravo", "Anna", "One", "Pop", 2);
        AudioFiles.wav(dir, "c", 3000, "Charlie", "Ben", "Two", "Jazz", 1);
        MediaStoreProvider.install(app, dir);
        songs = MediaStoreQueries.getAllSongs(app, true);
        // Sorting by title fixes the order the tests rely on when they pass an index to play or
        // compare against the queue.
        AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        service = Robolectric.buildService(MusicService.class).create().get();
    }

    /**
     * Each of the 20 rounds runs 50 ms of main looper time and then sleeps 10 ms of real time.
     * That is 1000 ms of looper time in all, and it lets the player's background threads post
     * their results back to the main looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Queues a copy of the whole library starting at index, waits, and fails at once unless the
     * service reports STATE_PLAYING, so every later assertion starts from real playback.
     */
    private void play(final int index) throws InterruptedException {
        service.setQueue(new ArrayList<>(songs), index, false);
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
    }

    @Test
    public void playsTheTappedSongAndNextMovesOn() throws Exception {
        play(0);
        assertEquals("Alpha", service.getQueue().get(service.getQueueIndex()).title);
        // next advances the queue index from 0 to 1 and keeps playing; pausePlayback then leaves
        // the state PAUSED.
        service.next();
        settle();
        assertEquals(1, service.getQueueIndex());
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
        service.pausePlayback();
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
    }

    @Test
    public void shuffleKeepsTheSongFirstAndUnshuffleRestoresTheOrder() throws Exception {
        play(1);
        // The shuffle command issued while Bravo plays must keep Bravo at the head of the shuffled
        // queue. The untouched title order must still be kept as ids in getSequence, because the
        // second toggle rebuilds the queue from it and lands back on index 1.
        service.handleCommand("widget_shuffle");
        assertTrue(service.isShuffleEnabled());
        assertEquals(songs.get(1), service.getQueue().get(0));
        assertArrayEquals(PlaybackQueueHelper.toIds(songs), service.getSequence());
        service.handleCommand("widget_shuffle");
        assertFalse(service.isShuffleEnabled());
        assertEquals(songs, service.getQueue());
        assertEquals(1, service.getQueueIndex());
    }

    @Test
    public void repeatCyclesAndRepeatOneStaysOnTheSong() throws Exception {
        assertEquals(RepeatMode.REPEAT_NONE, service.getRepeatMode());
        // Two repeat commands move the mode from REPEAT_NONE through one step to REPEAT_ONE.
        service.handleCommand("widget_repeat");
        service.handleCommand("widget_repeat");
        assertEquals(RepeatMode.REPEAT_ONE, service.getRepeatMode());
        play(2);
        // With REPEAT_ONE set while Charlie, index 2, plays, the shuffle change followed by
        // settling must leave the index on 2.
        service.onShuffleChanged(false);
        settle();
        assertEquals(2, service.getQueueIndex());
    }

    @Test
    public void unpluggingHeadphonesPausesAndACallPausesUntilItEnds() throws Exception {
        play(0);
        // Robolectric keeps the last audio focus request, so its listener is the one the service
        // registered when play started, and it can be called directly.
        final AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the following gain resumes it; a permanent loss is
        // not tested here.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
        // The noisy broadcast, sent when headphones are unplugged, must pause; it is delivered to
        // whatever receiver the service registered.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
    }

    @Test
    public void mediaButtonsReachTheService() throws Exception {
        play(0);
        final Intent pause = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // MusicReceiver is called directly with a pause key-down, as a system media button
        // broadcast would deliver it.
        new MusicReceiver().onReceive(app, pause);
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
        final Intent next = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        new MusicReceiver().onReceive(app, next);
        // No settle comes before this check, so the next key must move the index to 1 within
        // onReceive itself.
        assertEquals(1, service.getQueueIndex());
        // a headset's button pressed twice, as the media session hands it over: next song
        final MediaSessionCompat.Callback session = ReflectionHelpers.callConstructor(
                Class.forName(MusicService.class.getName() + "$MediaSessionCallback").asSubclass(MediaSessionCompat.Callback.class),
                ReflectionHelpers.ClassParameter.from(MusicService.class, service));
        final Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Two hook key-downs in a row go through the session callback, built by reflection with
        // the service as its outer instance; after settling they must advance the index from 1 to
        // 2.
        session.onMediaButtonEvent(hook);
        session.onMediaButtonEvent(hook);
        settle();
        assertEquals(2, service.getQueueIndex());
    }

    @Test
    public void sleepTimerStopsPlaybackAndCanBeCancelled() throws Exception {
        play(0);
        // setSleepTimer with 5 arms a countdown, so the remaining time is positive; passing -1
        // cancels it and getSleepRemainingMillis then reports -1.
        service.setSleepTimer(5, false);
        assertTrue(service.getSleepRemainingMillis() > 0);
        service.setSleepTimer(-1, false);
        assertEquals(-1, service.getSleepRemainingMillis());
        service.setSleepTimer(1, false);
        // A timer of 1 followed by a full minute of looper time must leave the state not active,
        // whether it ends as paused or stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle();
        assertFalse(PlaybackState.isActive(service.getState()));
    }

    @Test
    public void notificationShowsWhilePlayingAndGoesOnClose() throws Exception {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        play(0);
        // While playing, a notification with id 100 is posted.
        assertNotNull(shadowOf(manager).getNotification(100));
        // the notification's buttons send these command intents through PendingIntentReceiver
        service.getCommandIntent(102, "next").send();
        settle();
        assertEquals(1, service.getQueueIndex());
        service.getCommandIntent(104, "close").send();
        settle();
        // After close, notification 100 is cancelled.
        assertNull(shadowOf(manager).getNotification(100));
    }

    @Test
    public void scrobblerHearsWhatPlays() throws Exception {
        // The scrobble preference is set before play, so the service broadcasts play state changes
        // to the registered receiver below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scrobble", "simple.last.fm").apply();
        final List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.adam.aslfms.notify.playstatechanged"));
        play(0);
        service.pausePlayback();
        settle();
        // The first broadcast, sent when Alpha starts, must carry state 0 and the track title; the
        // last one, after the pause, must carry state 2.
        assertEquals(0, heard.get(0).getIntExtra("state", -1));
        assertEquals("Alpha", heard.get(0).getStringExtra("track"));
        assertEquals(2, heard.get(heard.size() - 1).getIntExtra("state", -1));
    }

    /**
     * Subscribes to one node of the browse tree and collects whatever onChildrenLoaded delivers
     * while settle runs. It unsubscribes before returning, so later loads cannot add to the list
     * the caller holds.
     */
    private List<MediaBrowserCompat.MediaItem> children(final MediaBrowserCompat browser, final String parentId)
            throws InterruptedException {
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(final String id, final List<MediaBrowserCompat.MediaItem> loaded) {
                items.addAll(loaded);
            }
        });
        settle();
        browser.unsubscribe(parentId);
        return items;
    }

    private MediaBrowserCompat connect() throws InterruptedException {
        final ComponentName component = new ComponentName(app, MusicService.class);
        final Intent bind = new Intent("android.media.browse.MediaBrowserService").setComponent(component);
        // The shadow maps the browse intent to the binder from this service's own onBind.
        // MediaBrowserCompat.connect therefore reaches the instance the test inspects, not a
        // second service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        final MediaBrowserCompat browser = new MediaBrowserCompat(app, component,
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        settle();
        return browser;
    }

    @Test
    public void aBrowserClientListsAndPlaysTheTree() throws Exception {
        final MediaBrowserCompat browser = connect();
        // The root id is the fixed string __ROOT__, and the album node __ALBUMS__ must be one of
        // its children.
        assertEquals("__ROOT__", browser.getRoot());
        final List<String> rootIds = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : children(browser, browser.getRoot())) {
            rootIds.add(item.getMediaId());
        }
        assertTrue(rootIds.contains("__ALBUMS__"));
        final List<MediaBrowserCompat.MediaItem> albums = children(browser, "__ALBUMS__");
        // Two albums, One and Two, come from the three songs; the first album's first child must
        // be a playable song.
        assertEquals(2, albums.size());
        final MediaBrowserCompat.MediaItem song = children(browser, albums.get(0).getMediaId()).get(0);
        assertTrue(song.isPlayable());
        // The framework session does not pass transport controls on under Robolectric, so the session's own
        // callback is handed the request, as the framework would.
        final MediaSessionCompat.Callback session = ReflectionHelpers.callConstructor(
                Class.forName(MusicService.class.getName() + "$MediaSessionCallback").asSubclass(MediaSessionCompat.Callback.class),
                ReflectionHelpers.ClassParameter.from(MusicService.class, service));
        // Playing by media id must queue that song and start it, so the current queue entry's
        // title equals the browser item's title.
        session.onPlayFromMediaId(song.getMediaId(), null);
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
        assertEquals(song.getDescription().getTitle(), service.getQueue().get(service.getQueueIndex()).title);
        browser.disconnect();
    }

    @Test
    public void inCarModeTheArtworkServerServesAlbumArtOverLoopback() throws Exception {
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        // Car mode is switched on before connecting, so the browse items get their icon URIs from
        // the loopback artwork server.
        final MediaBrowserCompat browser = connect();
        final Uri icon = children(browser, "__ALBUMS__").get(0).getDescription().getIconUri();
        // The icon host is localhost; fetching it must return 200, image/png and at least one byte
        // of body.
        assertEquals("localhost", icon.getHost());
        final HttpURLConnection http = (HttpURLConnection) new URL(icon.toString()).openConnection();
        http.setReadTimeout(5000);
        assertEquals(200, http.getResponseCode());
        assertEquals("image/png", http.getContentType());
        assertTrue(http.getInputStream().read(new byte[8]) > 0);
        browser.disconnect();
        // the car's disconnect stops the server
        app.sendBroadcast(new Intent("com.google.android.gms.car.media.STATUS")
                .putExtra("media_connection_status", "media_disconnected"));
        // After the disconnected status broadcast and a settle, opening the same URL must throw an
        // IOException, because nothing is listening on the port any more.
        settle();
        try {
            new URL(icon.toString()).openStream();
            fail("still serving");
        } catch (java.io.IOException expected) {
            // connection refused
        }
    }

    @Test
    public void voiceSearchPlaysTheAlbumAskedFor() throws Exception {
        final Bundle extras = new Bundle();
        extras.putString("android.intent.extra.focus", "vnd.android.cursor.item/album");
        extras.putString("android.intent.extra.album", "Two");
        // The extras follow the voice search convention: focus on an album item plus the album
        // name. For Two they must start playback on Charlie, its only song.
        service.onCustomAction("Two", extras);
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
        assertEquals("Charlie", service.getQueue().get(service.getQueueIndex()).title);
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsAct() throws Exception {
        final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget is created with the widget layout before play, so the service's updates reach
        // this widget id.
        final int id = shadowOf(widgets).createWidget(MusicWidget.class, LayoutIds.widget);
        play(0);
        // The real sleep gives widget updates made off the main thread time to land before settle
        // runs them.
        Thread.sleep(300);
        settle();
        assertEquals("Alpha", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(ViewIds.name)).getText().toString());
        // the thin widget the host gives by default: back, play, next
        final int[] buttons = {ViewIds.next, ViewIds.play};
        for (final int button : buttons) {
            shadowOf(widgets).getViewFor(id).findViewById(button).performClick();
            Thread.sleep(300);
            settle();
        }
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
        assertEquals("Bravo", service.getQueue().get(service.getQueueIndex()).title);
        assertEquals("Bravo", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(ViewIds.name)).getText().toString());
    }

    @Test
    public void bluetoothAudioConnectionStartsPlaybackWhenAutoplayIsOn() throws Exception {
        play(0);
        service.pausePlayback();
        settle();
        // Autoplay is switched on only after pausing, and the A2DP connected broadcast given to
        // BluetoothReceiver must then resume playback.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", true).apply();
        new BluetoothReceiver().onReceive(app, new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
    }

    @Test
    public void aFinishedSongIsCountedAndTheNextFollowsWithoutAGap() throws Exception {
        play(0);
        // The gapless player is read from the service's private field. Once play has run, the next
        // song's player must already be prepared.
        final GaplessMediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertTrue(player.nextPrepared);
        final MediaPlayer next = player.nextPlayer;
        // Firing the completion listener of the current player must make the prepared next player
        // primary, not a new one. It must also move to index 1 and record one play of Alpha in
        // play_history.
        shadowOf(player.primaryPlayer).invokeCompletionListener();
        settle();
        assertSame(next, player.primaryPlayer);
        assertEquals(1, service.getQueueIndex());
        try (Cursor played = service.getDatabaseHelper().getReadableDatabase().rawQuery(
                "SELECT played_times FROM play_history WHERE audio_id = ?", new String[]{Long.toString(songs.get(0).id)})) {
            assertTrue(played.moveToFirst());
            assertEquals(1, played.getInt(0));
        }
    }

    @Test
    public void crossfadeStartsTheNextSongWhileTheLastOneFades() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("crossFade", true)
                .putInt("crossFadeTime", 1000).apply();
        play(0);
        final GaplessMediaPlayer player = ReflectionHelpers.getField(service, "player");
        final MediaPlayer first = player.primaryPlayer;
        // the 3 s song fades out over its last second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(1, service.getQueueIndex());
        assertSame(first, player.fadingPlayer);
        assertTrue(shadowOf(player.primaryPlayer).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void aLongSongResumesWhereItWasLeft() throws Exception {
        // A 200000 ms song, Delta, is written and announced with a scan broadcast, then the
        // library is reread. In title order it lands at index 3, after Charlie.
        final File file = AudioFiles.wav(new File(Environment.getExternalStorageDirectory(), "Music"), "d", 200000,
                "Delta", "Ben", "Two", "Jazz", 2);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        settle();
        // savePosition is turned on, and playbackPosition is stored with the value 3 as it stands.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("savePosition", true)
                .putInt("playbackPosition", 3).apply();
        songs = MediaStoreQueries.getAllSongs(app, true);
        AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        play(3);
        // After seeking Delta to 60000 ms, going next and back again must return to Delta at no
        // earlier than 60000 ms.
        service.seekTo(60000);
        settle();
        service.next();
        settle();
        service.previous();
        settle();
        assertEquals("Delta", service.getQueue().get(service.getQueueIndex()).title);
        assertTrue(service.getPlayerPosition() >= 60000);
    }

    @Test
    public void queueAndPositionComeBackWhenTheServiceRestarts() throws Exception {
        play(1);
        service.seekTo(1500);
        settle();
        service.pausePlayback();
        settle();
        final long position = service.getPlayerPosition();
        assertTrue(position >= 1500);
        // onDestroy must persist the queue, the index and the paused position. A newly created
        // service must come back with the same ids, index 1 and the exact position read before
        // destruction.
        service.onDestroy();
        final MusicService again = Robolectric.buildService(MusicService.class).create().get();
        assertArrayEquals(PlaybackQueueHelper.toIds(songs), PlaybackQueueHelper.toIds(again.getQueue()));
        assertEquals(1, again.getQueueIndex());
        assertEquals(position, again.getPlayerPosition());
    }
}
