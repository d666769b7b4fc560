/*
 * Resource ids for reading the custom views' XML attributes. Each int[] is the attribute set a
 * view passes to obtainStyledAttributes, and each int sharing its prefix is the position of one
 * attribute in that array, read through the returned TypedArray's getters. An index is only
 * meaningful with its own array. For example, SliderView_background_color and
 * ProgressView_background_color, or the two measure_height fields, name attributes of the same
 * name but index different arrays. All values are read from R, so they follow the attrs resources
 * of each build.
 */
package unnamed;

/**
 * Styleable attribute arrays and indices of the custom views. Each field points at the generated R.
 */
public final class StyleableAttrs {
    public static final int[] EQBarStyle = R.styleable.EQBarStyle;
    public static final int EQBarStyle_bar_background = R.styleable.EQBarStyle_bar_background;
    public static final int EQBarStyle_bar_selected_background = R.styleable.EQBarStyle_bar_selected_background;
    public static final int EQBarStyle_button_src = R.styleable.EQBarStyle_button_src;
    public static final int EQBarStyle_scale_color = R.styleable.EQBarStyle_scale_color;
    public static final int[] EQView = R.styleable.EQView;
    public static final int EQView_bar_size = R.styleable.EQView_bar_size;
    public static final int EQView_bar_style = R.styleable.EQView_bar_style;
    public static final int[] ProgressView = R.styleable.ProgressView;
    public static final int ProgressView_background_color = R.styleable.ProgressView_background_color;
    public static final int[] RippleView = R.styleable.RippleView;
    public static final int RippleView_rv_alpha = R.styleable.RippleView_rv_alpha;
    public static final int RippleView_rv_centered = R.styleable.RippleView_rv_centered;
    public static final int RippleView_rv_color = R.styleable.RippleView_rv_color;
    public static final int RippleView_rv_ripplePadding = R.styleable.RippleView_rv_ripplePadding;
    public static final int[] RoundImageView = R.styleable.RoundImageView;
    /**
     * Index of the framework's android:scaleType within the RoundImageView set, so the view reads
     * it from the same TypedArray as its own attributes.
     */
    public static final int RoundImageView_android_scaleType = R.styleable.RoundImageView_android_scaleType;
    /**
     * corner_radius and the four per-corner fields below are indices into RoundImageView only;
     * used with another array they read the wrong slot.
     */
    public static final int RoundImageView_corner_radius = R.styleable.RoundImageView_corner_radius;
    public static final int RoundImageView_left_bottom_corner = R.styleable.RoundImageView_left_bottom_corner;
    public static final int RoundImageView_left_top_corner = R.styleable.RoundImageView_left_top_corner;
    public static final int RoundImageView_right_bottom_corner = R.styleable.RoundImageView_right_bottom_corner;
    public static final int RoundImageView_right_top_corner = R.styleable.RoundImageView_right_top_corner;
    public static final int RoundImageView_with_in_card = R.styleable.RoundImageView_with_in_card;
    public static final int[] SliderView = R.styleable.SliderView;
    public static final int SliderView_background_color = R.styleable.SliderView_background_color;
    public static final int SliderView_fill = R.styleable.SliderView_fill;
    public static final int SliderView_max = R.styleable.SliderView_max;
    public static final int SliderView_min = R.styleable.SliderView_min;
    public static final int SliderView_value = R.styleable.SliderView_value;
    public static final int[] SquareFrame = R.styleable.SquareFrame;
    public static final int SquareFrame_measure_height = R.styleable.SquareFrame_measure_height;
    public static final int[] SquareImageView = R.styleable.SquareImageView;
    public static final int SquareImageView_measure_height = R.styleable.SquareImageView_measure_height;
}
