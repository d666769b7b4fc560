/*
 * Exposes the theme attribute ids used for theming (button tints, card, dialog, popup, playback,
 * progress and image backgrounds, primary and accent colours, primary and secondary text in normal
 * and light variants, the light-theme flag and palette, and the borderless selectable background)
 * as plain int constants, so callers name them without going through R.attr.
 */
package unnamed;

/**
 * Theme attribute ids. Each field points at the generated R.
 */
public final class AttrRes {
    public static final int buttonDisabledTint = R.attr.buttonDisabledTint;
    public static final int buttonNormalTint = R.attr.buttonNormalTint;
    public static final int cardBackground = R.attr.cardBackground;
    public static final int colorAccent = R.attr.colorAccent;
    public static final int colorPrimary = R.attr.colorPrimary;
    public static final int dialogBackground = R.attr.dialogBackground;
    public static final int imageBackground = R.attr.imageBackground;
    public static final int isLightTheme = R.attr.isLightTheme;
    public static final int lightPalette = R.attr.lightPalette;
    public static final int lightTextPrimary = R.attr.lightTextPrimary;
    public static final int lightTextSecondary = R.attr.lightTextSecondary;
    /**
     * Like the other fields this is an attribute id, not a string value.
     */
    public static final int name = R.attr.name;
    public static final int playbackBackground = R.attr.playbackBackground;
    public static final int popupBackground = R.attr.popupBackground;
    public static final int progressBackground = R.attr.progressBackground;
    public static final int selectableItemBackgroundBorderless = R.attr.selectableItemBackgroundBorderless;
    public static final int textPrimary = R.attr.textPrimary;
    public static final int textSecondary = R.attr.textSecondary;
}
