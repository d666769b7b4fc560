/*
 * Collects the dimension resource ids for dialog minimum widths, padding, margins, dividers,
 * option rows and minimum content height as constants named like their resources.
 */
package unnamed;

/**
 * Dimension resource ids. Each field points at the generated R.
 */
public final class DimenRes {
    /**
     * The abc_ entries are AppCompat library resources; card_padding is also exposed in DimenIds.
     */
    public static final int abc_dialog_min_width_major = R.dimen.abc_dialog_min_width_major;
    public static final int abc_dialog_min_width_minor = R.dimen.abc_dialog_min_width_minor;
    public static final int card_padding = R.dimen.card_padding;
    public static final int divider_height = R.dimen.divider_height;
    public static final int fab_margin = R.dimen.fab_margin;
    public static final int list_padding = R.dimen.list_padding;
    public static final int option_height = R.dimen.option_height;
    public static final int portrait_min_content_height = R.dimen.portrait_min_content_height;
}
