package dall.studio.Dall.Player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import dall.studio.Dall.Player.music.MusicService;
import stubs.AudioFiles;
import stubs.MediaStoreProvider;
import stubs.WebServicesStub;

/**
 * Shared setup of the library screen tests: storage permissions granted, a music folder with two albums, two
 * artists, two genres and a sub-folder under the MediaStore stand-in, and a MusicService the screens bind to.
 */
final class Library {

    /** The music folder on this test's emulated external storage. */
    static File music() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    private Library() {
    }

    static MusicService install() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File music = music();
        AudioFiles.wav(music, "first", 6000, "First Light", "Anna North", "Morning", "Pop", 1);
        AudioFiles.m4a(music, "second", 4000, "Second Wind", "Anna North", "Morning", "Pop", 2);
        AudioFiles.mp3(new File(music, "Ben"), "third", 5000, "Third Street", "Ben South", "The City Lines", "Jazz", 1);
        MediaStoreProvider.install(app, music);
        // The artwork services are not reached from here: unless a test starts WebServicesStub, their calls go to a
        // closed port on this machine.
        if (System.getProperty(WebServicesStub.BASE_URL_PROPERTY) == null) {
            System.setProperty(WebServicesStub.BASE_URL_PROPERTY, "http://localhost:1");
        }
        final MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        return service;
    }

    /** Runs what is due on the main looper while background tasks finish. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The texts shown under view. */
    static List<String> texts(final View view) {
        final List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    private static void texts(final View view, final List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The shown view with this text (or its nearest clickable parent), or null. */
    static View find(final View view, final String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View v = view;
            while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AbsListView)) {
                v = (View) v.getParent();
            }
            return v.isClickable() || v.getParent() instanceof AbsListView ? v : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (child of a RecyclerView) under root that shows this text. */
    static View row(final View root, final String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no row shows " + text + " in " + texts(root));
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Taps the list row or card that shows this text. */
    static void open(final View root, final String text) throws InterruptedException {
        row(root, text).findViewById(unnamed.ViewIds.ripple).performClick();
        settle();
    }

    /** Taps the row's menu button and then the item of the popup menu it opened. */
    static void rowMenu(final View root, final String text, final int item) throws InterruptedException {
        row(root, text).findViewById(unnamed.ViewIds.button).performClick();
        settle();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /** Clicks the shown view with this text in the topmost window that has one (popups, dialogs, then the activity). */
    static void click(final String text) throws InterruptedException {
        final List<View> roots = ReflectionHelpers.getField(
                ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            final View v = find(roots.get(i), text);
            if (v != null) {
                if (!v.isClickable() && v.getParent() instanceof AbsListView) {
                    final AbsListView list = (AbsListView) v.getParent();
                    final int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The activity the screen started, created as Android would. */
    static <T extends Activity> T next(final Activity from, final Class<T> type) throws InterruptedException {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent);
        }
        final T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Shows the main screen's tab of this type (0 albums, 1 artists, 2 folders, 3 genres, 4 songs) and returns its page. */
    static View tab(final MainActivity main, final int type) throws InterruptedException {
        for (int i = 0; i < main.tabs.size(); i++) {
            if (main.tabs.get(i).count == type) main.viewPager.setCurrentItem(i, false);
        }
        settle();
        return ((androidx.fragment.app.Fragment) main.pagerAdapter.instantiateItem(main.viewPager, main.viewPager.getCurrentItem())).getView();
    }
}
