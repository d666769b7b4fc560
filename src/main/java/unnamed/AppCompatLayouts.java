package unnamed;

/**
 * Layout resource ids of appcompat layouts. Each field points at the generated R.
 */
public final class AppCompatLayouts {
    public static final int abc_expanded_menu_layout = R.layout.abc_expanded_menu_layout;
}
