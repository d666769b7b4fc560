/*
 * Tests the player screen, the equalizer, the queue and the main screen's intent handling against
 * one MusicService that plays two short WAV files. setUp writes the files, registers a media
 * provider over their folder, sorts the songs by title, builds the service and routes bindService
 * to it, so every activity built later talks to this same instance. Each step that posts work is
 * followed by settle, which advances the main looper's clock while also letting background threads
 * run. player() opens the player the way a user does and stores the main screen in the main field,
 * which several tests read afterwards.
 */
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
import android.os.Looper;
import android.widget.LinearLayout;
import android.app.Dialog;
import android.view.View;
import android.widget.SeekBar;
import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import androidx.appcompat.widget.ShareActionProvider;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import unnamed.FavoritesDb;
import unnamed.PlayerDatabaseHelper;
import unnamed.PlaylistPickerDialog2;
import unnamed.PlaybackSpeedDialog;
import unnamed.StringRes;
import unnamed.RepeatMode;
import unnamed.PlaybackQueueHelper;
import static org.junit.Assert.assertArrayEquals;
import unnamed.TextInputDialog;
import unnamed.PlaylistStore;
import dall.studio.Dall.Player.model.Playlist;
import org.robolectric.fakes.RoboMenuItem;
import android.widget.Spinner;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.UUID;
import org.robolectric.shadows.ShadowAudioEffect;
import unnamed.AudioEffectManager;
import unnamed.EqPreset;
import unnamed.EqualizerPresets;
import unnamed.GaplessMediaPlayer;
import unnamed.PresetDatabase;
import unnamed.PreviewDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;
import stubs.AudioFiles;
import stubs.EqualizerShadow;
import stubs.MediaExtractorShadow;
import stubs.MediaPlayerShadow;
import stubs.MediaScannerShadow;
import stubs.MediaStoreProvider;
import stubs.VisualizerShadow;
import unnamed.AppUtils;
import unnamed.AudioEffectsHelper;
import unnamed.Comparators;
import unnamed.MediaStoreQueries;
import unnamed.PlaybackState;
import unnamed.SleepTimerDialog;
import unnamed.ViewIds;

