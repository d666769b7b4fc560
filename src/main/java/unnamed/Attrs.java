package unnamed;

/**
 * Theme attribute ids of appcompat. Each field points at the generated R.
 */
public final class Attrs {
    public static final int actionBarPopupTheme = R.attr.actionBarPopupTheme;
    public static final int actionBarStyle = R.attr.actionBarStyle;
}
