package unnamed;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Song;

/** Track change sent to the service's listeners: the song, its album and its place in the queue. */
public class PlaybackEvent {
    public Album album;
    public Song song;
    public int queuePosition;
    public int queueSize;

    public PlaybackEvent(Album album, Song song, int queuePosition, int queueSize) {
        this.album = album;
        this.song = song;
        this.queuePosition = queuePosition;
        this.queueSize = queueSize;
    }
}
