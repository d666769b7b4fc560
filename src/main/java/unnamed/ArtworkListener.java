package unnamed;

import android.graphics.Bitmap;

import dall.studio.Dall.Player.model.Song;

/** Told by MusicService when the artwork of the playing song is loaded (null when it has none). */
public interface ArtworkListener {
    void onArtworkUpdated(Song song, Bitmap artwork);
}
