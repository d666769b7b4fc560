package unnamed;

import android.text.TextUtils;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;
import dall.studio.Dall.Player.model.Folder;
import dall.studio.Dall.Player.model.Genre;
import dall.studio.Dall.Player.model.Playlist;
import dall.studio.Dall.Player.model.Song;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.List;

/**
 * A set of common utilities for sorting and comparing lists of Album, Artist,
 * Folder, Genre, Playlist and Song objects.
 * <p/>
 * The comparison methods compare strings while paying attention to constraints
 * such as null and empty strings. A flag indicating whether leading articles
 * should be ignored may be passed into some of them.  Another
 * flag allows comparisons using localized collation rules.
 * <p/>
 * The comparators compare values while paying attention to constraints such as
 * null objects and null values.  Comparators for possibly localized values also
 * have a non-localized comparison mode, chosen by using an internal flag.
 *
 */
public abstract class Comparators {

    /**
     * Shared collator.
     */
    public static Collator collator;

    static {
        // PRIMARY strength treats case and accent differences as equal, so "a", "A" and "á"
        // compare the same.
        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Comparator whose use of the localized collator can be switched on or off.
     */
    public interface CollatableComparator<T> extends Comparator<T> {

        /**
         * Enable the use of localized string comparisons for a comparator that
         * supports collation.
         *
         */
        void setUseCollator(boolean enable);
    }

    /**
     * Natural string comparator.
     */
    public static class NaturalStringComparator extends CollationAwareComparator<String> {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(String lhs, String rhs) {
            // Returns 0 if either side is null, so null strings tie with every string.
            if (lhs == null || rhs == null) return 0;

            int result;
            int lhsLength, rhsLength, lhsPos, rhsPos;
            lhsLength = lhs.length();
            rhsLength = rhs.length();

            lhsPos = rhsPos = 0; // positions in LHS and RHS

            String lhsChunk, rhsChunk;
            // Each string is split into runs of digits and runs of non-digits, and the runs are
            // compared pair by pair. Example: "track2" < "track10", because after the equal
            // "track" runs, "2" is shorter than "10".
            while (lhsPos < lhsLength && rhsPos < rhsLength){
                lhsChunk = nextChunk(lhs, lhsLength, lhsPos);
                lhsPos += lhsChunk.length();

                rhsChunk = nextChunk(rhs, rhsLength, rhsPos);
                rhsPos += rhsChunk.length();

                // Compare chunks
                if (isDigit(lhsChunk.charAt(0)) && isDigit(rhsChunk.charAt(0))) {
                    // Digit chunks - we use longer chunk as greater value
                    result = lhsChunk.length() - rhsChunk.length();
                    // If they have the same length, compare them character by character
                    if (result == 0) {
                        for (int i = 0, len = lhsChunk.length(); i < len; i++) {
                            // If the character is not equal, return lower value
                            if ((result = lhsChunk.charAt(i) - rhsChunk.charAt(i)) != 0) {
                                return result;
                            }
                        }
                    }
                } else {
                    // A digit run compared with a non-digit run falls through to plain text
                    // comparison.
                    if (useCollator) {
                        result = getCollator().compare(lhsChunk, rhsChunk);
                    } else {
                        result = lhsChunk.compareTo(rhsChunk);
                    }
                }
                if (result != 0) return result;
            }
            // When every shared run is equal, the shorter string sorts first. Example: "a" < "a1".
            return lhsLength - rhsLength;
        }

        public final boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        /**
         * Precondition: position < length. Returns the longest run, starting at position, whose
         * characters are all digits or all non-digits.
         */
        public final String nextChunk(String input, int length, int position) {

            StringBuilder sb = new StringBuilder();
            char c = input.charAt(position);
            sb.append(c);
            char ch;
            int newPosition = position + 1;
            if (isDigit(c)) {
                while (newPosition < length) {
                    ch = input.charAt(newPosition);
                    if (!isDigit(ch)) break;
                    sb.append(ch);
                    newPosition++;
                }
            } else {
                while (newPosition < length) {
                    ch = input.charAt(newPosition);
                    if (isDigit(ch)) break;
                    sb.append(ch);
                    newPosition++;
                }
            }
            return sb.toString();
        }
    }

    /**
     * Return collator.
     *
     * @return Unique <code>Collator</code> instance.
     */
    public static Collator getCollator() {
        return collator;
    }


    /**
     * Return a comparator suitable for album titles.
     *
     * @return Album title comparator
     */
    public static Comparator<Album> getAlbumTitleComparator() {
        return new CollationAwareComparator<Album>() {

            public int compare(Album lhs, Album rhs) {
                if (lhs == null || rhs == null) return 0;
                // Equal titles, including both null, return 0 through compareStrings.
                if (TextUtils.equals(lhs.title, rhs.title)) return compareStrings(lhs.title, rhs.title, useCollator, true, true);
                // Null, empty and "<unknown>" titles sort after real titles, in that priority.
                if (lhs.title == null) return 1;
                if (rhs.title == null) return -1;

                if (lhs.title.length() == 0) return 1;
                if (rhs.title.length() == 0) return -1;

                if ("<unknown>".equals(lhs.title)) return 1;
                if ("<unknown>".equals(rhs.title)) return -1;

                if (useCollator) {
                    return getCollator().compare(AppUtils.removeArticle(lhs.title), AppUtils.removeArticle(rhs.title));
                }
                return AppUtils.removeArticle(lhs.title).compareTo(AppUtils.removeArticle(rhs.title));
            }
        };
    }

    /**
     * Return a comparator suitable for album keys.
     *
     * @return Album key comparator
     */
    public static Comparator<Album> getAlbumKeyComparator() {
        return new CollationAwareComparator<Album>() {

            public int compare(Album lhs, Album rhs) {
                if (lhs == null || rhs == null) return 0;
                return compareStrings(lhs.key, rhs.key, useCollator, true, true);
            }
        };
    }

    /**
     * Return a comparator suitable for artist names.
     *
     * @return Artist comparator
     */
    public static Comparator<Artist> getArtistComparator() {
        return new CollationAwareComparator<Artist>() {

            public int compare(Artist lhs, Artist rhs) {
                if (lhs == null || rhs == null) return 0;
                return compareStrings(lhs.name, rhs.name, useCollator, true, true);
            }
        };
    }

    /**
     * Return a comparator suitable for folder names.
     *
     * @return Folder comparator
     */
    public static Comparator<Folder> getFolderComparator() {
        return new CollationAwareComparator<Folder>() {
            final NaturalStringComparator naturalComparator = new NaturalStringComparator();

            public int compare(Folder lhs, Folder rhs) {
                // Folders with a null name tie with everything.
                if (lhs == null || rhs == null || lhs.name == null
                        || rhs.name == null) return 0;
                return naturalComparator.compare(lhs.name, rhs.name);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setUseCollator(boolean enable) {
                // The flag is forwarded so the inner natural comparator uses the same collation
                // setting.
                super.setUseCollator(enable);
                naturalComparator.setUseCollator(enable);
            }
        };
    }


    /**
     * Return a comparator suitable for genre names.
     *
     * @return Genre comparator
     */
    public static Comparator<Genre> getGenreComparator() {
        return new CollationAwareComparator<Genre>() {

            public int compare(Genre lhs, Genre rhs) {
                if (lhs == null || rhs == null) return 0;
                // Genres and playlists keep leading articles and do not move "<unknown>" to the
                // end.
                return compareStrings(lhs.name, rhs.name, useCollator, false, false);
            }
        };
    }

    /**
     * Return a comparator suitable for playlist names.
     *
     * @return Playlist comparator
     */
    public static Comparator<Playlist> getPlaylistComparator() {
        return new CollationAwareComparator<Playlist>() {

            public int compare(Playlist lhs, Playlist rhs) {
                if (lhs == null || rhs == null) return 0;
                return compareStrings(lhs.name, rhs.name, useCollator, false, false);
            }
        };
    }

    /**
     * Return a comparator suitable for presets, ordered by type and then by name.
     *
     * @return Preset comparator
     */
    public static Comparator<EqPreset> getSortOrderComparator() {
        return new CollationAwareComparator<EqPreset>() {

            public int compare(EqPreset lhs, EqPreset rhs) {
                // Presets are grouped by type order first. All DEFAULT presets tie with each
                // other.
                if (lhs.source != rhs.source) {
                    return compareInts(lhs.source.getOrder(), rhs.source.getOrder());
                }
                if (lhs.source == EqPreset.PresetSource.DEFAULT) {
                    return 0;
                }
                if (useCollator) {
                    // Both presets and their names must be non-null. There is no null check here.
                    return getCollator().compare(lhs.name, rhs.name);
                }
                return lhs.name.compareTo(rhs.name);
            }
        };
    }

    /**
     * Return a comparator suitable for song artist names.
     *
     * @return Song artist comparator
     */
    public static Comparator<Song> getSongArtistComparator() {
        return new CollationAwareComparator<Song>() {

            public int compare(Song lhs, Song rhs) {
                if (lhs == null || rhs == null) return 0;
                // Artist sorting ignores leading articles but keeps "<unknown>" in normal order.
                return compareStrings(lhs.artist, rhs.artist, useCollator, true, false);
            }
        };
    }

    /**
     * Return a comparator suitable for song album names.
     *
     * @return Song album comparator
     */
    public static Comparator<Song> getSongAlbumComparator() {
        return new CollationAwareComparator<Song>() {

            public int compare(Song lhs, Song rhs) {
                if (lhs == null || rhs == null) return 0;
                return compareStrings(lhs.album, rhs.album, useCollator, true, true);
            }
        };
    }

    /**
     * Comparator suitable for the folders of song files.
     */
    public static Comparator<Song> songFolderComparator = new Comparator<Song>() {

        public int compare(Song lhs, Song rhs) {
            // Songs whose path has no separator, or is null, tie with every song.
            if (lhs == null || rhs == null || lhs.path == null
                    || rhs.path == null) return 0;
            String lhsPath = null, rhsPath = null;
            int pos = lhs.path.lastIndexOf(File.separator);
            if (pos >= 0) lhsPath = lhs.path.substring(0, pos);
            pos = rhs.path.lastIndexOf(File.separator);
            if (pos >= 0) rhsPath = rhs.path.substring(0, pos);
            if (lhsPath == null || rhsPath == null) return 0;
            // Compares the directory part only, with no collation. Example: "/a/b/x.mp3" gives
            // "/a/b".
            return lhsPath.compareTo(rhsPath);
        }
    };

    /**
     * Comparator suitable for song file names.
     */
    public static Comparator<Song> songFileNameComparator = new Comparator<Song>() {

        public int compare(Song lhs, Song rhs) {
            if (lhs == null || rhs == null || lhs.path == null
                    || rhs.path == null) return 0;
            String lhsFile = lhs.path, rhsFile = rhs.path;
            // With no separator, the whole path is used as the file name.
            int pos = lhsFile.lastIndexOf(File.separator);
            if (pos >= 0) lhsFile = lhsFile.substring(pos + 1);
            pos = rhsFile.lastIndexOf(File.separator);
            if (pos >= 0) rhsFile = rhsFile.substring(pos + 1);
            return lhsFile.compareTo(rhsFile);
        }
    };

    public static Comparator<Song> songTimestampComparator = new Comparator<Song>() {

        public int compare(Song lhs, Song rhs) {
            if (lhs == null || rhs == null) return 0;
            return compareLongs(lhs.duration, rhs.duration);
        }
    };

    /**
     * Return a comparator suitable for song names.
     *
     * @return Song comparator
     */
    public static Comparator<Song> getSongTitleComparator() {
        return new CollationAwareComparator<Song>() {
            final NaturalStringComparator naturalComparator = new NaturalStringComparator();

            public int compare(Song lhs, Song rhs) {
                if (lhs == null || rhs == null || lhs.title == null
                        || rhs.title == null) return 0;
                return naturalComparator.compare(lhs.title, rhs.title);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void setUseCollator(boolean enable) {
                // Keeps the inner natural comparator's collation flag in step with this one.
                super.setUseCollator(enable);
                naturalComparator.setUseCollator(enable);
            }
        };
    }


    /**
     * Compare two integers.
     *
     */
    public static int compareInts(int lhs, int rhs) {
        // Uses comparisons rather than subtraction, so extreme values such as Integer.MIN_VALUE
        // cannot overflow.
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Compare two longs.
     *
     */
    public static int compareLongs(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Compare two strings, with support for localized string comparisons
     * and special treatment for string semantics.  Localized string comparisons
     * only take place when use of the collator has been requested and both input
     * string values are non-empty.
     *
     */
    public static int compareStrings(String lhs, String rhs,
                                     boolean useCollator,
                                     boolean noLeadingArticles,
                                     boolean noUnknown) {
        return compareStringValues(lhs, rhs, useCollator, noLeadingArticles, noUnknown);
    }

    public static int compareStringValues(String lValue, String rValue,
                                          boolean useCollator,
                                          boolean noLeadingArticles,
                                          boolean noUnknown) {
        // Order of rules: null sorts last, then empty, then "<unknown>" when noUnknown is set. Two
        // equal values, including both null, return 0 before any rule is applied.
        if (TextUtils.equals(lValue, rValue)) return 0;
        if (lValue == null) return 1;
        if (rValue == null) return -1;

        if (lValue.length() == 0) return 1;
        if (rValue.length() == 0) return -1;

        if (noUnknown) {
            if ("<unknown>".equals(lValue)) return 1;
            if ("<unknown>".equals(rValue)) return -1;
        }

        // Leading articles are removed from both sides before the collator or the plain comparison
        // runs.
        if (noLeadingArticles) {
            if (useCollator) {
                return collator.compare(AppUtils.removeArticle(lValue), AppUtils.removeArticle(rValue));
            }
            return AppUtils.removeArticle(lValue).compareTo(AppUtils.removeArticle(rValue));
        }
        if (useCollator) {
            return collator.compare(lValue, rValue);
        }
        return lValue.compareTo(rValue);
    }

    /**
     * An abstract comparator that supports a collator.
     *
     */
    public static abstract class CollationAwareComparator<T> implements CollatableComparator<T> {

        /**
         * Use collator flag.
         */
        public boolean useCollator = true;

        /**
         * {@inheritDoc}
         */
        @Override
        public void setUseCollator(boolean enable) {
            useCollator = enable;
        }
    }

    public static boolean albumListsEqual(List<Album> list1, List<Album> list2) {
        // A null list is never equal, even to another null list. Elements are compared by
        // position, so order matters. Elements must be non-null.
        if (list1 == null || list2 == null) return false;
        int count = list1.size();
        if (count != list2.size()) return false;
        Album album1, album2;
        for (int i = 0; i < count; i++) {
            album1 = list1.get(i);
            album2 = list2.get(i);
            if (album1.id != album2.id ||
                    album1.songCount != album2.songCount ||
                    !TextUtils.equals(album1.key, album2.key) ||
                    !TextUtils.equals(album1.title, album2.title) ||
                    !TextUtils.equals(album1.artist, album2.artist))
                return false;
        }
        return true;
    }

    public static boolean artistListsEqual(List<Artist> list1, List<Artist> list2) {
        if (list1 == null || list2 == null) return false;
        int count = list1.size();
        if (count != list2.size()) return false;
        Artist artist1, artist2;
        for (int i = 0; i < count; i++) {
            artist1 = list1.get(i);
            artist2 = list2.get(i);
            if (artist1.id != artist2.id ||
                    artist1.songCount != artist2.songCount ||
                    artist1.albumCount != artist2.albumCount ||
                    !TextUtils.equals(artist1.name, artist2.name) ||
                    !TextUtils.equals(artist1.key, artist2.key))
                return false;
        }
        return true;
    }

    public static boolean folderListsEqual(List<Folder> list1, List<Folder> list2) {
        if (list1 == null || list2 == null) return false;
        int count = list1.size();
        if (count != list2.size()) return false;
        Folder folder1, folder2;
        for (int i = 0; i < count; i++) {
            folder1 = list1.get(i);
            folder2 = list2.get(i);
            // A null folder path makes the lists unequal, even if both paths are null.
            if (folder1.path == null || folder2.path == null
                    || !folder1.path.equals(folder2.path) || folder1.songCount != folder2.songCount)
            return false;
        }
        return true;
    }

    public static boolean genreListsEqual(List<Genre> list1, List<Genre> list2) {
        if (list1 == null || list2 == null) return false;
        int count = list1.size();
        if (count != list2.size()) return false;
        Genre genre1, genre2;
        for (int i = 0; i < count; i++) {
            genre1 = list1.get(i);
            genre2 = list2.get(i);
            if (genre1.ids != genre2.ids ||
                    genre1.songCount != genre2.songCount ||
                    !TextUtils.equals(genre1.name, genre2.name))
                return false;
        }
        return true;
    }

    public static boolean playlistListsEqual(List<Playlist> list1, List<Playlist> list2) {
        if (list1 == null || list2 == null) return false;
        int count = list1.size();
        if (count != list2.size()) return false;
        Playlist playlist1, playlist2;
        for (int i = 0; i < count; i++) {
            playlist1 = list1.get(i);
            playlist2 = list2.get(i);
            if (playlist1.mediaStoreId != playlist2.mediaStoreId ||
                    playlist1.songCount != playlist2.songCount ||
                    playlist1.dateModified != playlist2.dateModified ||
                    !TextUtils.equals(playlist1.name, playlist2.name))
                return false;
        }
        return true;
    }

    public static boolean songListsEqual(List<Song> list1, List<Song> list2) {
        if (list1 == null || list2 == null) return false;
        int count = list1.size();
        if (count != list2.size()) return false;
        Song song1, song2;
        for (int i = 0; i < count; i++) {
            song1 = list1.get(i);
            song2 = list2.get(i);
            if (song1.id != song2.id ||
                    !TextUtils.equals(song1.title, song2.title) ||
                    !TextUtils.equals(song1.artist, song2.artist) ||
                    !TextUtils.equals(song1.album, song2.album))
                return false;
        }
        return true;
    }

    /**
     * Compare two item lists in a shallow manner.
     *
     * @param list1 The first list.
     * @param list2 The second list.
     * @return True if the lists have equal shallow content, false otherwise.
     */
    public static boolean itemListsEqual(List<StateHolder> list1, List<StateHolder> list2) {
        if (list1 == null || list2 == null) return false;
        int count = list1.size();
        if (count != list2.size()) return false;
        StateHolder item1, item2;
        for (int i = 0; i < count; i++) {
            item1 = list1.get(i);
            item2 = list2.get(i);
            // Only count and active are compared; other fields are ignored.
            if (item1.count != item2.count ||
                    item1.active != item2.active)
                return false;
        }
        return true;
    }
}
