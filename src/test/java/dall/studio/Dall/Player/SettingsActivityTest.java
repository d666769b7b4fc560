/*
 * Opens SettingsActivity the way a user does, from MainActivity's drawer, and taps preference rows
 * by their shown title. After each tap it checks the SharedPreferences, which preferences are
 * enabled, the intents started and fields of the service's player. Static helpers find the
 * preference fragment, tap rows, press buttons of the showing dialog, choose list rows and move
 * seek bars, and each tap or press is followed by settle(). The language and theme tests keep the
 * ActivityController, so they can check that the activity was replaced by a recreated one.
 */
package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dall.studio.Dall.Player.music.MusicService;

import unnamed.AppUtils;
import unnamed.ArtworkDownloadDialogBase;
import unnamed.ColorTheme;
import unnamed.GaplessMediaPlayer;
import unnamed.TabOrderDialog;
import unnamed.ThemePreviewDialog;
import unnamed.ThemeUtils;
import unnamed.ViewIds;

/**
 * The settings screen from the drawer: its switches, the rows that open a dialog, the language, tab and theme
 * dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Default SharedPreferences, reached through the service's context; the settings screen is
     * expected to write the same file.
     */
    private SharedPreferences prefs;
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        service = Library.install();
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
    }

    /**
     * Delegates to Library.settle(), so helpers here and in the tests share one wait step.
     */
    static void settle() throws InterruptedException {
        Library.settle();
    }

    /** MainActivity, then the drawer's settings item; returns the settings screen it starts. */
    static ActivityController<SettingsActivity> openSettings() throws InterruptedException {
        // Asserts the drawer item started SettingsActivity, then builds it from that very intent
        // so any extras reach the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.navigationView.getMenu().performIdentifierAction(ViewIds.settings, 0);
        settle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        settle();
        return settings;
    }

    static PreferenceFragment fragment(Activity activity) {
        // The settings fragment is a platform PreferenceFragment, looked up by its container id in
        // the platform FragmentManager.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(ViewIds.content);
    }

    /** Taps the row showing the given title. */
    static void tap(Activity activity, CharSequence title) throws InterruptedException {
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // contentEquals compares characters, so a title that is a CharSequence and not a
            // String still matches.
            if (item instanceof Preference && !(item instanceof PreferenceCategory) && title.toString().contentEquals(((Preference) item).getTitle())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                settle();
                return;
            }
        }
        fail("no row " + title);
    }

    static void tap(Activity activity, int titleRes) throws InterruptedException {
        // Resolves the string resource with the activity's own resources, so after a language
        // change the title is in the new language.
        tap(activity, activity.getString(titleRes));
    }

    /**
     * Fails unless the latest dialog exists and is still showing, so a dialog that closed too
     * early is caught here.
     */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    static void press(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        settle();
    }

    static void chooseRow(int row) throws InterruptedException {
        ListView list = dialog().findViewById(ViewIds.entry_list);
        // Passes the row as the item id as well as the position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    /**
     * After setProgress, the listener is called directly with fromUser true, so code that only
     * reacts to user moves runs. It may therefore run twice, and no settle() follows.
     */
    static void drag(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void switchesAndAboutRowsReachWhatTheySet() throws Exception {
        SettingsActivity activity = openSettings().get();
        PreferenceFragment settings = fragment(activity);

        tap(activity, unnamed.StringRes.ignore_articles);
        // Each of these switches reads as on when unset, so one tap must store false.
        assertFalse(prefs.getBoolean("ignoreArticles", true));
        assertFalse(AppUtils.articleRemovalEnabled);

        tap(activity, unnamed.StringRes.show_artwork);
        assertFalse(prefs.getBoolean("showArtwork", true));
        // With artwork off, the download and lock screen artwork rows become disabled.
        assertFalse(settings.findPreference("downloadArtwork").isEnabled());
        assertFalse(settings.findPreference("lockScreenArtwork").isEnabled());

        tap(activity, unnamed.StringRes.gapless_playback);
        assertFalse(prefs.getBoolean("gaplessPlayback", true));
        // With gapless off, the cross-fade row becomes disabled, and the player is checked for
        // shuffle too.
        assertFalse(settings.findPreference("crossFade").isEnabled());
        assertFalse(player().isShuffling());

        tap(activity, unnamed.StringRes.reduce_volume);
        assertFalse(prefs.getBoolean("reduceVolume", true));

        // Six changes of keep-shuffle unlock the bug report row.
        for (int i = 0; i < 6; i++) tap(activity, unnamed.StringRes.keep_shuffle);
        assertTrue(prefs.getBoolean("keepShuffle", false));
        assertEquals("Now you can send bug report to developer", ShadowToast.getTextOfLatestToast());
        tap(activity, "Send bug report");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser whose EXTRA_INTENT holds the send intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        tap(activity, unnamed.StringRes.version);
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The version row opens a store link that contains the app's package name.
        assertTrue(market.getDataString(), market.getDataString().contains(activity.getPackageName()));
        tap(activity, unnamed.StringRes.send_feedback);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("play.google.com/store/apps/dev"));
    }

    @Test
    public void languageDialogRecreatesInTheChosenLanguage() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity activity = controller.get();
        tap(activity, unnamed.StringRes.language);
        // Row 2 of the language list is expected to store "de".
        chooseRow(2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("de", prefs.getString("language", null));
        // The controller now holds a different instance: the screen was recreated, and its
        // configuration carries the new locale.
        assertTrue(controller.get() != activity);
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** The service's player, where balance and replay gain are read. */
    GaplessMediaPlayer player() throws Exception {
        // Reads the service's private player field by reflection, since balance and replay gain
        // are checked on the player itself.
        Field field = MusicService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (GaplessMediaPlayer) field.get(service);
    }

    @Test
    public void dialogRowsStoreTheirChoiceAndThePlayerReadsIt() throws Exception {
        SettingsActivity activity = openSettings().get();
        PreferenceFragment settings = fragment(activity);

        tap(activity, unnamed.StringRes.download_artwork);
        ((ArtworkDownloadDialogBase) dialog()).artistBox.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("downloadAlbumArtwork", false));
        assertFalse(prefs.getBoolean("downloadArtistArtwork", true));

        tap(activity, unnamed.StringRes.crossfade);
        // The stored values are not the bar progress: progress 3 becomes 2000, and the cross-fade
        // switch turns on.
        drag((SeekBar) dialog().findViewById(ViewIds.seek), 3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(((TwoStatePreference) settings.findPreference("crossFade")).isChecked());
        assertEquals(2000, prefs.getInt("crossFadeTime", 0));

        tap(activity, unnamed.StringRes.save_position);
        // Progress 2 on the save position bar is stored as 5.
        drag((SeekBar) dialog().findViewById(ViewIds.seek), 2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("savePosition", false));
        assertEquals(5, prefs.getInt("playbackPosition", 0));

        tap(activity, unnamed.StringRes.sound_balance);
        drag((SeekBar) dialog().findViewById(ViewIds.seekRight), 80);
        press(DialogInterface.BUTTON_POSITIVE);
        // A right channel bar at 80 is expected to give a right volume near 0.8.
        assertEquals(0.8f, player().rightVolume, 0.05f);

        tap(activity, unnamed.StringRes.replay_gain);
        // Row 1 turns replay gain on with mode 1.
        chooseRow(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(player().replayGainEnabled);
        assertEquals(1, player().replayGainMode);
        tap(activity, unnamed.StringRes.replay_preamp);
        // Preamp progress 185 is stored as 35.
        drag((SeekBar) dialog().findViewById(ViewIds.seek), 185);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(35, prefs.getInt("replayPreAmp", 0));
        // After the row is tapped again, the player's replay gain is expected off.
        tap(activity, unnamed.StringRes.replay_gain);
        assertFalse(player().replayGainEnabled);

        tap(activity, unnamed.StringRes.scrobbling);
        // Row 3 of the scrobbling list stores "none".
        chooseRow(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("none", prefs.getString("scrobble", null));
    }

    @Test
    public void tabOrderDialogSetsTheTabsOfMainAndTheDrawer() throws Exception {
        SettingsActivity activity = openSettings().get();
        tap(activity, unnamed.StringRes.change_tabs);
        RecyclerView rows = dialog().findViewById(ViewIds.recycler_view);
        // Drag albums above songs (what the drag handle's touch helper does), then untick songs.
        TabOrderDialog.getAdapter((TabOrderDialog) dialog()).onItemMove(1, 0);
        settle();
        // Measuring and laying out the list gives the RecyclerView holders to return; before that,
        // findViewHolderForAdapterPosition has none.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        ((TabOrderDialog.TabViewHolder) rows.findViewHolderForAdapterPosition(1)).ripple.performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The new MainActivity has five tabs with albums first, and the drawer lacks the songs
        // item but keeps albums.
        assertEquals(5, main.tabLayout.getTabCount());
        assertEquals(main.getString(unnamed.StringRes.albums_uppercase), main.tabLayout.getTabAt(0).getText().toString());
        assertEquals(null, main.navigationView.getMenu().findItem(ViewIds.song));
        assertNotNull(main.navigationView.getMenu().findItem(ViewIds.album));
    }

    @Test
    public void themePickerRecreatesInTheChosenThemeAndKeepsProThemesLocked() throws Exception {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity activity = controller.get();
        tap(activity, unnamed.StringRes.theme);
        // The lite picker: the four dark themes, the pro hint and an upgrade button.
        GridView grid = dialog().findViewById(ViewIds.grid);
        // The lite picker lists four themes and shows the pro hint text; the fourth theme is
        // chosen.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, dialog().findViewById(ViewIds.text).getVisibility());
        ColorTheme chosen = (ColorTheme) grid.getAdapter().getItem(3);
        grid.getAdapter().getView(3, null, grid).performClick();
        settle();

        // Customizing: the colour picker sets the preview's primary colour; saving it needs the pro app.
        press(DialogInterface.BUTTON_NEUTRAL);
        ThemePreviewDialog preview = (ThemePreviewDialog) dialog();
        preview.findViewById(ViewIds.primary_button).performClick();
        settle();
        ((EditText) dialog().findViewById(ViewIds.color)).setText("FF0000");
        press(DialogInterface.BUTTON_POSITIVE);
        // The preview takes red as its primary colour, and its positive button becomes an upgrade
        // button.
        assertEquals(Color.RED, preview.primaryColor);
        assertEquals(activity.getString(unnamed.StringRes.upgrade), preview.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Back to the theme's own colours; OK saves the theme and the screen comes back in it.
        preview.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(chosen.name, ThemeUtils.getSavedThemeName(activity));
        // The recreated activity resolves the theme's name attribute to the chosen theme's name.
        assertTrue(controller.get() != activity);
        TypedValue name = new TypedValue();
        controller.get().getTheme().resolveAttribute(unnamed.AttrRes.name, name, true);
        assertEquals(chosen.name, name.string.toString());
    }
}
