package unnamed;

/**
 * Layout resource ids of the notification and speed dialog views. Each field points at the generated R.
 */
public final class Layouts {
    public static final int notification_large = R.layout.notification_large;
    public static final int notification_large_emui = R.layout.notification_large_emui;
    public static final int notification_large_miui = R.layout.notification_large_miui;
    public static final int notification_mini = R.layout.notification_mini;
    public static final int notification_mini_emui = R.layout.notification_mini_emui;
    public static final int notification_mini_miui = R.layout.notification_mini_miui;
    public static final int speed = R.layout.speed;
}
