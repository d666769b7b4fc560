package unnamed;

import dall.studio.Dall.Player.model.Genre;

/**
 * Collects one genre's distinct song and album ids while the provider's genres are merged.
 */
public class GenreEntry {
    public final Genre genre;
    public final IdCodec songIds = new IdCodec();
    public final IdCodec albumIds = new IdCodec();

    public GenreEntry(Genre genre) {
        this.genre = genre;
    }
}
