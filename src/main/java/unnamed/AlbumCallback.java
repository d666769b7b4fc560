package unnamed;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

/**
 * Receives the album of a song looked up by AlbumFetchTask (null when none was found).
 */
public interface AlbumCallback {
    void onAlbumLoaded(Album album, Song song);
}
