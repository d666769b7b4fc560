/*
 * Writes boolean extras that Wear media controls read under fixed key strings into the Bundle it
 * is given. Two of the keys reserve the skip-previous and skip-next slots, and one takes the
 * background colour from the theme.
 */
package unnamed;

import android.os.Bundle;

/**
 * Session extras read by Wear media controls.
 */
public class MediaExtras {
    public static void putPrimaryFlags(Bundle extras, boolean reservePrevious, boolean reserveNext) {
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", reservePrevious);
        extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", reserveNext);
    }

    public static void putSecondaryFlag(Bundle extras, boolean backgroundFromTheme) {
        extras.putBoolean("android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME", backgroundFromTheme);
    }
}
