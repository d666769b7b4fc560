/*
 * Theme and color helpers. The theme name saved in default SharedPreferences under "theme" is
 * matched against the name attribute of each style in THEMES to find the current style.
 * getThemeList resolves each style's colors into ColorTheme records. Static color math lightens,
 * darkens, scales and classifies ARGB colors by luminance, always keeping the alpha channel.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

public class ThemeUtils {
    /**
     * Order matters: getThemeList returns themes in this order, and findThemeId and hasTheme stop
     * at the first style whose name matches. The array is public and not final, so its contents
     * and reference can be changed at runtime.
     */
    public static int[] THEMES = new int[]{
            StyleIds.AppTheme_Tuna,
            StyleIds.AppTheme_Light_NeonBlue,
            StyleIds.AppTheme_Amaranth,
            StyleIds.AppTheme_Light_ForestGreen,
            StyleIds.AppTheme_Light_BlackRock,
            StyleIds.AppTheme_BurntSienna,
            StyleIds.AppTheme_Light_Tarawera,
            StyleIds.AppTheme_Light_DodgerBlue,
            StyleIds.AppTheme_Light_Ruby,
            StyleIds.AppTheme_BrightGray,
            StyleIds.AppTheme_Light_Seance,
            StyleIds.AppTheme_Light_TreePoppy,
            StyleIds.AppTheme_Watercourse,
            StyleIds.AppTheme_Endeavour,
            StyleIds.AppTheme_CodGray,
            StyleIds.AppTheme_Light_IrisBlue,
            StyleIds.AppTheme_MediumPurple,
            StyleIds.AppTheme_Shark,
            StyleIds.AppTheme_Light_Orange,
            StyleIds.AppTheme_Black};
    /**
     * isDarkTheme matches against these style ids by exact id only; it reads no attribute of the
     * style.
     */
    public static final int[] DARK_THEMES = new int[]{
            StyleIds.AppTheme_Tuna,
            StyleIds.AppTheme_Light_NeonBlue,
            StyleIds.AppTheme_Amaranth,
            StyleIds.AppTheme_CodGray
    };


    public static int ensureDark(int color) {
        // Darkens by 10% per step until isDark holds, and returns an already-dark color unchanged.
        // The loop ends: darken removes at least 1 from each nonzero channel, so at worst it
        // reaches black, which isDark accepts.
        while (!isDark(color)) {
            color = darken(color, 0.1f);
        }
        return color;
    }

    public static int ensureLight(int color) {
        // Unlike ensureDark, this always lightens at least once, so a color that is already light
        // still comes back brighter. lighten adds at least 1 per channel up to 255, so the loop
        // ends at white at the latest, and white is not dark.
        do {
            color = lighten(color, 0.1f);
        } while (isDark(color));
        return color;
    }

    public static int getStatusBarHeight(Resources res) {
        // Before KitKat the result is 0, whatever the resources hold.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }

        // Looks up the platform's own status_bar_height dimension by name; getIdentifier returns 0
        // when it is absent.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return res.getDimensionPixelSize(id);
        } else {
            // The fallback is 24dp from Marshmallow on and 25dp before, converted to pixels and
            // rounded by adding 0.5 before truncation. For example, 24dp at density 2.625 gives
            // 63.0 + 0.5, which truncates to 63.
            int defaultHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    defaultHeight, res.getDisplayMetrics()) + 0.5F);
        }
    }

    public static float getFraction(Resources res, int id) {
        TypedValue tv = new TypedValue();
        res.getValue(id, tv, true);
        // Any resource that is not a fraction returns 0. Base and parent base are both 1, so 50%
        // and 50%p both come back as 0.5.
        if (tv.type == TypedValue.TYPE_FRACTION) {
            return TypedValue.complexToFraction(tv.data, 1, 1);
        } else {
            return 0;
        }
    }

    /**
     * Multiplies each RGB channel by scalar with rounding and caps it at 255. For example, red 200
     * scaled by 1.5 gives 300, which is capped to 255.
     */
    public static int scale(int color, float scalar) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * scalar);
        int g = Math.round(Color.green(color) * scalar);
        int b = Math.round(Color.blue(color) * scalar);

        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    public static int lighten(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Each channel grows by fraction of itself, but by at least 1, so black can still be
        // lightened; the result is capped at 255 and truncated. With 0.1: 100 becomes 110, 5
        // becomes 6 (0.5 is below 1, so 1 is added), and 250 becomes 255.
        red = (int) Math.min(red + (fraction * red < 1 ? 1 : fraction * red), 255);
        green = (int) Math.min(green + (fraction * green < 1 ? 1 : fraction * green), 255);
        blue = (int) Math.min(blue + (fraction * blue < 1 ? 1 : fraction * blue), 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static int darken(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Mirror of lighten: subtract fraction of the channel, at least 1, floor at 0 and
        // truncate. With 0.1: 100 becomes 90, 7 becomes 6, and 0 stays 0.
        red = (int) Math.max(red - (fraction * red < 1 ? 1 : fraction * red), 0);
        green = (int) Math.max(green - (fraction * green < 1 ? 1 : fraction * green), 0);
        blue = (int) Math.max(blue - (fraction * blue < 1 ? 1 : fraction * blue), 0);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Uses the standard luma weights 0.299R + 0.587G + 0.114B, scaled to 0..1. A color is dark
     * when 1 minus that is at least 0.5, i.e. luma up to 127.5. Gray 128 gives 0.498 and is not
     * dark; gray 127 gives 0.502 and is dark.
     */
    public static boolean isDark(int color) {
        return !(1 -
                (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) /
                        255 < 0.5);
    }

    public static int getThemeColor(Context context, int attr) {
        return AppUtils.getThemeAttrValue(context, attr);
    }

    public static boolean isLightPalette(Context context) {
        int color;
        TypedValue value = new TypedValue();
        // Any nonzero data in the resolved lightPalette attribute counts as true, so a boolean
        // true and a nonzero color both qualify.
        context.getTheme().resolveAttribute(AttrRes.lightPalette, value, true);
        color = value.data;
        return color != 0;
    }

    public static boolean isLightTheme(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(AttrRes.isLightTheme, value, true);
        return value.data != 0;
    }

    /**
     * Linear search of DARK_THEMES by exact id.
     */
    public static boolean isDarkTheme(int id) {
        for (int did : DARK_THEMES) {
            if (id == did) return true;
        }
        return false;
    }

    public static int getCurrentThemeId(Context context) {
        // With nothing saved, the name defaults to "Tuna". A name that matches no style also falls
        // back to AppTheme_Tuna, through findThemeId.
        return findThemeId(context, getSavedThemeName(context));
    }

    public static int findThemeId(Context context, String theme) {
        int[] themes = THEMES;
        for (int id : themes) {
            // Reads each style's name attribute straight from the style resource without applying
            // it, and recycles every TypedArray before comparing. theme must be non-null, since
            // equals is called on it.
            TypedArray a = context.getTheme().obtainStyledAttributes(id,
                    new int[]{AttrRes.name});
            String name = a.getString(0);
            a.recycle();
            if (theme.equals(name)) {
                return id;
            }
        }
        return StyleIds.AppTheme_Tuna;
    }

    public static String getSavedThemeName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "Tuna");
    }

    /**
     * Same matching as findThemeId, but it reports whether any style matches instead of falling
     * back to a default.
     */
    public static boolean hasTheme(Context context, String theme) {
        for (int id : THEMES) {
            TypedArray a = context.getTheme().obtainStyledAttributes(id,
                    new int[]{AttrRes.name});
            String name = a.getString(0);
            a.recycle();
            if (theme.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static String getCurrentThemeName(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(AttrRes.name, value, true);
        // value.string is dereferenced, so the current theme's name attribute must resolve to a
        // string or this throws NullPointerException.
        return value.string.toString();
    }

    public static List<ColorTheme> getThemeList(Context context) {
        List<ColorTheme> themes = new ArrayList<>();
        Context themeContext = null;
        // One ContextThemeWrapper is created for the first style and re-themed with setTheme for
        // each later one. One TypedValue per style is reused for every attribute, so each field
        // must be copied out before the next resolveAttribute overwrites it.
        for (int themeId : THEMES) {
            if (themeContext == null)
                themeContext = new ContextThemeWrapper(context, themeId);
            else
                themeContext.setTheme(themeId);
            TypedValue value = new TypedValue();
            themeContext.getTheme().resolveAttribute(AttrRes.name, value, true);
            ColorTheme theme = new ColorTheme();
            theme.id = themeId;
            theme.name = value.string.toString();
            themeContext.getTheme().resolveAttribute(AttrRes.colorPrimary, value, true);
            // Apart from name, every field stores value.data, the raw int of the resolved
            // attribute.
            theme.primary = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.colorAccent, value, true);
            theme.accent = value.data;
            themeContext.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
            theme.textPrimary = value.data;
            themeContext.getTheme().resolveAttribute(
                    android.R.attr.textColorSecondary, value, true);
            theme.textSecondary = value.data;
            themeContext.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
            theme.windowBackground = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.lightTextPrimary, value, true);
            theme.lightTextPrimary = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.lightTextSecondary, value, true);
            theme.lightTextSecondary = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.progressBackground, value, true);
            theme.progressBackground = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.playbackBackground, value, true);
            theme.playbackBackground = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.imageBackground, value, true);
            theme.imageBackground = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.buttonNormalTint, value, true);
            theme.buttonNormalTint = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.cardBackground, value, true);
            theme.cardBackground = value.data;
            themeContext.getTheme().resolveAttribute(AttrRes.isLightTheme, value, true);
            // isLight uses the same nonzero rule as isLightTheme.
            theme.isLight = value.data != 0;
            themes.add(theme);
        }
        return themes;
    }

    public static void saveTheme(Context context, String theme) {
        // apply updates the preferences in memory at once and writes to disk asynchronously.
        // getSavedThemeName and getCurrentThemeId read this key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", theme)
                .apply();
    }
}
