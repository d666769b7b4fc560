package unnamed;

/**
 * Styleable attribute arrays and indices of appcompat. Each field points at the generated R.
 */
public final class Styleables {
    public static final int[] ActionBar = R.styleable.ActionBar;
    public static final int ActionBar_height = R.styleable.ActionBar_height;
}
