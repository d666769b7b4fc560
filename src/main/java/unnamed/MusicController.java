package unnamed;

import android.os.Bundle;

import dall.studio.Dall.Player.model.Song;

import java.util.List;

/**
 * What the screens may ask of the playback service; MusicService implements it and clients reach
 * it through the bound MusicBinder.
 */
public interface MusicController {
    PlaybackState getState();

    int getQueueIndex();

    List<Song> getQueue();

    void handleCommand(String command);

    /**
     * Re-applies the audio effects to the player's session.
     */
    void applyEffects();

    void pausePlayback();

    void next();

    void previous();

    void playCurrent();

    void prepareNext();

    long getSleepRemainingMillis();

    void setSleepTimer(int minutes, boolean afterLastSong);

    void refreshSongs();

    void seekTo(int position);

    boolean isGaplessPlayer();

    boolean hasGaplessPlayer();

    void restartPlayback();

    void reloadReplayGain();

    void reloadBalance();

    int getAudioSessionId();

    void enqueue(List<Song> songs);

    /**
     * Replaces the queue without restarting playback.
     */
    void playQueue(List<Song> list, int position, boolean shuffled);

    /**
     * Replaces the queue and plays the song at position.
     */
    void setQueue(List<Song> queue, int position, boolean shuffled);

    void onCustomAction(String query, Bundle extras);

    void clearQueue();

    void removeSongs(List<Song> songs);

    RepeatMode getRepeatMode();

    void setRepeatMode(RepeatMode mode);

    boolean isShuffleEnabled();

    long[] getSequence();

    void setSequence(long[] ids);

    Throwable getPlaybackError();
}
