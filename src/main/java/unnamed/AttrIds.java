package unnamed;

/**
 * Theme attribute ids. Each field points at the generated R.
 */
public final class AttrIds {
    public static final int cardBackground = R.attr.cardBackground;
    public static final int colorAccent = R.attr.colorAccent;
    public static final int imageBackground = R.attr.imageBackground;
    public static final int lightTextSecondary = R.attr.lightTextSecondary;
    public static final int textPrimary = R.attr.textPrimary;
    public static final int textSecondary = R.attr.textSecondary;
}
