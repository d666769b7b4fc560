/*
 * Playback contract for Song objects. It covers starting, queueing and playing songs, seeking,
 * pausing, shuffle and repeat settings and the playback state, plus listeners for changes.
 */
package unnamed;

import dall.studio.Dall.Player.model.Song;

public interface MusicPlayer {
    void start();

    void applyEffects();

    void enqueue(Song song);

    void play(Song song);

    boolean isPrepared();

    PlaybackState getState();

    void setState(PlaybackState state);

    void setShuffle(boolean shuffle);

    boolean isShuffling();

    void setPlaylistName(String name);

    int getPosition();

    void seekTo(int pos);

    String getCurrentTitle();

    boolean isRepeating();

    void setRepeatMode(int mode);

    void addListener(PlayerListener listener);

    void pause();

    /**
     * Listener type accepted by addListener. Each method carries one changed value: state, artist,
     * title or shuffle flag.
     */
    interface PlayerListener {
        void onStateChanged(PlaybackState state);

        void onArtistChanged(String artist);

        void onTitleChanged(String title);

        void onShuffleChanged(boolean shuffle);
    }
}
