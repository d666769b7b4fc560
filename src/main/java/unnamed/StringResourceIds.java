/*
 * Holds int constants used as string resource identifiers, so code can refer to these texts by
 * name rather than by number.
 */
package unnamed;

public final class StringResourceIds {
    public static final int mtrl_badge_content_description = 2131689475;

    public static final int add_song_to_playlist = 2131689472;

    public static final int add_song_to_queue = 2131689473;

    public static final int album_num = 2131689474;

    public static final int song_num = 2131689478;

    public static final int selected_count = 2131689476;

    public static final int sleep_timer_set = 2131689477;
}
