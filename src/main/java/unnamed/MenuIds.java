/*
 * Holds menu resource ids as int constants, numbered consecutively in one block, so code can refer
 * to each menu by name rather than by its raw value.
 */
package unnamed;

/**
 * Keep all menu ids used inside this library for convenience
 *
 */
@SuppressWarnings("CheckStyle")
public final class MenuIds {
    public static final int album_menu = 0x7f0d0000;
    public static final int artist_menu = 0x7f0d0001;
    public static final int drawer = 0x7f0d0002;
    public static final int eq_menu = 0x7f0d0003;
    public static final int folder_menu = 0x7f0d0004;
    public static final int genre_menu = 0x7f0d0005;
    public static final int main_menu = 0x7f0d0006;
    public static final int playlist_menu = 0x7f0d0007;
    public static final int song_menu = 0x7f0d0008;
    public static final int sort_menu = 0x7f0d0009;
}