/** The player screen and the equalizer screen bound to a playing MusicService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerShadow.class, VisualizerShadow.class, MediaPlayerShadow.class, EqualizerShadow.class,
        MediaExtractorShadow.class})
public class PlayerScreensTest {

    // Robolectric's application, used as the context for the provider, the databases and the
    // preferences.
    private Application app;
    // Set by player() or directly by a test; null until one of them runs.
    private MainActivity main;
    private MusicService service;
    // All songs on the device, sorted by title: Alpha then Bravo.
    private List<Song> songs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Without these grants the app would not read or write the Music folder.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        // Two one-minute WAV files whose titles, Alpha and Bravo, sort in the same order as their
        // file names.
        AudioFiles.wav(dir, "a", 60000, "Alpha", "Anna", "One", "Pop", 1);
        AudioFiles.wav(dir, "b", 60000, "Bravo", "Anna", "One", "Pop", 2);
        MediaStoreProvider.install(app, dir);
        // The songs are read back through the same query the app uses, so their ids and paths
        // match what the screens show.
        songs = MediaStoreQueries.getAllSongs(app, true);
        AppUtils.sortSafely(songs, Comparators.getSongTitleComparator());
        service = Robolectric.buildService(MusicService.class).create().get();
        final ComponentName component = new ComponentName(app, MusicService.class);
        // Any bindService call for MusicService now receives this service's binder instead of
        // starting a new instance.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(app, MusicService.class)));
        // Queue both songs and start at index 0, Alpha.
        service.setQueue(songs, 0, false);
        settle();
    }

    private static void settle() throws InterruptedException {
        // 30 rounds of 50 ms move the looper's clock 1.5 s ahead, while the 10 ms real sleeps,
        // about 0.3 s in all, give worker threads time to post their results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void playerShowsTheSongAndItsButtonsControlTheService() throws Exception {
        // The player is shown while Alpha plays at index 0.
        final PlayerActivity activity = player();
        final int index = service.getQueueIndex();
        assertEquals(service.getQueue().get(index).title,
                ((TextView) main.findViewById(ViewIds.player).findViewById(ViewIds.text1)).getText().toString());
        assertEquals(service.getQueue().get(index).title,
                ((TextView) activity.findViewById(ViewIds.text1)).getText().toString());
        activity.findViewById(ViewIds.button4).performClick();
        settle();
        // The next button moves the index by one and wraps: with two songs, 0 becomes 1 and 1
        // would become 0.
        assertEquals((index + 1) % songs.size(), service.getQueueIndex());
        assertEquals(service.getQueue().get(service.getQueueIndex()).title,
                ((TextView) activity.findViewById(ViewIds.text1)).getText().toString());
        activity.findViewById(ViewIds.button3).performClick();
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
        // The main screen's panel and the player screen both control the same service, so the
        // panel resumes what the player paused.
        main.findViewById(ViewIds.player).findViewById(ViewIds.button2).performClick();
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
        activity.findViewById(ViewIds.button1).performClick();
        // Shuffle on from the player, then the repeat button moves to repeat-all.
        assertTrue(service.isShuffleEnabled());
        activity.findViewById(ViewIds.button5).performClick();
        assertEquals(RepeatMode.REPEAT_ALL, service.getRepeatMode());
        // the panel's own shuffle and repeat buttons
        main.findViewById(ViewIds.player).findViewById(ViewIds.full_button1).performClick();
        assertFalse(service.isShuffleEnabled());
        // Turning shuffle off through the panel restores the original song order, compared by id.
        assertArrayEquals(PlaybackQueueHelper.toIds(songs), PlaybackQueueHelper.toIds(service.getQueue()));
        main.findViewById(ViewIds.player).findViewById(ViewIds.full_button5).performClick();
        // A second press of repeat, this time from the panel, moves on to repeat-one.
        assertEquals(RepeatMode.REPEAT_ONE, service.getRepeatMode());
    }

    /** The main screen's now-playing panel, tapped: the player screen it opens. */
    private PlayerActivity player() throws InterruptedException {
        // Stored in the field, so a test's later checks can reach the panel and the drawer.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(ViewIds.player).performClick();
        final PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    private void menu(final PlayerActivity activity, final int id) throws InterruptedException {
        // Calls the handler directly with the toolbar's item, with no menu opened.
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(id));
        settle();
    }

    /** A finger put down and lifted at x, y of a view. */
    private static void touch(final View view, final float x, final float y) {
        // Down and up carry the same time and place, so they form a tap rather than a drag or a
        // long press; x and y are relative to the view.
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger put down and lifted at the middle of a bar. */
    private static void touchMiddle(final View bar) {
        // Halfway across the bar and 1 px from its top, so the touch falls within the bar's
        // height.
        touch(bar, bar.getWidth() / 2f, 1);
    }

    private static String started(final PlayerActivity activity) {
        // Robolectric removes the intent it returns, so each call gives the next activity started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void playerMenuAndQueueButtonActOnThePlayingSong() throws Exception {
        final PlayerActivity activity = player();
        // The song is captured now; later steps change the playing song, and the delete check must
        // target this one.
        final Song song = service.getQueue().get(service.getQueueIndex());
        menu(activity, ViewIds.menu_favorite);
        // The favourite action stores the song's path, and the item's title then offers removal.
        assertTrue(FavoritesDb.isFavorite(new PlayerDatabaseHelper(app), song.path));
        assertEquals(activity.getString(StringRes.remove_from_favorites),
                activity.toolbar.getMenu().findItem(ViewIds.menu_favorite).getTitle().toString());
        menu(activity, ViewIds.menu_album);
        assertEquals(AlbumActivity.class.getName(), started(activity));
        menu(activity, ViewIds.menu_artist);
        assertEquals(ArtistActivity.class.getName(), started(activity));
        activity.findViewById(ViewIds.fab).performClick();
        assertEquals(QueueActivity.class.getName(), started(activity));
        // The share provider keeps its intent in the chooser model named after the default history
        // file; reflection reads it back to check that sharing sends the song.
        final Object shared = ReflectionHelpers.callStaticMethod(ShareActionProvider.class.getClassLoader(),
                "androidx.appcompat.widget.ActivityChooserModel", "get", ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(Intent.ACTION_SEND, ((Intent) ReflectionHelpers.callInstanceMethod(shared, "getIntent")).getAction());
        // The visualizer needs audio recording permission before the menu can show it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        menu(activity, ViewIds.menu_visualizer);
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.texture).getVisibility());
        menu(activity, ViewIds.add2playlist);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlaylistPickerDialog2);
        ShadowDialog.getLatestDialog().dismiss();

        menu(activity, ViewIds.menu_set_as);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // the write-settings screen opens; the user allows it and comes back
        // RingtoneManager then asks the provider of "0@media" for the type, which the host's resolver does not route
        assertEquals(activity.getString(StringRes.success), ShadowToast.getTextOfLatestToast());

        menu(activity, ViewIds.menu_timer);
        final SleepTimerDialog dialog = (SleepTimerDialog) ShadowDialog.getLatestDialog();
        // 0:15 on the keypad: fifteen minutes
        dialog.timerPicker.numberButtons[1].performClick();
        dialog.timerPicker.numberButtons[5].performClick();
        // The keypad reads 1 then 5 as fifteen minutes.
        assertEquals(15, dialog.timerPicker.getTime());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Slightly under fifteen minutes is allowed, since the timer started a moment before this
        // read.
        assertTrue(service.getSleepRemainingMillis() > 14 * 60 * 1000);

        menu(activity, ViewIds.delete);
        // the song ends while the dialog is open; the one it asked about is deleted
        service.next();
        settle();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        settle();
        assertFalse(new File(song.path).exists());
        // With Alpha removed, one song is left, and the media store agrees with the queue.
        assertEquals(1, service.getQueue().size());
        assertFalse(service.getQueue().contains(song));
        final List<Song> left = MediaStoreQueries.getAllSongs(app, true);
        assertEquals(1, left.size());
        assertEquals(service.getQueue().get(0).path, left.get(0).path);
    }

    @Test
    public void equalizerOpensWithBandsSavesAndDeletesPresetsKeepsEffectsAndRefusesItsSwitch() throws Exception {
        // the device's equalizer is probed once per process; this device also has a loudness enhancer
        EqualizerPresets.cachedSettings = null;
        // The extra descriptor lets the equalizer find a loudness enhancer on this device.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "Loudness", "Device"));
        final PlayerActivity player = player();
        // Opening the equalizer from the drawer starts EQActivity; the screen itself is then built
        // from the player's menu.
        main.navigationView.getMenu().performIdentifierAction(ViewIds.equalizer, 0);
        settle();
        assertEquals(EQActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menu(player, ViewIds.menu_eq);
        final EQActivity activity = Robolectric.buildActivity(EQActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        settle();
        // the device's five bands, its ten presets, then the user's manual preset
        final List<String> bands = Library.texts(activity.findViewById(ViewIds.eq_panel));
        // The band labels come from the five bands of the equalizer shadow.
        assertTrue(bands.contains("60 Hz") && bands.contains("14 kHz"));
        final Spinner presets = activity.findViewById(ViewIds.preset_spinner);
        assertEquals("Normal", ((EqPreset) presets.getSelectedItem()).name);
        // Positions 0 to 9 are the device presets and position 10 is the user's manual preset.
        assertEquals(EqPreset.PresetSource.USER, ((EqPreset) presets.getItemAtPosition(10)).source);

        // the user's preset saved under a name, then deleted
        presets.setSelection(10);
        settle();
        // With the manual preset selected the preset button asks for a name and saves it.
        activity.presetButton.performClick();
        final TextInputDialog input = (TextInputDialog) ShadowDialog.getLatestDialog();
        input.editText.setText("Mine");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Mine", presets.getSelectedItem().toString());
        assertEquals("Mine", PresetDatabase.loadPresets(app).get(0).name);
        // With a saved preset selected the same button deletes it, which brings the list back to
        // eleven entries and empties the database.
        activity.presetButton.performClick();
        settle();
        assertEquals(11, presets.getCount());
        assertTrue(PresetDatabase.loadPresets(app).isEmpty());

        // a custom curve (Normal with its lowest band switched off) survives trying Rock
        presets.setSelection(0);
        settle();
        // Switching off the lowest band of Normal turns the curve into a custom one, kept in the
        // manual preset.
        activity.bandSwitches[0].performClick();
        settle();
        presets.setSelection(9);
        settle();
        // A new equalizer screen reads the stored manual preset, so the curve has survived the
        // change to another preset.
        final Spinner reopened = Robolectric.buildActivity(EQActivity.class).setup().get().findViewById(ViewIds.preset_spinner);
        assertArrayEquals(new short[]{0, 0, 0, 0, 300}, ((EqPreset) reopened.getItemAtPosition(10)).levels);

        touchMiddle(activity.bassBar);
        touchMiddle(activity.virtualBar);
        touchMiddle(activity.loudnessBar);
        ((Spinner) activity.findViewById(ViewIds.reverb_spinner)).setSelection(3);
        settle();
        final AudioEffectsHelper settings = new AudioEffectsHelper(app);
        // Each tap in the middle of a bar stores a value: 500 for bass and virtualizer and 1000
        // for loudness, then reverb preset 3 from the spinner.
        assertEquals(500, settings.getBassStrength());
        assertEquals(500, settings.getVirtualizerStrength());
        assertEquals(1000, settings.getLoudnessGain());
        assertEquals(3, settings.getReverbPreset());
        // the playing session's effects stay off while the equalizer is off
        final AudioEffectManager effects = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "player"), "primaryEffect");
        assertEquals(service.getAudioSessionId(), effects.getSessionId());
        // With the equalizer off, bass boost is never created on the session.
        assertEquals(null, effects.bassBoost);

        final SwitchCompat toggle = activity.findViewById(ViewIds.toolbar_switch);
        // The switch is refused: it turns itself back off, the setting stays off, and a preview
        // dialog is shown instead.
        toggle.setChecked(true);
        settle();
        assertFalse(toggle.isChecked());
        assertFalse(settings.isEnabled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PreviewDialog);
    }

    @Test
    public void queueFromTheDrawerReordersPlaysSavesRemovesAndClears() throws Exception {
        // Only the main screen is built here; the queue screen is opened from its drawer.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.navigationView.getMenu().performIdentifierAction(ViewIds.queue, 0);
        settle();
        final QueueActivity queue = Robolectric.buildActivity(QueueActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        // The position before the move, or 0 if playback has not yet advanced.
        final int position = service.getPlayerPosition() > 0 ? (int) service.getPlayerPosition() : 0;
        // a drag step: Alpha, playing, moves below Bravo and keeps playing where it was
        queue.adapter.onItemMove(0, 1);
        assertEquals("Bravo", service.getQueue().get(0).title);
        assertEquals(1, service.getQueueIndex());
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
        // The move must not restart the song, so the position never drops.
        assertTrue(service.getPlayerPosition() >= position);
        // Tapping the playing song pauses it; tapping another one plays that song.
        Library.find(queue.recyclerView, "Alpha").performClick();
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
        Library.find(queue.recyclerView, "Bravo").performClick();
        settle();
        assertEquals(PlaybackState.STATE_PLAYING, service.getState());
        assertEquals(0, service.getQueueIndex());

        shadowOf(queue).clickMenuItem(ViewIds.menu_save_as_playlist);
        final TextInputDialog save = (TextInputDialog) ShadowDialog.getLatestDialog();
        save.editText.setText("Saved queue");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        boolean saved = false;
        // The saved playlist is looked up by name among all playlists.
        for (final Playlist playlist : PlaylistStore.queryPlaylists(app)) {
            saved |= "Saved queue".equals(playlist.name);
        }
        assertTrue(saved);

        // A long press starts selection mode, and the remove action then drops the selected song
        // from the queue and from the list.
        Library.find(queue.recyclerView, "Alpha").performLongClick();
        settle();
        queue.adapter.selectionCallback.onActionItemClicked(null, new RoboMenuItem(ViewIds.selection_remove_queue));
        settle();
        assertEquals(1, service.getQueue().size());
        assertEquals(1, queue.adapter.getItemCount());
        // Clearing the queue empties the service's queue as well.
        shadowOf(queue).clickMenuItem(ViewIds.menu_clear_queue);
        settle();
        assertTrue(service.getQueue().isEmpty());
    }

    @Test
    public void commandAndNavigationIntentsReachTheServiceAndTheDrawer() throws Exception {
        // A command intent delivered at start must reach the service before any screen control is
        // used.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("dall.studio.Dall.Player.cmd").putExtra("command", "pause")).setup();
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
        // A navigation intent is only applied when the screen resumes, so it is sent and then
        // followed by pause and resume.
        controller.newIntent(new Intent("dall.studio.Dall.Player.nav").putExtra("navigationItemId", ViewIds.album));
        controller.pause().resume();
        settle();
        // The album item's page is expected at index 1 of the pager.
        assertEquals(1, controller.get().viewPager.getCurrentItem());
    }

    @Test
    public void lyricsMediaInfoAndSpeedFollowTheSong() throws Exception {
        final Song song = service.getQueue().get(service.getQueueIndex());
        // A .lrc file next to the WAV is read as the song's lyrics: an offset of 500 and two timed
        // lines.
        try (FileOutputStream out = new FileOutputStream(song.path.replace(".wav", ".lrc"))) {
            out.write("[offset:500]\n[00:00.50]First line\n[00:01.50]Second line\n".getBytes(StandardCharsets.UTF_8));
        }
        final PlayerActivity activity = player();
        // timed lyrics open by themselves (the panel fades in on the next frames)
        assertEquals(View.VISIBLE, activity.lyricsView.getVisibility());
        // Two entries, one for each timed line, and the offset becomes the start time.
        assertEquals(2, activity.lyricsView.lyric.entries.size());
        assertEquals(500, activity.lyricsView.lyric.startTime);
        // The media info shows the file's sample rate.
        assertEquals("8.0kHz", ((TextView) activity.findViewById(ViewIds.text7)).getText().toString());

        // a finger on the speed label, given to the window as a touch reaches it
        final View label = activity.findViewById(ViewIds.speed);
        final int[] at = new int[2];
        label.getLocationInWindow(at);
        // The touch goes through the window at the label's centre, converted to window
        // coordinates, so it is routed as a real touch would be.
        touch(activity.getWindow().getDecorView(), at[0] + label.getWidth() / 2f, at[1] + label.getHeight() / 2f);
        settle();
        final PlaybackSpeedDialog dialog = (PlaybackSpeedDialog) ShadowDialog.getLatestDialog();
        final SeekBar seek = dialog.findViewById(ViewIds.seek);
        seek.setProgress(20);
        // setProgress reports fromUser as false, so the listener is called again as a user change
        // would call it.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 20, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        final GaplessMediaPlayer player = ReflectionHelpers.getField(service, "player");
        // Progress 20 is expected to give a speed of 1.5 on the player that is playing.
        assertEquals(1.5f, player.primaryPlayer.getPlaybackParams().getSpeed(), 0.001f);
    }
}
