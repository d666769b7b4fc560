package unnamed;

/**
 * Drawable resource ids of the notification views. Each field points at the generated R.
 */
public final class Drawables {
    public static final int img_notify = R.drawable.img_notify;
    public static final int notification_icon = R.drawable.notification_icon;
    public static final int notification_pause = R.drawable.notification_pause;
    public static final int notification_play = R.drawable.notification_play;
}
