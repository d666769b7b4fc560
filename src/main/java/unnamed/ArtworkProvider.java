package unnamed;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;

/**
 * An online source of artwork urls. Both methods return null when the lookup could not complete,
 * and "" when it ran and found nothing.
 */
public interface ArtworkProvider {

    String getAlbumArtUrl(Album album);

    String getArtistImageUrl(Artist artist);
}
