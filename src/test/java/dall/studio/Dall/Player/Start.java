package dall.studio.Dall.Player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dall.studio.Dall.Player.music.MusicService;
import stubs.AudioFiles;
import stubs.EqualizerShadow;
import stubs.MediaExtractorShadow;
import stubs.MediaPlayerShadow;
import stubs.MediaScannerShadow;
import stubs.MediaStoreProvider;
import stubs.VisualizerShadow;
import stubs.WebServicesStub;

/**
 * The start (not a test; surefire runs it only when named): creates the app as Android does from the manifest
 * (Robolectric's runner creates the manifest's application), grants the storage permissions as a user would on the
 * system prompt, installs the MediaStore stand-in on a folder of audio files and the manifest's providers, creates
 * MusicService for the screens to bind, starts the web services stand-in on loopback, starts an activity, lets the main
 * looper and the background work settle, prints the texts on screen and saves a PNG of the window.
 *
 * <pre>
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.folder=DIR
 *     [-Dstart.activity=.PlayerActivity] [-Dstart.action=ACTION] [-Dstart.data=URI] [-Dstart.extras=k=v;k2=v2]
 *     [-Dstart.clicks=text|id name|content description,...] [-Dstart.png=target/start.png]
 *     [-Dstart.qualifiers=w411dp-h731dp-xhdpi] [-Dstart.wait=3000] [-Drobolectric.logging=stdout]
 * </pre>
 * start.clicks are done in order, each followed by the same settling as the start; an activity of the app that the
 * screen starts is then created and becomes the screen. robolectric.logging=stdout
 * prints the app's log. Without start.folder, three tagged files (WAV, M4A, MP3) are written to Music/ on the
 * emulated external storage and used.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { MediaScannerShadow.class, VisualizerShadow.class, EqualizerShadow.class, MediaPlayerShadow.class,
        MediaExtractorShadow.class })
public class Start {

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w411dp-h731dp-xhdpi"));
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File folder = folder();
        MediaStoreProvider.install(app, folder);
        // As Android does: the manifest's providers are installed, and the service the screens bind is created.
        for (final ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.buildService(MusicService.class).create().get().onBind(new Intent(app, MusicService.class)));
        // The artwork code's web services are answered on loopback (no network beyond it).
        new WebServicesStub().start();
        System.out.println("start: application " + app.getClass().getName() + ", music folder " + folder);

        final String name = System.getProperty("start.activity", ".MainActivity");
        final String className = name.startsWith(".") ? app.getPackageName() + name : name;
        final Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        intent.setClassName(app, className);
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        final String data = System.getProperty("start.data");
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        final String extras = System.getProperty("start.extras");
        if (extras != null) {
            for (final String pair : extras.split(";")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        final Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        final long wait = Long.getLong("start.wait", 3000L);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity, wait);
        activity = follow(activity, wait);

        final String clicks = System.getProperty("start.clicks");
        if (clicks != null && !clicks.isEmpty()) {
            for (final String target : clicks.split(",")) {
                final View root = topWindow(activity);
                final View v = find(root, target.trim());
                System.out.println("start: click '" + target.trim() + "' " + (v == null ? "not found" : "on "
                        + v.getClass().getSimpleName()));
                if (v != null) {
                    v.performClick();
                    settle(activity, wait);
                    activity = follow(activity, wait);
                }
            }
        }

        System.out.println("start: activity " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("=== screen texts ===");
        printTexts(activity.getWindow().getDecorView());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog texts ===");
            printTexts(dialog.getWindow().getDecorView());
        }
        final CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("=== toast ===");
            System.out.println(toast);
        }
        System.out.println("=== end ===");

        final File png = new File(System.getProperty("start.png", "target/start.png"));
        savePng(topWindow(activity), png);
        System.out.println("start: window saved to " + png.getAbsolutePath());
    }

    /**
     * An activity of this app that the current one started becomes the current one (created, started and resumed as
     * Android would); other intents are only printed.
     */
    private static Activity follow(final Activity current, final long wait) throws InterruptedException {
        Activity activity = current;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = null;
            if (next.getComponent() != null) {
                try {
                    type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException | ClassCastException e) {
                    type = null;
                }
            }
            if (type == null) {
                System.out.println("start: started " + next + " (not followed)");
                continue;
            }
            System.out.println("start: started " + type.getName());
            activity = Robolectric.buildActivity(type, next).setup().get();
            settle(activity, wait);
        }
        return activity;
    }

    private static File folder() throws Exception {
        final String given = System.getProperty("start.folder");
        if (given != null && !given.isEmpty()) {
            return new File(given);
        }
        // Under the emulated external storage, where the folder browser starts.
        final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        AudioFiles.wav(dir, "first", 3000, "First Light", "Anna North", "Morning", "Pop", 1);
        AudioFiles.m4a(dir, "second", 4000, "Second Wind", "Anna North", "Morning", "Pop", 2);
        AudioFiles.mp3(dir, "third", 5000, "Third Street", "Ben South", "City Lines", "Jazz", 1);
        return dir;
    }

    /**
     * Runs what is due on the main looper, advancing its clock, while background threads do their work; each step
     * also draws the window once, as a frame would, so that scrolls and animations driven by drawing (a pager
     * changing page) go on.
     */
    private static void settle(final Activity activity, final long millis) throws InterruptedException {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + millis;
        Bitmap frame = null;
        do {
            main.idleFor(Duration.ofMillis(100));
            final View root = topWindow(activity);
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
        main.idle();
    }

    private static View topWindow(final Activity activity) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /** Texts of the shown TextViews that lie at least partly on screen (not, e.g., on a pager's other pages). */
    private static void printTexts(final View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** A view on screen whose text (ignoring case), id name or content description is the target. */
    private static View find(final View view, final String target) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (view instanceof TextView && target.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return clickable(view);
        }
        if (view.getContentDescription() != null && target.contentEquals(view.getContentDescription())) {
            return clickable(view);
        }
        if (view.getId() != View.NO_ID) {
            try {
                if (target.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (RuntimeException ignored) {
                // id without a name
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view itself or the nearest clickable parent (a list row, a tab). */
    private static View clickable(final View view) {
        View v = view;
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v != null && v.isClickable() ? v : view;
    }

    private static void savePng(final View root, final File file) throws Exception {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            final android.util.DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
