package unnamed;

/**
 * Style and theme resource ids. Each field points at the generated R.
 */
public final class StyleRes {
    public static final int AppTheme = R.style.AppTheme;
    public static final int AppTheme_Light = R.style.AppTheme_Light;
    public static final int NonTintOverflowMenuStyleDark = R.style.NonTintOverflowMenuStyleDark;
    public static final int NonTintOverflowMenuStyleLight = R.style.NonTintOverflowMenuStyleLight;
    public static final int SearchViewStyle = R.style.SearchViewStyle;
}
