package unnamed;

import android.text.TextUtils;

import org.jaudiotagger.tag.reference.GenreTypes;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ID3 numeric genres (jaudiotagger's GenreTypes table): tags may hold a genre as "17" or
 * "(17)" (ID3v2.3 also "(17)Rock"), which stands for the name in the table.
 */
public class GenreIds {
    private static final Pattern NUMERIC = Pattern.compile("\\((\\d+)\\)(.*)|(\\d+)");

    /** The genre names of the table, in alphabetical order (editor suggestions). */
    public static List<String> getGenreNames() {
        return GenreTypes.getInstanceOf().getAlphabeticalValueList();
    }

    /** The table id of the genre name (any case), or -1. */
    public static int parseId(String name) {
        if (name == null) {
            return -1;
        }
        Integer id = GenreTypes.getInstanceOf().getIdForName(name.trim());
        return id == null ? -1 : id;
    }

    /**
     * The display name of a stored genre: numeric forms become the table name; null for a genre
     * without a name, which lists skip.
     */
    public static String normalize(String genre) {
        if (genre == null) {
            return null;
        }
        genre = genre.trim();
        if (genre.isEmpty()) {
            return null;
        }
        Matcher matcher = NUMERIC.matcher(genre);
        if (matcher.matches()) {
            String refinement = matcher.group(2);
            if (!TextUtils.isEmpty(refinement) && !refinement.trim().isEmpty()) {
                return refinement.trim();
            }
            String digits = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
            try {
                String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(digits));
                if (name != null) {
                    return name;
                }
            } catch (NumberFormatException e) {
                // too long for an id: kept as written
            }
        }
        return genre;
    }
}
