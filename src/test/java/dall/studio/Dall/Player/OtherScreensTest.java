/*
 * Runs the screens reached from the main screen's drawer and settings, against a library set up by
 * Library.install before each test. The exclusion tests check both the stored folder list and a
 * newly built main screen, whose pager is read again after each change. Other tests check the
 * intents that the screens start, the rating and volume-access dialogs and what they store, and
 * the copy of another app's exclusion table on the first run. main() and drawer() both settle the
 * main looper after acting, so each following step sees the finished result.
 */
package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dall.studio.Dall.Player.music.MusicService;
import stubs.OtherAppProvider;
import unnamed.AppRater;
import unnamed.BlacklistStore;
import unnamed.FileChooserDialog;
import unnamed.StorageAccessDialog;
import unnamed.ViewIds;

/**
 * The screens around the library: excluded folders, the guide, inviting friends, the rating prompt, SD-card
 * access and the copy of the other app's data on a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * The service from Library.install; its context is used to read and write the rater
     * preferences and to register the other app's package.
     */
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        service = Library.install();
    }

    /**
     * Each call builds a new main screen, so a later call shows the library as it is after the
     * earlier steps.
     */
    private static MainActivity main() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Library.settle();
        return main;
    }

    private static void drawer(MainActivity main, int item) throws InterruptedException {
        // Runs the navigation item's action as a tap on it would, without opening the drawer.
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        Library.settle();
    }

    @Test
    public void excludedFoldersAreAddedAndRemovedAndLeaveTheLists() throws Exception {
        MainActivity main = main();
        drawer(main, ViewIds.settings);
        SettingsActivity settings = Library.next(main, SettingsActivity.class);
        SettingsActivityTest.tap(settings, unnamed.StringRes.exclude_folder);
        ExcludeActivity exclude = Library.next(settings, ExcludeActivity.class);

        shadowOf(exclude).clickMenuItem(ViewIds.menu_add);
        Library.settle();
        // The add button's chooser is the latest dialog; it is kept so its selection and buttons
        // can be reached after navigating.
        FileChooserDialog chooser = (FileChooserDialog) ShadowDialog.getLatestDialog();
        // Opens the Music folder in the chooser so its subfolders are listed.
        Library.click("Music");
        ListView list = chooser.findViewById(ViewIds.listView);
        // The button on row 1 selects a folder, and the next assertion expects exactly the Ben
        // folder to be selected.
        list.getAdapter().getView(1, null, list).findViewById(ViewIds.button).performClick();
        assertEquals(Collections.singletonList(new File(Library.music(), "Ben")), chooser.getSelectedFilesList());
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.settle();
        assertTrue(Library.texts(exclude.folderList).contains("Ben"));

        // Third Street lies under the excluded Ben folder, so a new main screen must leave it out.
        assertFalse(Library.texts(main().viewPager).contains("Third Street"));

        // With one excluded folder there is one row; its button removes that folder from the
        // store.
        exclude.folderList.getChildAt(0).findViewById(ViewIds.button).performClick();
        Library.settle();
        assertTrue(BlacklistStore.getFolders(exclude.getDatabaseHelper()).isEmpty());
        assertTrue(Library.texts(main().viewPager).contains("Third Street"));
    }

    @Test
    public void drawerOpensTheGuideAndInvitesFriends() throws Exception {
        MainActivity main = main();
        drawer(main, ViewIds.guide);
        HelpActivity help = Library.next(main, HelpActivity.class);
        // The guide is a page loaded from the app's raw resources.
        assertEquals("file:///android_res/raw/index.htm", shadowOf(help.webView).getLastLoadedUrl());

        drawer(main, ViewIds.invite);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The invite is a chooser that wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void ratingPromptComesAfterEnoughUseAndRateNowOpensTheListing() throws Exception {
        // The counters are preset before the main screen starts, so the rating prompt's thresholds
        // are already met when it checks them.
        service.getSharedPreferences("rater", 0).edit().putInt("hits", 30).putInt("launches", 3).commit();
        MainActivity main = main();
        main.viewPager.setCurrentItem(1, false);
        Library.settle();
        AppRater.setDialogShowing(false);
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.settle();
        // The positive button opens a listing whose data names this app's package.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains(main.getPackageName()));
        // Once the user has rated, tracking is stored as false, so the default of true is no
        // longer what gets read.
        assertFalse(service.getSharedPreferences("rater", 0).getBoolean("track", true));
    }

    @Test
    public void storageAccessStoresTheChosenVolumeTree() throws Exception {
        MainActivity main = main();
        // Asks for access to the volume with this id, which shows the explanation dialog first.
        main.requestVolumeAccess(null, "1234-ABCD", false);
        Library.settle();
        StorageAccessDialog dialog = (StorageAccessDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Library.settle();
        // The dialog's positive button starts the system folder picker for a result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        // %3A is a URL-encoded colon, so the tree points at the root of the volume.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        Library.settle();
        // The granted tree is stored in the default preferences under "volume:" followed by the
        // volume id.
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(main).getString("volume:1234-ABCD", null));
    }

    @Test
    public void firstRunCopiesTheOtherAppsTables() throws Exception {
        // Registers the other app's provider and package before the main screen starts, so the
        // first run finds data to copy.
        OtherAppProvider other = OtherAppProvider.install();
        OtherAppProvider.installPackage(service, 80);
        // One row in the other app's exclude_folder table, holding the Ben folder's path.
        other.add("exclude_folder", "data", new File(Library.music(), "Ben").getPath());
        MainActivity main = main();
        assertEquals(Collections.singletonList(new File(Library.music(), "Ben").getPath()),
                BlacklistStore.getFolders(main.getDatabaseHelper()));
        // The copied exclusion takes effect at once: the songs under Ben are missing from the main
        // screen.
        assertFalse(Library.texts(main().viewPager).contains("Third Street"));
    }
}
