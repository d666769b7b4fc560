/*
 * Holds int copies of the generated R.string ids, so other code can name string resources through
 * this class. Each field has the same name as its resource.
 */
package unnamed;

/**
 * String resource ids. Each field points at the generated R.
 */
public final class Strings {
    public static final int cancel = R.string.cancel;
    public static final int default_value = R.string.default_value;
    public static final int favorites = R.string.favorites;
    public static final int most_played = R.string.most_played;
    public static final int newly_added = R.string.newly_added;
    public static final int ok = R.string.ok;
    public static final int pause = R.string.pause;
    public static final int play = R.string.play;
    public static final int recent_played = R.string.recent_played;
    public static final int speed = R.string.speed;
    public static final int unknown_artist = R.string.unknown_artist;
}
