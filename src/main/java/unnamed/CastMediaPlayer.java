package unnamed;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the queue on the cast receiver of the current CastSession through its RemoteMediaClient.
 * The receiver is given the song's uri (or its path) as content id. There is no gapless hand-over,
 * replay gain or audio effect here; the receiver's status updates are reported to the listener.
 */
public class CastMediaPlayer implements MusicPlayer {
    public final MusicService service;
    public RemoteMediaClient remoteClient;
    public PlayerListener listener;
    public PlaybackState state = PlaybackState.STATE_NONE;
    public volatile String currentSongId;
    public Song currentSong;
    public volatile int savedPosition;
    public int lastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    public final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {

        @Override
        public void onStatusUpdated() {
            onRemoteStatus();
        }
    };

    public CastMediaPlayer(MusicService service) {
        this.service = service;
    }

    /**
     * Binds to the current cast session. Throws when there is none, so the caller keeps its
     * current player.
     */
    @Override
    public void start() {
        CastSession session = CastContext.getSharedInstance(service).getSessionManager().getCurrentCastSession();
        RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
        if (client == null) {
            throw new IllegalStateException("No cast session connected");
        }
        remoteClient = client;
        remoteClient.registerCallback(statusCallback);
    }

    /**
     * Unbinds from the session that is ending; later calls only change the local state.
     */
    public void release() {
        if (remoteClient != null) {
            remoteClient.unregisterCallback(statusCallback);
            remoteClient = null;
        }
    }

    @Override
    public void applyEffects() {
    }

    @Override
    public void enqueue(Song song) {
        String songId = Long.toString(song.id);
        boolean newSong = !TextUtils.equals(songId, currentSongId);
        if (newSong) {
            PlaybackPositionUtils.savePosition(service, currentSong, getPosition());
            savedPosition = PlaybackPositionUtils.getSavedPosition(service, song);
            currentSongId = songId;
        }
        currentSong = song;
        if (remoteClient == null) {
            return;
        }
        // Same song, paused on the receiver: resume there without loading it again.
        if (!newSong && state == PlaybackState.STATE_PAUSED && remoteClient.isPaused()) {
            remoteClient.play();
        } else {
            remoteClient.load(buildMediaInfo(song), true, savedPosition);
        }
        state = PlaybackState.STATE_BUFFERING;
        notifyStateChanged();
    }

    public final MediaInfo buildMediaInfo(Song song) {
        String url = song.uri != null ? song.uri.toString() : song.path;
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(song.path));
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, song.title == null ? "" : song.title);
        metadata.putString(MediaMetadata.KEY_ARTIST, song.artist == null ? "" : song.artist);
        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, song.album == null ? "" : song.album);
        JSONObject customData = new JSONObject();
        try {
            customData.put("id", Long.toString(song.id));
        } catch (JSONException e) {
            Logger2.logError(e);
        }
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(type != null ? type : "audio/*")
                .setMetadata(metadata)
                .setStreamDuration(song.duration)
                .setCustomData(customData)
                .build();
    }

    /**
     * The receiver has no following item prepared: songs are loaded one at a time.
     */
    @Override
    public void play(Song song) {
    }

    @Override
    public boolean isPrepared() {
        return PlaybackState.isActive(state);
    }

    @Override
    public PlaybackState getState() {
        return state;
    }

    @Override
    public void setState(PlaybackState state) {
        this.state = state;
    }

    /**
     * Full stop: the receiver stops the song and the last position is kept.
     */
    @Override
    public void setShuffle(boolean notify) {
        savedPosition = getPosition();
        state = PlaybackState.STATE_STOPPED;
        if (remoteClient != null && remoteClient.hasMediaSession()) {
            remoteClient.stop();
        }
        if (notify) {
            notifyStateChanged();
        }
    }

    /**
     * Gapless playback is a local player feature.
     */
    @Override
    public boolean isShuffling() {
        return false;
    }

    @Override
    public void setPlaylistName(String id) {
        this.currentSongId = id;
    }

    @Override
    public int getPosition() {
        if (remoteClient != null && remoteClient.hasMediaSession()) {
            return (int) remoteClient.getApproximateStreamPosition();
        }
        return savedPosition;
    }

    @Override
    public void seekTo(int pos) {
        if (remoteClient != null && remoteClient.hasMediaSession()) {
            remoteClient.seek(pos);
        } else {
            savedPosition = pos;
        }
    }

    @Override
    public String getCurrentTitle() {
        return currentSongId;
    }

    @Override
    public boolean isRepeating() {
        return true;
    }

    @Override
    public void setRepeatMode(int mode) {
        this.savedPosition = mode;
    }

    @Override
    public void addListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void pause() {
        if (remoteClient != null && (remoteClient.isPlaying() || remoteClient.isBuffering()
                || remoteClient.getPlayerState() == MediaStatus.PLAYER_STATE_LOADING)) {
            savedPosition = (int) remoteClient.getApproximateStreamPosition();
            remoteClient.pause();
        }
        state = PlaybackState.STATE_PAUSED;
        notifyStateChanged();
    }

    public final void notifyStateChanged() {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Follows the receiver: its player state becomes ours, an item loaded by the receiver itself is
     * reported by song id, a finished song lets the service go on with the queue, an error counts
     * as a failed song.
     */
    public final void onRemoteStatus() {
        RemoteMediaClient client = remoteClient;
        if (client == null) {
            return;
        }
        int playerState = client.getPlayerState();
        int previousState = lastPlayerState;
        lastPlayerState = playerState;
        MediaInfo info = client.getMediaInfo();
        JSONObject customData = info != null ? info.getCustomData() : null;
        String remoteId = customData != null ? customData.optString("id", null) : null;
        if (remoteId != null && !TextUtils.equals(remoteId, currentSongId)) {
            currentSongId = remoteId;
            if (listener != null) {
                listener.onArtistChanged(remoteId);
            }
        }
        PlaybackState newState = state;
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                newState = PlaybackState.STATE_PLAYING;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                newState = PlaybackState.STATE_PAUSED;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                newState = PlaybackState.STATE_BUFFERING;
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // Reported once per change to idle; a replaced item (interrupted) needs nothing.
                if (previousState == MediaStatus.PLAYER_STATE_IDLE) {
                    return;
                }
                int idleReason = client.getIdleReason();
                if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    savedPosition = 0;
                    if (listener != null) {
                        listener.onShuffleChanged(false);
                    }
                    return;
                } else if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
                    if (listener != null) {
                        listener.onTitleChanged("Cast receiver error playing song " + currentSongId);
                    }
                    return;
                } else if (idleReason == MediaStatus.IDLE_REASON_CANCELED) {
                    newState = PlaybackState.STATE_STOPPED;
                }
                break;
            default:
                break;
        }
        if (newState != state) {
            state = newState;
            notifyStateChanged();
        }
    }
}
