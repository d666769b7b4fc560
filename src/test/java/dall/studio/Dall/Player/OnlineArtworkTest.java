/*
 * Checks that album and artist images fetched from a WebServicesStub reach the screen: the
 * now-playing panel, the player screen, and the rows of the albums and artists tabs. The single
 * test marks Wi-Fi as connected, starts the stub with one album image and one artist image in
 * distinct colours, plays a song, and then searches each view tree with shows for the expected
 * colour. Native graphics mode gives bitmaps real pixels, which the centre-pixel comparison in
 * shows depends on.
 */
package dall.studio.Dall.Player;

import static dall.studio.Dall.Player.Library.find;
import static dall.studio.Dall.Player.Library.row;
import static dall.studio.Dall.Player.Library.settle;
import static dall.studio.Dall.Player.Library.tab;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.MediaScannerShadow;
import stubs.VisualizerShadow;
import stubs.WebServicesStub;
import unnamed.ViewIds;

/** Album and artist art is looked up on the web services (the stand-in), downloaded over Wi-Fi and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerShadow.class, VisualizerShadow.class}, qualifiers = "w411dp-h1500dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineArtworkTest {

    /** Whether an image under root shows this colour (RGB 565 keeps the top bits). */
    private static boolean shows(final View root, final int rgb) {
        // Only the centre pixel is sampled, so an image whose middle differs from its main colour
        // would not match.
        if (root instanceof ImageView) {
            Drawable d = ((ImageView) root).getDrawable();
            // A cross-fade holds both images; layer 1 is the one faded in, so the new art is
            // checked even while the transition runs.
            if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
            if (d instanceof BitmapDrawable) {
                final Bitmap b = ((BitmapDrawable) d).getBitmap();
                final int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
                // Each channel may be off by up to 8: the red part of the blue colour, 0x33 = 51,
                // matches samples from 43 to 59, which absorbs the rounding of a reduced colour
                // depth.
                return Math.abs(Color.red(c) - Color.red(rgb)) < 9 && Math.abs(Color.green(c) - Color.green(rgb)) < 9
                        && Math.abs(Color.blue(c) - Color.blue(rgb)) < 9;
            }
        }
        // Depth-first search that stops at the first matching descendant; a view that is neither
        // an image nor a group yields false.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), rgb)) return true;
            }
        }
        return false;
    }

    @Test
    public void albumAndArtistArtIsDownloadedAndShownInListsPanelAndPlayer() throws Exception {
        Library.install();
        // Downloads wait for Wi-Fi by default.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The two colours differ by 153 in every channel, far beyond the tolerance of 8, so one
        // can never pass for the other.
        final int blue = 0x3366CC;
        final int red = 0xCC3333;
        // The stub is closed by try-with-resources when the block ends, even after a failed
        // assertion; requests() records what the app asked of it.
        try (WebServicesStub web = new WebServicesStub().album("Morning", "Anna North", blue).artist("Ben South", 50, red).start()) {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            // Playing First Light fills the now-playing panel, which is then expected to show the
            // blue Morning album art.
            find(tab(main, 4), "First Light").performClick();
            settle();
            assertTrue("panel", shows(main.findViewById(ViewIds.player), blue));
            main.findViewById(ViewIds.player).performClick();
            // The player is built from the intent that the panel's click started, so it opens with
            // the same extras the app passed.
            final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            settle();
            assertTrue("player", shows(player.getWindow().getDecorView(), blue));

            assertTrue("albums tab", shows(row(tab(main, 0), "Morning"), blue));
            assertTrue("artists tab", shows(row(tab(main, 1), "Ben South"), red));
            // The artist image must have been fetched at exactly this path, not merely shown from
            // some other source.
            assertTrue(web.requests().toString(), web.requests().contains("GET /image/artist/0/640.png"));
        }
    }
}
