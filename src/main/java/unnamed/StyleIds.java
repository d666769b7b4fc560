/*
 * Holds theme and style ids, each field copied from R.style under the same name, so other code can
 * refer to the app's themes and the equalizer bar style through one class.
 */
package unnamed;

/**
 * Style and theme resource ids. Each field points at the generated R.
 */
public final class StyleIds {
    /**
     * The base theme; the AppTheme_ fields below it are named variants of it, listed
     * alphabetically.
     */
    public static final int AppTheme = R.style.AppTheme;
    public static final int AppTheme_Amaranth = R.style.AppTheme_Amaranth;
    public static final int AppTheme_Black = R.style.AppTheme_Black;
    public static final int AppTheme_BrightGray = R.style.AppTheme_BrightGray;
    public static final int AppTheme_BurntSienna = R.style.AppTheme_BurntSienna;
    public static final int AppTheme_CodGray = R.style.AppTheme_CodGray;
    public static final int AppTheme_Endeavour = R.style.AppTheme_Endeavour;
    /**
     * AppTheme_Light and the fields sharing its AppTheme_Light_ prefix form one group of variants
     * under that name.
     */
    public static final int AppTheme_Light = R.style.AppTheme_Light;
    public static final int AppTheme_Light_BlackRock = R.style.AppTheme_Light_BlackRock;
    public static final int AppTheme_Light_DodgerBlue = R.style.AppTheme_Light_DodgerBlue;
    public static final int AppTheme_Light_ForestGreen = R.style.AppTheme_Light_ForestGreen;
    public static final int AppTheme_Light_IrisBlue = R.style.AppTheme_Light_IrisBlue;
    public static final int AppTheme_Light_NeonBlue = R.style.AppTheme_Light_NeonBlue;
    public static final int AppTheme_Light_Orange = R.style.AppTheme_Light_Orange;
    public static final int AppTheme_Light_Ruby = R.style.AppTheme_Light_Ruby;
    public static final int AppTheme_Light_Seance = R.style.AppTheme_Light_Seance;
    public static final int AppTheme_Light_Tarawera = R.style.AppTheme_Light_Tarawera;
    public static final int AppTheme_Light_TreePoppy = R.style.AppTheme_Light_TreePoppy;
    public static final int AppTheme_MediumPurple = R.style.AppTheme_MediumPurple;
    public static final int AppTheme_Shark = R.style.AppTheme_Shark;
    public static final int AppTheme_Tuna = R.style.AppTheme_Tuna;
    public static final int AppTheme_Watercourse = R.style.AppTheme_Watercourse;
    /**
     * EQBarStyle is the one entry here outside the AppTheme naming.
     */
    public static final int EQBarStyle = R.style.EQBarStyle;
}
