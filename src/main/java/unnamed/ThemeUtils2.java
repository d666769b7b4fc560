package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * The custom colours of the theme editor (ThemePreviewDialog): one switch and six colours
 * (primary, background, accent, playback panel, card, image background) in the default
 * preferences. Screens use them in place of the theme's own colours while the switch is on; a
 * colour never saved reads as the current theme's. Text and divider colours follow from the
 * background.
 */
public class ThemeUtils2 {
    private static final String KEY_ENABLED = "customTheme";
    private static final String KEY_PRIMARY = "customPrimaryColor";
    private static final String KEY_BACKGROUND = "customBackgroundColor";
    private static final String KEY_ACCENT = "customAccentColor";
    private static final String KEY_PLAYBACK = "customPlaybackColor";
    private static final String KEY_CARD = "customCardColor";
    private static final String KEY_IMAGE = "customImageColor";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static int color(Context context, String key, int themeAttr) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(key) ? prefs.getInt(key, 0) : AppUtils.getThemeAttrValue(context, themeAttr);
    }

    public static boolean isCustomThemeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setCustomThemeEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static int getPrimaryColor(Context context) {
        return color(context, KEY_PRIMARY, AttrRes.colorPrimary);
    }

    public static int getBackgroundColor(Context context) {
        return color(context, KEY_BACKGROUND, android.R.attr.colorBackground);
    }

    public static int getAccentColor(Context context) {
        return color(context, KEY_ACCENT, AttrRes.colorAccent);
    }

    public static int getPlaybackColor(Context context) {
        return color(context, KEY_PLAYBACK, AttrRes.playbackBackground);
    }

    public static int getCardColor(Context context) {
        return color(context, KEY_CARD, AttrRes.cardBackground);
    }

    public static int getImageBackgroundColor(Context context) {
        return color(context, KEY_IMAGE, AttrRes.imageBackground);
    }

    public static void setSavedPrimaryColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_PRIMARY, color).apply();
    }

    public static void setSavedBackgroundColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_BACKGROUND, color).apply();
    }

    public static void setSavedAccentColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_ACCENT, color).apply();
    }

    public static void setSavedPlaybackColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_PLAYBACK, color).apply();
    }

    public static void setSavedCardColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_CARD, color).apply();
    }

    public static void setSavedImageColor(Context context, int color) {
        prefs(context).edit().putInt(KEY_IMAGE, color).apply();
    }

    /** The background shaded towards black, for bands set off from it. */
    public static int getDarkBackgroundColor(Context context) {
        int background = getBackgroundColor(context);
        return Color.rgb(Color.red(background) * 4 / 5, Color.green(background) * 4 / 5,
                Color.blue(background) * 4 / 5);
    }

    /** Secondary text colour readable on the background. */
    public static int getSecondaryColor(Context context) {
        return isLight(getBackgroundColor(context)) ? 0x8A000000 : 0xB3FFFFFF;
    }

    public static int getDividerColor(Context context) {
        return isLight(getBackgroundColor(context)) ? 0x1F000000 : 0x1FFFFFFF;
    }

    private static boolean isLight(int color) {
        // perceived brightness (ITU-R BT.601 weights)
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 128;
    }
}
