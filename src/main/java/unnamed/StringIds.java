/*
 * Integer ids for string resources. The first seven are fixed literal numbers, and the rest copy
 * the R.string field of the same name, so they follow whatever ids the resource build assigns.
 */
package unnamed;

public final class StringIds {
    /**
     * This field is assigned in the static block rather than in its declaration, so it is not a
     * compile-time constant. Other classes read it at run time, and it cannot be used as a switch
     * case label.
     */
    public static final int allowed_media_browser_callers;
    /**
     * These literal-initialised fields are compile-time constants, so classes that use them have
     * the numbers compiled in. If the resource ids change, those classes must be recompiled as
     * well as this one.
     */
    public static final int appwidget_info = 2131951617;
    public static final int automotive_app_desc = 2131951618;
    public static final int standalone_badge = 2131951619;
    public static final int standalone_badge_gravity_bottom_end = 2131951620;
    public static final int standalone_badge_gravity_bottom_start = 2131951621;
    public static final int standalone_badge_gravity_top_start = 2131951622;

    static {
        allowed_media_browser_callers = 2131951616;
    }

    /**
     * Each remaining field takes its value from the R.string field of the same name, so it stays
     * in line with the generated resource table without hand-written numbers.
     */
    public static final int album_uppercase = R.string.album_uppercase;
    public static final int albums = R.string.albums;
    public static final int albums_uppercase = R.string.albums_uppercase;
    public static final int app_name_pro = R.string.app_name_pro;
    public static final int artists_uppercase = R.string.artists_uppercase;
    public static final int ascending = R.string.ascending;
    public static final int bass_boost = R.string.bass_boost;
    public static final int cancel = R.string.cancel;
    public static final int crossfade = R.string.crossfade;
    public static final int date_added = R.string.date_added;
    public static final int default_value = R.string.default_value;
    public static final int delete_confirm = R.string.delete_confirm;
    public static final int delete_playlist_confirm = R.string.delete_playlist_confirm;
    public static final int descending = R.string.descending;
    public static final int duration = R.string.duration;
    public static final int edit_tags = R.string.edit_tags;
    public static final int equalizer = R.string.equalizer;
    public static final int folders_uppercase = R.string.folders_uppercase;
    public static final int genres = R.string.genres;
    public static final int loudness_enhancer = R.string.loudness_enhancer;
    public static final int no_history = R.string.no_history;
    public static final int no_playlists = R.string.no_playlists;
    public static final int no_playlists_desc = R.string.no_playlists_desc;
    public static final int no_songs_artist = R.string.no_songs_artist;
    public static final int off = R.string.off;
    public static final int ok = R.string.ok;
    public static final int on = R.string.on;
    public static final int operation_failed = R.string.operation_failed;
    public static final int play = R.string.play;
    public static final int playing_queue = R.string.playing_queue;
    public static final int playlist_message = R.string.playlist_message;
    public static final int playlists = R.string.playlists;
    public static final int preset_message = R.string.preset_message;
    public static final int preview = R.string.preview;
    public static final int pro_themes = R.string.pro_themes;
    public static final int release_date = R.string.release_date;
    public static final int rename = R.string.rename;
    public static final int save_preset = R.string.save_preset;
    public static final int shuffle_all = R.string.shuffle_all;
    public static final int sort_alpha = R.string.sort_alpha;
    public static final int sort_order = R.string.sort_order;
    public static final int theme_picker = R.string.theme_picker;
    public static final int tracks = R.string.tracks;
    public static final int unknown_artist = R.string.unknown_artist;
    public static final int upgrade = R.string.upgrade;
    public static final int virtualizer = R.string.virtualizer;
}
