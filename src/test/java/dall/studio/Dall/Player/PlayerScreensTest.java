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
@Config(shadows = {MediaScannerShadow.class, PlayerScreensTest.CaptureSizes.class})
public class PlayerScreensTest {

    /** The visualizer's capture sizes, which the framework asks the audio hardware for. */
    @Implements(Visualizer.class)
    public static class CaptureSizes extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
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

    @Test
    public void equalizerOpensWithBandsAndPresetsAndItsSwitchIsRefused() throws Exception {
        final EQActivity activity = Robolectric.buildActivity(EQActivity.class).setup().get();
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
    public void sleepTimerDialogSetsTheTimerFromThePickedTime() throws Exception {
        final PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class)).setup().get();
        settle();
        final SleepTimerDialog dialog = new SleepTimerDialog(activity);
        dialog.show();
        settle();
        // 0:15 on the keypad: fifteen minutes
        dialog.timerPicker.numberButtons[1].performClick();
        dialog.timerPicker.numberButtons[5].performClick();
        assertEquals(15, dialog.timerPicker.getTime());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(service.getSleepRemainingMillis() > 14 * 60 * 1000);
    }
}
