/*
 * Checks the options the provider builds for the application under Robolectric: the receiver id
 * must equal the expected string, and the Cast media options must carry no notification options.
 */
package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.cast.framework.CastOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastOptionsProviderTest {

    @Test
    public void castOptionsNameTheMusicReceiverAndDropTheFrameworkNotification() {
        CastOptions options = new CastOptionsProvider().getCastOptions(RuntimeEnvironment.getApplication());
        assertEquals("YOUR_MUSIC_CAST_APP_ID", options.getReceiverApplicationId());
        assertNull(options.getCastMediaOptions().getNotificationOptions());
    }
}
