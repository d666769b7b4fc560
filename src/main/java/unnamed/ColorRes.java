/*
 * Collects the colour resource ids for controls, switch thumbs and text, normal and disabled, each
 * in a dark and a light variant, as constants named like their resources.
 */
package unnamed;

/**
 * Colour resource ids. Each field points at the generated R.
 */
public final class ColorRes {
    /**
     * The fields come in dark and light pairs that share a name prefix, and they are listed
     * alphabetically.
     */
    public static final int control_disabled_dark = R.color.control_disabled_dark;
    public static final int control_disabled_light = R.color.control_disabled_light;
    public static final int control_normal_dark = R.color.control_normal_dark;
    public static final int control_normal_light = R.color.control_normal_light;
    public static final int switch_thumb_disabled_dark = R.color.switch_thumb_disabled_dark;
    public static final int switch_thumb_disabled_light = R.color.switch_thumb_disabled_light;
    public static final int switch_thumb_normal_dark = R.color.switch_thumb_normal_dark;
    public static final int switch_thumb_normal_light = R.color.switch_thumb_normal_light;
    public static final int text_disabled_dark = R.color.text_disabled_dark;
    public static final int text_disabled_light = R.color.text_disabled_light;
}
