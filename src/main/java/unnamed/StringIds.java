package unnamed;

/**
 * Resource ids for string values.
 */
public final class StringIds {
    public static final int allowed_media_browser_callers;
    public static final int appwidget_info = 2131951617;
    public static final int automotive_app_desc = 2131951618;
    public static final int standalone_badge = 2131951619;
    public static final int standalone_badge_gravity_bottom_end = 2131951620;
    public static final int standalone_badge_gravity_bottom_start = 2131951621;
    public static final int standalone_badge_gravity_top_start = 2131951622;

    static {
        // Assigned in a static block, so this value is not a compile-time constant and is not
        // inlined into callers.
        allowed_media_browser_callers = 2131951616;
    }
}
