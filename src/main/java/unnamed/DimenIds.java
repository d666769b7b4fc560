package unnamed;

/**
 * Dimension resource ids. Each field points at the generated R.
 */
public final class DimenIds {
    public static final int card_padding = R.dimen.card_padding;
    public static final int eq_btn_width = R.dimen.eq_btn_width;
    public static final int eq_scale_h_padding = R.dimen.eq_scale_h_padding;
    public static final int eq_scale_v_padding = R.dimen.eq_scale_v_padding;
    public static final int eq_smallest_padding = R.dimen.eq_smallest_padding;
    public static final int eq_v_width = R.dimen.eq_v_width;
}
