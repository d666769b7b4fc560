/*
 * Builds localized count messages for songs, albums, playlist and queue additions, and the sleep
 * timer. Each method reads the current UI language and then chooses a form. French has its own
 * singular rule, a fixed list of languages goes through Android quantity strings, and the rest use
 * a simple one-versus-many choice between two string resources. A failure while loading quantity
 * strings is logged and also drops to that one-versus-many choice.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class PluralStrings {

    /**
     * Built through Locale so each code has the same form that getLanguage returns for the device
     * locale.
     */
    public static final String frenchLanguage = new Locale("fr").getLanguage();
    public static final String russianLanguage = new Locale("ru").getLanguage();
    public static final String polishLanguage = new Locale("pl").getLanguage();
    public static final String arabicLanguage = new Locale("ar").getLanguage();
    public static final String bosnianLanguage = new Locale("bs").getLanguage();
    /**
     * frenchLanguageFallback holds the same code as frenchLanguage, and bosnianLanguageFallback
     * the same as bosnianLanguage.
     */
    public static final String frenchLanguageFallback = new Locale("fr").getLanguage();
    public static final String bosnianLanguageFallback = new Locale("bs").getLanguage();
    public static final String slovakLanguage = new Locale("sk").getLanguage();

    /**
     * True for ru, pl, ar, bs, fr and sk; a null argument throws NullPointerException, which is
     * why every caller checks the language for null first.
     */
    public static boolean isPluralLanguage(String language) {
        return language.equals(russianLanguage) ||
                language.equals(polishLanguage) ||
                language.equals(arabicLanguage) ||
                language.equals(bosnianLanguage) ||
                language.equals(frenchLanguageFallback) ||
                language.equals(bosnianLanguageFallback) ||
                language.equals(slovakLanguage);
    }

    /**
     * On API 24 and later the first entry of the locale list is the primary language, while older
     * releases expose a single locale field. Any failure returns null, and callers then use the
     * one-versus-many choice.
     */
    public static String getLanguage2(Resources resources) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return resources.getConfiguration().getLocales().get(0).getLanguage();
            else
                return resources.getConfiguration().locale.getLanguage();
        } catch (Throwable throwable) {
            return null;
        }
    }

    public static String songCountText(Resources resources, int count) {
        String language = getLanguage2(resources);

        if (language != null) {
            // French treats 0 and 1 as singular: count 0 or 1 gives song_num and count 2 gives
            // songs_num. This branch returns before isPluralLanguage is asked, even though French
            // is in that list.
            if (language.equals(frenchLanguage)) {
                if (count > 1) {
                    return resources.getString(StringRes.songs_num, count);
                }
                return resources.getString(StringRes.song_num, count);
            } else if (isPluralLanguage(language)) {
                try {
                    // getQuantityString picks the plural category for the count in the current
                    // locale, such as Russian's separate one, few and many forms; count appears
                    // twice, once to choose the form and once as the format argument.
                    return resources.getQuantityString(StringResourceIds.song_num, count, count);
                } catch (Exception exception) {
                    // A missing or malformed plurals resource is logged, and control falls through
                    // to the choice below instead of throwing.
                    Logger2.logError(new IllegalArgumentException("Load plurals failed for language " + language, exception));
                }
            }
        }
        // Only exactly 1 is singular here, so count 0 gives songs_num, unlike the French rule
        // above.
        if (count == 1) {
            return resources.getString(StringRes.song_num, count);
        }
        return resources.getString(StringRes.songs_num, count);
    }

    /**
     * Same selection as songCountText, using the album string pair.
     */
    public static String albumCountText(Resources resources, int count) {
        String language = getLanguage2(resources);

        if (language != null) {
            if (language.equals(frenchLanguage)) {
                if (count > 1) {
                    return resources.getString(StringRes.albums_num, count);
                }
                return resources.getString(StringRes.album_num, count);
            } else if (isPluralLanguage(language)) {
                try {
                    return resources.getQuantityString(StringResourceIds.album_num, count, count);
                } catch (Exception exception) {
                    Logger2.logError(new IllegalArgumentException("Load plurals failed for language " + language, exception));
                }
            }
        }
        if (count == 1) {
            return resources.getString(StringRes.album_num, count);
        }
        return resources.getString(StringRes.albums_num, count);
    }

    /**
     * Same selection again, with name passed after count as a second format argument in every
     * branch, including the quantity-string call.
     */
    public static String addToPlaylistText(Resources resources, int count, String name) {
        String language = getLanguage2(resources);

        if (language != null) {
            if (language.equals(frenchLanguage)) {
                if (count > 1) {
                    return resources.getString(StringRes.add_songs_to_playlist, count, name);
                }
                return resources.getString(StringRes.add_song_to_playlist, count, name);
            } else if (isPluralLanguage(language)) {
                try {
                    return resources.getQuantityString(StringResourceIds.add_song_to_playlist, count, count, name);
                } catch (Exception exception) {
                    Logger2.logError(new IllegalArgumentException("Load plurals failed for language " + language, exception));
                }
            }
        }
        if (count == 1) {
            return resources.getString(StringRes.add_song_to_playlist, count, name);
        }
        return resources.getString(StringRes.add_songs_to_playlist, count, name);
    }

    /**
     * Same selection, using the queue string pair.
     */
    public static String addToQueueText(Resources resources, int count) {
        String language = getLanguage2(resources);

        if (language != null) {
            if (language.equals(frenchLanguage)) {
                if (count > 1) {
                    return resources.getString(StringRes.add_songs_to_queue, count);
                }
                return resources.getString(StringRes.add_song_to_queue, count);
            } else if (isPluralLanguage(language)) {
                try {
                    return resources.getQuantityString(StringResourceIds.add_song_to_queue, count, count);
                } catch (Exception exception) {
                    Logger2.logError(new IllegalArgumentException("Load plurals failed for language " + language, exception));
                }
            }
        }
        if (count == 1) {
            return resources.getString(StringRes.add_song_to_queue, count);
        }
        return resources.getString(StringRes.add_songs_to_queue, count);
    }

    /**
     * Only ru, bs and sk go through quantity strings here. Every other language, French and null
     * included, gets the single sleep_timer_set string whatever the count.
     */
    public static String sleepTimerText(Resources resources, int count) {
        String language = getLanguage2(resources);

        if (language != null && (language.equals(russianLanguage) ||
                language.equals(bosnianLanguageFallback) ||
                language.equals(slovakLanguage))) {
            try {
                return resources.getQuantityString(StringResourceIds.sleep_timer_set, count, count);
            } catch (Exception exception) {
                Logger2.logError(new IllegalArgumentException("Load plurals failed for language " + language, exception));
            }
        }
        return resources.getString(StringRes.sleep_timer_set, count);
    }

}
