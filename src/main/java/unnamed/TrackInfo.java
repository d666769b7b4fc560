/*
 * Immutable holder for a track's title, artist, numeric type and enabled flag. Every field is
 * final, set once in the constructor, and read only through the getters.
 */
package unnamed;

/**
 * Information of the track
 *
 */
public final class TrackInfo {

    private final String title;
    private final String artist;
    private final int type;
    private final boolean enabled;

    public TrackInfo(String title, String artist, boolean isForced, int type, boolean enabled) {
        this.title = title;
        this.artist = artist;
        this.type = type;
        this.enabled = enabled;
    }

    public final String getTitle() {
        return this.title;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getType() {
        return this.type;
    }

    public final String getArtist() {
        return this.artist;
    }
}
