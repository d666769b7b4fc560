/*
 * Static helpers for a media session shown in Android Auto. They write the reserve-space extras
 * into a session extras bundle, check the SDK level for custom actions, and ask UiModeManager
 * whether the device is in car mode.
 */
package unnamed;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

/**
 * Android Auto helpers: the session extras that reserve the transport slots, and the car UI mode.
 */
public class DeviceConfig {
    /**
     * Each extra key is this prefix plus an action name; true asks the car UI to keep that
     * action's slot.
     */
    private static final String RESERVE_PREFIX = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.";

    /**
     * All three keys are written whether true or false, so a false here overwrites an earlier true
     * in the same bundle.
     */
    public static void applyExtras(Bundle extras, boolean reserveQueue, boolean reservePrevious, boolean reserveNext) {
        extras.putBoolean(RESERVE_PREFIX + "ACTION_QUEUE", reserveQueue);
        extras.putBoolean(RESERVE_PREFIX + "ACTION_SKIP_TO_PREVIOUS", reservePrevious);
        extras.putBoolean(RESERVE_PREFIX + "ACTION_SKIP_TO_NEXT", reserveNext);
    }

    /**
     * Session custom actions exist from Lollipop on.
     */
    public static boolean supportsCustomActions(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isCarMode(Context context) {
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // When the system returns no UiModeManager, the device counts as not in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
