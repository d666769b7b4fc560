/*
 * Holds fixed int ids named after notification and vector-test drawables, for code that needs
 * these values as plain constants. All but one are initialized inline.
 */
package unnamed;

public final class DrawableResIds {
	public static final int notification_action_background = 2131231197;
	public static final int notification_bg = 2131231201;
	public static final int notification_bg_low = 2131231202;
	public static final int notification_bg_low_normal = 2131231203;
	public static final int notification_bg_low_pressed = 2131231204;
	public static final int notification_bg_normal = 2131231205;
	public static final int notification_bg_normal_pressed = 2131231206;
	public static final int notification_icon_background = 2131231209;
	public static final int notification_template_icon_bg = 2131231224;
	public static final int notification_template_icon_low_bg = 2131231225;
	public static final int notification_tile_bg = 2131231226;
	public static final int notify_panel_notification_icon_bg = 2131231227;
	/**
	 * Assigned in the static block rather than inline, so this field is not a compile-time
	 * constant. Java reads it from this class at run time instead of copying its value into
	 * callers.
	 */
	public static final int abc_vector_test;

	static {
		abc_vector_test = 2131230811;
	}
}
