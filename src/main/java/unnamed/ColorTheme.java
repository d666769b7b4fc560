package unnamed;

/**
 * One of the app themes with the colours read from its style (ThemeUtils.getThemeList): id is the
 * style resource, name the theme's name attribute.
 */
public class ColorTheme {
    public int id;
    public String name;
    public int primary;
    public int accent;
    public int textPrimary;
    public int textSecondary;
    public int windowBackground;
    public int lightTextPrimary;
    public int lightTextSecondary;
    public int progressBackground;
    public int playbackBackground;
    public int imageBackground;
    public int buttonNormalTint;
    public int cardBackground;
    public boolean isLight;
}
