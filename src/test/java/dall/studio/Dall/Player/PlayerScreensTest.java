package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.widget.LinearLayout;
import android.app.Dialog;
import android.app.Activity;
import android.app.AppOpsManager;
import android.provider.Settings;
import org.robolectric.shadows.ShadowActivity;
import android.content.ContentUris;
import android.media.RingtoneManager;
import android.media.PlaybackParams;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import androidx.appcompat.widget.ShareActionProvider;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import android.media.MediaFormat;
import unnamed.FavoritesDb;
import unnamed.PlayerDatabaseHelper;
import unnamed.PlaylistPickerDialog2;
import unnamed.PlaybackSpeedDialog;
import unnamed.StringRes;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVisualizer;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;
import stubs.AudioFiles;
import stubs.MediaScannerShadow;
import stubs.MediaStoreProvider;
import unnamed.AppUtils;
import unnamed.AudioEffectsHelper;
import unnamed.Comparators;
import unnamed.MediaStoreQueries;
import unnamed.PlaybackState;
import unnamed.SleepTimerDialog;
import unnamed.ViewIds;

/** The player screen and the equalizer screen bound to a playing MusicService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerShadow.class, PlayerScreensTest.CaptureSizes.class, PlayerScreensTest.Speeds.class})
public class PlayerScreensTest {

    /** The visualizer's capture sizes, which the framework asks the audio hardware for. */
    @Implements(Visualizer.class)
    public static class CaptureSizes extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }

    /** The speed the player was last set to, which the framework hands to the audio hardware. */
    @Implements(MediaPlayer.class)
    public static class Speeds extends ShadowMediaPlayer {
        static float last;

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams();
        }

        @Implementation
        protected void setPlaybackParams(final PlaybackParams params) {
            last = params.getSpeed();
        }
    }

    private Application app;
    private MusicService service;
    private List<Song> songs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        AudioFiles.wav(dir, "a", 3000, "Alpha", "Anna", "One", "Pop", 1);
        AudioFiles.wav(dir, "b", 3000, "Bravo", "Anna", "One", "Pop", 2);
        MediaStoreProvider.install(app, dir);
        songs = MediaStoreQueries.getAllSongs(app, true);
        AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        service = Robolectric.buildService(MusicService.class).create().get();
        final ComponentName component = new ComponentName(app, MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(app, MusicService.class)));
        service.setQueue(songs, 0, false);
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void playerShowsTheSongAndItsButtonsControlTheService() throws Exception {
        final ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class)).setup();
        settle();
        final PlayerActivity activity = controller.get();
        final int index = service.getQueueIndex();
        assertEquals(service.getQueue().get(index).title,
                ((TextView) activity.findViewById(ViewIds.text1)).getText().toString());
        activity.findViewById(ViewIds.button4).performClick();
        settle();
        assertEquals((index + 1) % songs.size(), service.getQueueIndex());
        assertEquals(service.getQueue().get(service.getQueueIndex()).title,
                ((TextView) activity.findViewById(ViewIds.text1)).getText().toString());
        activity.findViewById(ViewIds.button3).performClick();
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
    }

    private PlayerActivity player() throws InterruptedException {
        final PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class)).setup().get();
        settle();
        return activity;
    }

    private void menu(final PlayerActivity activity, final int id) throws InterruptedException {
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(id));
        settle();
    }

    private static String started(final PlayerActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void playerMenuAndQueueButtonActOnThePlayingSong() throws Exception {
        final PlayerActivity activity = player();
        final Song song = service.getQueue().get(service.getQueueIndex());
        menu(activity, ViewIds.menu_favorite);
        assertTrue(FavoritesDb.isFavorite(new PlayerDatabaseHelper(app), song.path));
        assertEquals(activity.getString(StringRes.remove_from_favorites),
                activity.toolbar.getMenu().findItem(ViewIds.menu_favorite).getTitle().toString());
        menu(activity, ViewIds.menu_album);
        assertEquals(AlbumActivity.class.getName(), started(activity));
        menu(activity, ViewIds.menu_artist);
        assertEquals(ArtistActivity.class.getName(), started(activity));
        activity.findViewById(ViewIds.fab).performClick();
        assertEquals(QueueActivity.class.getName(), started(activity));
        final Object shared = ReflectionHelpers.callStaticMethod(ShareActionProvider.class.getClassLoader(),
                "androidx.appcompat.widget.ActivityChooserModel", "get", ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, ((Intent) ReflectionHelpers.callInstanceMethod(shared, "getIntent")).getAction());
        menu(activity, ViewIds.add2playlist);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlaylistPickerDialog2);
        ShadowDialog.getLatestDialog().dismiss();

        menu(activity, ViewIds.menu_set_as);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the write-settings screen opens; the user allows it and comes back
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        menu(activity, ViewIds.menu_timer);
        final SleepTimerDialog dialog = (SleepTimerDialog) ShadowDialog.getLatestDialog();
        // 0:15 on the keypad: fifteen minutes
        dialog.timerPicker.numberButtons[1].performClick();
        dialog.timerPicker.numberButtons[5].performClick();
        assertEquals(15, dialog.timerPicker.getTime());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(service.getSleepRemainingMillis() > 14 * 60 * 1000);

        menu(activity, ViewIds.delete);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        settle();
        assertFalse(new File(song.path).exists());
        assertEquals(1, service.getQueue().size());
        assertFalse(service.getQueue().contains(song));
    }

    @Test
    public void equalizerOpensWithBandsAndPresetsAndItsSwitchIsRefused() throws Exception {
        final PlayerActivity player = player();
        menu(player, ViewIds.menu_eq);
        final EQActivity activity = Robolectric.buildActivity(EQActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(((LinearLayout) activity.findViewById(ViewIds.eq_panel)).getChildCount() > 0);
        assertEquals(activity.presetBank.presets.size(), ((Spinner) activity.findViewById(ViewIds.preset_spinner)).getCount());
        final SwitchCompat toggle = activity.findViewById(ViewIds.toolbar_switch);
        toggle.setChecked(true);
        settle();
        assertFalse(toggle.isChecked());
        assertFalse(new AudioEffectsHelper(app).isEnabled());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lyricsMediaInfoAndSpeedFollowTheSong() throws Exception {
        final Song song = service.getQueue().get(service.getQueueIndex());
        try (FileOutputStream out = new FileOutputStream(song.path.replace(".wav", ".lrc"))) {
            out.write("[00:00.50]First line\n[00:01.50]Second line\n".getBytes(StandardCharsets.UTF_8));
        }
        // the device's decoder reports the format of the song
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.path),
                MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[0]);
        final PlayerActivity activity = player();
        assertEquals(2, activity.lyrics.entries.size());
        assertTrue(activity.toolbar.getMenu().findItem(ViewIds.menu_lyrics).isVisible());
        menu(activity, ViewIds.menu_lyrics);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.lyricsPanel).getVisibility());
        assertEquals(2, activity.lyricsView.lyric.entries.size());
        assertEquals("8.0kHz", ((TextView) activity.findViewById(ViewIds.text7)).getText().toString());

        activity.findViewById(ViewIds.speed).performClick();
        final PlaybackSpeedDialog dialog = (PlaybackSpeedDialog) ShadowDialog.getLatestDialog();
        final SeekBar seek = dialog.findViewById(ViewIds.seek);
        seek.setProgress(20);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 20, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1.5f, Speeds.last, 0.001f);
    }
}
