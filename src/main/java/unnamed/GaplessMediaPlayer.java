/*
 * Plays songs on Android MediaPlayer instances, moving from one track to the next either gaplessly
 * or with a timed cross-fade. The primary player is loaded synchronously by enqueue; the following
 * song is prepared asynchronously on a separate next player. In gapless mode that player is
 * chained with setNextMediaPlayer and promoted in onCompletion; in cross-fade mode a handler
 * runnable starts it early and ramps volumes against the outgoing player. Audio focus, the
 * headphone-unplug receiver, replay gain, balance and speed settings all feed into applyVolume and
 * resumeFromFocus. Every state report passes through notifyStateChanged, which also reschedules or
 * cancels fade work.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import dall.studio.Dall.Player.BaseApplication;
import dall.studio.Dall.Player.PendingIntentReceiver;
import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GaplessMediaPlayer implements MusicPlayer, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, ReplayGainLoader.GainListener {
    /**
     * Owning service; used as the Context for preferences, system services and broadcast
     * registration, and for queue lookups and pause or shutdown requests.
     */
    public final MusicService service;
    public final AudioManager audioManager;
    public final AudioEffectsHelper effectsHelper;
    /**
     * Player whose output is the current song. During a cross-fade this is already the incoming
     * player, and the outgoing one is held in fadingPlayer.
     */
    public MediaPlayer primaryPlayer;
    /**
     * Player for the upcoming song; it is only usable once nextPrepared is true, which the
     * onPrepared callback in prepareNextSong sets.
     */
    public MediaPlayer nextPlayer;
    /**
     * Outgoing player during a cross-fade. It is released by its own completion listener, or by
     * releaseFadingPlayerIfAny if it is still playing when the fade is interrupted.
     */
    public MediaPlayer fadingPlayer;
    /**
     * Effect chain bound to the primary player's audio session. At cross-fade time ownership moves
     * to fadingEffect, and a new manager is built for the incoming session.
     */
    public AudioEffectManager primaryEffect;
    public AudioEffectManager fadingEffect;
    /**
     * Single listener slot; addListener replaces any previous listener.
     */
    public PlayerListener listener;
    /**
     * Read from other threads, hence volatile. enqueue compares it against the requested song to
     * decide whether the song is new.
     */
    public volatile String currentSongId;
    public Song currentSong;
    public Song nextSong;
    public volatile String nextSongId;
    public String currentPath;
    public String nextPath;
    /**
     * Set only after the next player finishes async preparation and its listeners are attached;
     * both transition paths check it before promoting nextPlayer.
     */
    public boolean nextPrepared;
    public PlaybackState state = PlaybackState.STATE_NONE;
    public boolean resumeOnFocusGain = false;
    /**
     * True from enqueue until resumeFromFocus actually acts on it. It stays true while focus is
     * missing, so a later focus gain can still start playback.
     */
    public boolean playRequested;
    // 0 = no focus, 1 = ducked, 2 = focused
    public int focusState = AudioManager.AUDIOFOCUS_NONE;
    /**
     * Kept so releaseAudioFocus can abandon exactly the request that was made.
     */
    public AudioFocusRequestCompat audioFocusRequest;
    public final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Guards against double registration or unregistration, since the receiver is registered from
     * several paths.
     */
    public volatile boolean receiverRegistered;
    /**
     * Reacts to the platform broadcast sent when audio is about to switch to the loudspeaker, such
     * as when headphones are unplugged.
     */
    public final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (Logger2.enabled) {
                    Logger2.debug("Headphones disconnected.");
                }
                // Pauses only if playback is running or pending, so an idle player does not issue
                // a pause through the service.
                if (isPrepared()) {
                    service.pausePlayback();
                }
            }
        }
    };
    /**
     * Balance multipliers in the range 0 to 1, produced by percentToVolume from the stored
     * percentages.
     */
    public float leftVolume;
    public float rightVolume;
    /**
     * Base loudness that all volume settings are relative to: 1 normally, 0.2 while ducked with
     * reduceVolume enabled. Both fade runnables scale their ramps by it.
     */
    public float volumeScale = 1.0f;
    public boolean replayGainEnabled;
    public int replayGainMode;
    public int replayPreAmp;
    public int replayDefault;
    public boolean preferAlbumGain;
    /**
     * Replay gain data for the current, next and outgoing players. Each is passed to applyVolume
     * with its own player, so gains follow the player when roles swap.
     */
    public GestureDownPoint currentReplayGain;
    public GestureDownPoint nextReplayGain;
    public GestureDownPoint outgoingReplayGain;
    /**
     * Position to resume from when no player is running. It is refreshed on pause, seek completion
     * and stop, and loaded per song by enqueue.
     */
    public volatile int savedPosition;
    /**
     * fadeProgress counts 100 ms ticks from 1 up to fadeSteps. crossFadeDuration is the fade
     * length in milliseconds, read from the crossFadeTime preference.
     */
    public int fadeProgress = 0;
    public int fadeSteps = 0;
    public int crossFadeDuration = 0;
    public final Handler handler = new Handler();
    /**
     * One fade tick. For example, with crossFadeDuration 5000 and volumeScale 1: step = 0.02 and
     * fadeSteps = 50. At tick 10 the outgoing player gets 0.8 and the incoming player 0.2. At tick
     * 50 they get 0 and 1, and no further tick is posted.
     */
    public final Runnable fadeRunnable = new Runnable() {

        @Override
        public void run() {
            float step = volumeScale * 100.0f / crossFadeDuration;
            // The outgoing side is adjusted only while it still plays; once it has completed, its
            // completion listener has cleared fadingPlayer.
            if (fadingPlayer != null && fadingPlayer.isPlaying()) {
                float volume = volumeScale - (fadeProgress * step);
                applyVolume(fadingPlayer, volume, outgoingReplayGain);
            }
            // Skips the incoming ramp when no swap has happened, so the outgoing player is not
            // also driven upward.
            if (fadingPlayer != primaryPlayer && primaryPlayer != null) {
                float volume = step * fadeProgress;
                applyVolume(primaryPlayer, volume, currentReplayGain);
            }
            // Reposts itself every 100 ms until fadeSteps is reached. notifyStateChanged removes
            // it for any state other than PLAYING, or when no fade is running.
            if (fadeProgress < fadeSteps) {
                ++fadeProgress;
                handler.postDelayed(fadeRunnable, 100);
            }
        }
    };
    /**
     * Runs crossFadeTime milliseconds before the primary track ends, as posted by
     * scheduleCrossFade. It hands the primary role to the already-prepared next player and starts
     * the volume ramp.
     */
    public final Runnable crossFadeRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Does nothing unless the next player is fully prepared and the current one is
                // still audible; otherwise the track simply ends and onCompletion handles the
                // transition.
                if (primaryPlayer != null && nextPlayer != null && nextPrepared && primaryPlayer.isPlaying()) {
                    fadeProgress = 1;
                    // Re-read here so the step below matches the length used for fadeSteps. For
                    // example, 3000 ms gives 30 ticks.
                    crossFadeDuration = PreferenceManager.getDefaultSharedPreferences(service).getInt("crossFadeTime", 5000);
                    fadeSteps = crossFadeDuration / 100;
                    float step = volumeScale * 100.0f / crossFadeDuration;
                    float volume = volumeScale - (fadeProgress * step);
                    // The current player, its effect chain and its gain move together into the
                    // outgoing slots, so applyVolume pairs the outgoing player with its own effect
                    // and gain.
                    fadingPlayer = primaryPlayer;
                    fadingEffect = primaryEffect;
                    outgoingReplayGain = currentReplayGain;
                    applyVolume(fadingPlayer, volume, outgoingReplayGain);
                    // Replaces this player's completion listener so that its natural end only
                    // frees its resources. Because fadingPlayer is no longer primaryPlayer at that
                    // point, the song transition itself is not triggered again.
                    fadingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                // The identity checks keep a player or effect from being released
                                // while it is again in the primary role.
                                if (fadingPlayer != null && fadingPlayer != primaryPlayer) {
                                    fadingPlayer.release();
                                }
                                if (fadingEffect != null && fadingEffect != primaryEffect) {
                                    fadingEffect.release();
                                }
                            } catch (Throwable e) {
                                Logger2.logError(e);
                            }
                            fadingPlayer = null;
                            fadingEffect = null;
                            // After the outgoing track ends, the cross-fade timer is rebuilt for
                            // the new primary track, which is now playing.
                            handler.removeCallbacks(crossFadeRunnable);
                            scheduleCrossFade();
                        }
                    });
                    // Promotes the next player. Because it was prepared in cross-fade mode, it has
                    // its own audio session, so it gets its own effect manager below rather than
                    // sharing the outgoing one.
                    primaryPlayer = nextPlayer;
                    currentReplayGain = nextReplayGain;
                    volume = step * fadeProgress;
                    applyVolume(primaryPlayer, volume, currentReplayGain);
                    // Speed is applied after start because applyPlaybackSpeed only changes a
                    // player that is already playing.
                    if (!primaryPlayer.isPlaying()) {
                        primaryPlayer.start();
                        applyPlaybackSpeed(primaryPlayer);
                        primaryEffect = new AudioEffectManager(effectsHelper, primaryPlayer.getAudioSessionId());
                        primaryEffect.applyEffects();
                    }
                    // Song identity moves with the player. nextPlayer is cleared so that a later
                    // prepareNextSong builds a fresh player instead of reusing this one.
                    currentSongId = nextSongId;
                    currentSong = nextSong;
                    currentPath = nextPath;
                    nextPlayer = null;
                    nextReplayGain = null;
                    if (listener != null) {
                        // Tells the listener that an automatic transition to the next song took
                        // place.
                        listener.onShuffleChanged(true);
                    }
                    // Tick 1 was applied inline above; the runnable continues from tick 2.
                    ++fadeProgress;
                    handler.postDelayed(fadeRunnable, 100);
                }
            } catch (Throwable e) {
                Logger2.logError(e);
            }
        }
    };

    /**
     * Loads balance and replay gain settings once. reloadBalance and setReplayGainEnabled refresh
     * them later; preferAlbumGain starts false until setPreferAlbumGain is called.
     */
    public GaplessMediaPlayer(MusicService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        this.effectsHelper = new AudioEffectsHelper(service);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        leftVolume = percentToVolume(preferences.getInt("leftBalance", 100));
        rightVolume = percentToVolume(preferences.getInt("rightBalance", 100));
        replayGainEnabled = preferences.getBoolean("replayGain", false);
        replayGainMode = preferences.getInt("replayGainMode", 0);
        replayPreAmp = preferences.getInt("replayPreAmp", 0);
        replayDefault = preferences.getInt("replayDefault", 0);
    }

    /**
     * Callback for replay gain values that finish loading after a player was set up. The value is
     * matched by path against the current and next songs; both checks run, so a song queued after
     * itself updates both slots. Volume is reapplied only when no fade is in progress or the next
     * player is ready.
     */
    @Override
    public void onGainLoaded(String path, GestureDownPoint gain) {
        if (TextUtils.equals(path, currentPath)) {
            currentReplayGain = gain;
            if (fadingPlayer == null && primaryPlayer != null) {
                applyVolume(primaryPlayer, volumeScale, currentReplayGain);
            }
        }
        if (TextUtils.equals(path, nextPath)) {
            nextReplayGain = gain;
            if (nextPrepared && nextPlayer != null) {
                applyVolume(nextPlayer, volumeScale, nextReplayGain);
            }
        }
    }

    @Override
    public void addListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * True while audio plays or a start is pending, either because enqueue asked for it or because
     * focus loss paused playback that should resume.
     */
    @Override
    public boolean isPrepared() {
        return playRequested || resumeOnFocusGain || (primaryPlayer != null && primaryPlayer.isPlaying());
    }

    @Override
    public void setRepeatMode(int mode) {
        this.savedPosition = mode;
    }

    @Override
    public boolean isRepeating() {
        return true;
    }

    @Override
    public void start() {
    }

    /**
     * Does not start playback; it only prepares the song on the next player in cross-fade mode,
     * ready for the next transition.
     */
    @Override
    public void play(Song song) {
        prepareNextSong(song, true);
    }

    /**
     * Loads and starts the given song on the primary player synchronously. Focus and the noisy
     * receiver are requested first, so that resumeFromFocus can start playback at the end. On any
     * failure the listener receives an error title instead.
     */
    @Override
    public void enqueue(Song song) {
        playRequested = true;
        requestAudioFocus();
        registerNoisyReceiver();
        String songId = Long.toString(song.id);
        // A song counts as new when its id differs from the current id; re-enqueueing the paused
        // current song takes the cheap resume path below.
        boolean newSong = !TextUtils.equals(songId, currentSongId);
        if (newSong) {
            // Stores the outgoing song's position before the player is reset, while getPosition
            // still reads that song's player. The new song's resume point is then loaded into
            // savedPosition.
            PlaybackPositionUtils.savePosition(service, currentSong, getPosition());
            savedPosition = PlaybackPositionUtils.getSavedPosition(service, song);
            currentSongId = songId;
            releaseFadingPlayerIfAny();
        }
        // A paused, already loaded song is resumed without reloading its data.
        if (state == PlaybackState.STATE_PAUSED && !newSong && primaryPlayer != null) {
            currentSong = song;
            currentPath = song.path;
            resumeFromFocus();
            return;
        }
        state = PlaybackState.STATE_STOPPED;
        try {
            // The first call creates the player and binds effects to its new session. Later calls
            // reset and reuse it, keeping the same session and effect chain.
            if (primaryPlayer == null) {
                primaryPlayer = createMediaPlayer();
                if (Logger2.enabled) {
                    Logger2.info("Current media player audio session id after create: " + primaryPlayer.getAudioSessionId());
                }
                // applyEffects() only attaches an AudioEffectManager to the new player's session.
                applyEffects();
            } else {
                primaryPlayer.reset();
            }
            state = PlaybackState.STATE_BUFFERING;
            // From API 21 on, audio attributes replace the stream type for routing the output as
            // music playback.
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                primaryPlayer.setAudioAttributes(attributes);
            } else {
                primaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // prepare() is synchronous here, so the song is ready when resumeFromFocus runs. An
            // empty path or a bad source throws into the catch below.
            setPlayerDataSource(primaryPlayer, song);
            primaryPlayer.prepare();
            // Returns a gain that may still be loading; onGainLoaded fills it in later by path.
            currentReplayGain = service.getReplayGain().getGain(song.path);
            currentSong = song;
            currentPath = song.path;
            // Starts playback, seeking first when savedPosition differs from the player's
            // position, or holds it if focus is not held.
            resumeFromFocus();
        } catch (Throwable e) {
            // Only for the log message: content URIs are resolved to a file path where possible,
            // so the log can tell a missing file from an unplayable existing one.
            String localPath = song.path;
            try {
                if (!TextUtils.isEmpty(localPath) && localPath.contains("://")) {
                    localPath = AppUtils.getFilePath(service, Uri.parse(localPath));
                }
            } catch (Throwable t) {
                Logger2.logError(new IllegalArgumentException("Error when converting path to uri: " + song.path, t));
            }
            boolean exists;
            if (!TextUtils.isEmpty(localPath) && !localPath.contains("://")) {
                exists = new File(localPath).exists();
            } else {
                exists = false;
            }
            if (exists) {
                Logger2.logError(new IllegalStateException("Error when playing song which exists, path: [" + song.path + "] local: [" + localPath + "] message: " + e.getMessage(), e));
            } else {
                Logger2.logError(new IllegalStateException("Error when playing song which not exists, path: [" + song.path + "] local: [" + localPath + "] message: " + e.getMessage(), e));
            }
            PlayerListener listener = this.listener;
            if (listener != null) {
                listener.onTitleChanged("Exception playing song: " + e.getMessage());
            }
        }
    }

    @Override
    public PlaybackState getState() {
        return state;
    }

    @Override
    public String getCurrentTitle() {
        return currentSongId;
    }

    /**
     * Binds the effect chain to the primary player's current session, and rebuilds it if the
     * session changed. It does nothing before a player exists.
     */
    @Override
    public void applyEffects() {
        if (primaryPlayer != null) {
            int sessionId = primaryPlayer.getAudioSessionId();
            if (primaryEffect == null) {
                primaryEffect = new AudioEffectManager(effectsHelper, sessionId);
            } else if (primaryEffect.getSessionId() != sessionId) {
                primaryEffect.release();
                primaryEffect = new AudioEffectManager(effectsHelper, sessionId);
            }
            primaryEffect.applyEffects();
        }
    }

    /**
     * Without a player the position is only remembered in savedPosition. With a player, a playing
     * track is marked BUFFERING so that onSeekComplete restarts it and reports PLAYING; a paused
     * track stays paused at the new position.
     */
    @Override
    public void seekTo(int position) {
        if (primaryPlayer == null) {
            this.savedPosition = position;
        } else {
            // A seek cancels any cross-fade in progress by stopping the outgoing player.
            releaseFadingPlayerIfAny();
            if (primaryPlayer.isPlaying()) {
                state = PlaybackState.STATE_BUFFERING;
            }
            primaryPlayer.seekTo(position);
            notifyStateChanged(state);
        }
    }

    /**
     * Reads the gaplessPlayback preference, which defaults to on, but is always false below API
     * 16, where setNextMediaPlayer is not available.
     */
    @Override
    public boolean isShuffling() {
        return Build.VERSION.SDK_INT >= 16 && PreferenceManager.getDefaultSharedPreferences(service).getBoolean("gaplessPlayback", true);
    }

    /**
     * Falls back to savedPosition when no player exists, such as after a stop.
     */
    @Override
    public int getPosition() {
        return primaryPlayer != null ? primaryPlayer.getCurrentPosition() : savedPosition;
    }

    @Override
    public void setPlaylistName(String id) {
        this.currentSongId = id;
    }

    /**
     * Stops playback and frees everything. With notify set, the STOPPED report also cancels fade
     * runnables and drops a fading player.
     */
    @Override
    public void setShuffle(boolean notify) {
        state = PlaybackState.STATE_STOPPED;
        if (notify) {
            notifyStateChanged(state);
        }
        // Must run before releaseResources, which nulls primaryPlayer; afterward getPosition
        // returns this stored value.
        savedPosition = getPosition();
        releaseAudioFocus();
        unregisterNoisyReceiver();
        releaseResources();
    }

    /**
     * Re-reads the balance percentages. For example, leftBalance 80 gives a left multiplier of
     * 0.8.
     */
    public void reloadBalance() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        leftVolume = percentToVolume(preferences.getInt("leftBalance", 100));
        rightVolume = percentToVolume(preferences.getInt("rightBalance", 100));
        // During a cross-fade the fade ticks apply the new balance on their own, since they read
        // leftVolume and rightVolume each time.
        if (fadingPlayer == null && primaryPlayer != null) {
            applyVolume(primaryPlayer, volumeScale, currentReplayGain);
            applyVolume(nextPlayer, volumeScale, nextReplayGain);
        }
    }

    /**
     * Turning replay gain on reloads its mode, pre-amp and default, and fetches gains for both
     * loaded paths. Turning it off only makes applyVolume ignore the stored gains.
     */
    public void setReplayGainEnabled(boolean enabled) {
        this.replayGainEnabled = enabled;
        if (enabled) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
            replayGainMode = preferences.getInt("replayGainMode", 0);
            replayPreAmp = preferences.getInt("replayPreAmp", 0);
            replayDefault = preferences.getInt("replayDefault", 0);
            currentReplayGain = service.getReplayGain().getGain(currentPath);
            nextReplayGain = service.getReplayGain().getGain(nextPath);
        }
        if (fadingPlayer == null && primaryPlayer != null) {
            applyVolume(primaryPlayer, volumeScale, currentReplayGain);
        }
        if (nextPrepared && nextPlayer != null) {
            applyVolume(nextPlayer, volumeScale, nextReplayGain);
        }
    }

    /**
     * Applies the stored speed and pitch, but only on API 23 and up and only to a player that is
     * already playing. On failure the preferences are reset to 1, and the error is returned for
     * the caller to report; otherwise null is returned.
     */
    public final Throwable applyPlaybackSpeed(MediaPlayer player) {
        if (Build.VERSION.SDK_INT >= 23) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
            float speed = preferences.getFloat("speed", 1.0f);
            float pitch = preferences.getFloat("pitch", 1.0f);
            try {
                if (player != null && player.isPlaying()) {
                    PlaybackParams playbackParams = player.getPlaybackParams();
                    if (playbackParams.getSpeed() != speed || playbackParams.getPitch() != pitch) {
                        playbackParams = playbackParams.setSpeed(speed).setPitch(pitch);
                        player.setPlaybackParams(playbackParams);
                    }
                }
            } catch (Throwable e) {
                Logger2.logError(e);
                preferences.edit().putFloat("speed", 1).putFloat("pitch", 1).apply();
                return e;
            }
        }
        return null;
    }

    /**
     * Applies the current focus state. Without focus, running playback is paused. With focus, the
     * duck or full volume is set, and a pending play request is carried out and then cleared. A
     * state report always follows.
     */
    public final void resumeFromFocus() {
        // playRequested is left untouched here, so a later focus gain can still start the song.
        if (focusState == AudioManager.AUDIOFOCUS_NONE) {
            if (state == PlaybackState.STATE_PLAYING) {
                pause();
            }
        } else {
            registerNoisyReceiver();
            // Ducked focus lowers output to 20% only when the reduceVolume preference allows;
            // otherwise playback continues at full scale.
            if (focusState == 1 && PreferenceManager.getDefaultSharedPreferences(service).getBoolean("reduceVolume", true)) {
                if (primaryPlayer != null) {
                    volumeScale = 0.2f;
                    applyVolume(primaryPlayer, volumeScale, currentReplayGain);
                }
            } else {
                if (primaryPlayer != null) {
                    volumeScale = 1;
                    applyVolume(primaryPlayer, volumeScale, currentReplayGain);
                }
            }
            if (playRequested) {
                // When the players were freed while focus was away and the application instance is
                // gone, playback is restarted through the service's play command. A
                // foreground-capable broadcast route is used on API 26+, and this object gives up
                // its focus.
                if (primaryPlayer == null && BaseApplication.getInstance() == null) {
                    if (Logger2.enabled) {
                        Logger2.debug("configMediaPlayerState startMediaPlayer. resource released during focus lost.");
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        PendingIntentReceiver.sendCommand(service, "play");
                    } else {
                        Intent service = new Intent(this.service, MusicService.class);
                        service.setAction("dall.studio.Dall.Player.cmd");
                        service.putExtra("command", "play");
                        this.service.startService(service);
                    }
                    audioManager.abandonAudioFocus(this);
                } else if (primaryPlayer != null && !primaryPlayer.isPlaying()) {
                    // Before resuming, confirms that the queue still points at the loaded song; if
                    // another song became current meanwhile, the service is shut down instead.
                    List<Song> queue = service.getQueue();
                    int queueIndex = service.getQueueIndex();
                    Song queueSong = null;
                    if (queueIndex >= 0 && queueIndex < queue.size()) {
                        queueSong = queue.get(queueIndex);
                    }
                    if (queueSong != null && !TextUtils.equals(queueSong.path, currentPath)) {
                        if (Logger2.enabled) {
                            Logger2.debug("configMediaPlayerState startMediaPlayer. song changed during focus lost.");
                        }
                        service.shutdownService();
                    } else {
                        if (Logger2.enabled) {
                            Logger2.debug("configMediaPlayerState startMediaPlayer. seeking to " + savedPosition);
                        }
                        // A start is immediate only when already at savedPosition. Otherwise a
                        // seek is issued with BUFFERING set, and onSeekComplete starts the player.
                        if (savedPosition == primaryPlayer.getCurrentPosition()) {
                            primaryPlayer.start();
                            applyPlaybackSpeed(primaryPlayer);
                            state = PlaybackState.STATE_PLAYING;
                        } else {
                            primaryPlayer.seekTo(savedPosition);
                            state = PlaybackState.STATE_BUFFERING;
                        }
                    }
                }
                playRequested = false;
            }
        }
        notifyStateChanged(state);
    }

    /**
     * Updates focusState and then lets resumeFromFocus act on it. Permanent and transient losses
     * both map to no focus, and a duckable loss maps to ducked.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = 2;
                // A gain after a loss that interrupted playback turns into a play request, so
                // resumeFromFocus restarts the song.
                if (resumeOnFocusGain) {
                    playRequested = true;
                    resumeOnFocusGain = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 1 : AudioManager.AUDIOFOCUS_NONE;
                // Only a loss that interrupts active playback marks it for resumption; a duck
                // keeps playing at reduced volume.
                if (state == PlaybackState.STATE_PLAYING && focusState == AudioManager.AUDIOFOCUS_NONE) {
                    resumeOnFocusGain = true;
                }
                break;
            default:
                Logger2.warn("onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        resumeFromFocus();
    }

    /**
     * Handles a track ending through the listener set on the primary player or on a promoted next
     * player. When a prepared next player exists, it is promoted, since setNextMediaPlayer has
     * already started it. The old one is released, and the listener learns whether a gapless
     * transition occurred.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        boolean shuffling = false;
        if (nextPrepared && nextPlayer != null) {
            if (primaryPlayer != null) {
                primaryPlayer.release();
            }
            primaryPlayer = nextPlayer;
            currentSongId = nextSongId;
            currentSong = nextSong;
            currentPath = nextPath;
            currentReplayGain = nextReplayGain;
            nextPlayer = null;
            // The promoted player inherits no speed or volume settings, so both are applied to it
            // here.
            applyPlaybackSpeed(primaryPlayer);
            applyVolume(primaryPlayer, volumeScale, currentReplayGain);
            shuffling = true;
        }
        if (listener != null) {
            listener.onShuffleChanged(shuffling);
            if (Logger2.enabled) {
                Logger2.info("Playback completed, gapless: " + shuffling);
            }
        }
        // Sets up the cross-fade timer for the newly promoted track.
        if (isShuffling() && isCrossFadeEnabled()) {
            handler.removeCallbacks(crossFadeRunnable);
            scheduleCrossFade();
        }
    }

    /**
     * Reports the error codes through the listener's title callback. Returning true marks the
     * error as handled, so MediaPlayer does not follow it with a completion callback.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onTitleChanged("MediaPlayer error " + what + " (" + extra + ")");
        }
        return true;
    }

    /**
     * Completes the seek issued by seekTo or resumeFromFocus: a BUFFERING state means playback
     * should continue, so the player is started. Volume is reapplied afterward.
     */
    @Override
    public void onSeekComplete(MediaPlayer player) {
        savedPosition = player.getCurrentPosition();
        if (state == PlaybackState.STATE_BUFFERING && primaryPlayer != null) {
            primaryPlayer.start();
            applyPlaybackSpeed(primaryPlayer);
            state = PlaybackState.STATE_PLAYING;
        }
        notifyStateChanged(state);
        applyVolume(primaryPlayer, volumeScale, currentReplayGain);
    }

    /**
     * Reapplies speed settings and then rebuilds the transition setup, since a speed other than 1
     * turns cross-fading off. Returns any speed error from applyPlaybackSpeed.
     */
    public Throwable recoverPlayback() {
        Throwable t = applyPlaybackSpeed(primaryPlayer);
        restartPlayback();
        return t;
    }

    @Override
    public void setState(PlaybackState state2) {
        this.state = state2;
    }

    /**
     * Pauses the player only when it really plays. The state becomes PAUSED in every case, and the
     * noisy receiver is removed.
     */
    @Override
    public void pause() {
        if (state == PlaybackState.STATE_PLAYING && primaryPlayer != null && primaryPlayer.isPlaying()) {
            primaryPlayer.pause();
            savedPosition = primaryPlayer.getCurrentPosition();
        }
        state = PlaybackState.STATE_PAUSED;

        notifyStateChanged(state);
        unregisterNoisyReceiver();
    }

    /**
     * Cancels pending fade work and rebuilds the transition for the current mode. Cross-fade
     * prepares the next song on its own session and sets the timer; gapless chains it on the
     * shared session; otherwise no next song is kept ready.
     */
    public void restartPlayback() {
        boolean isShuffling = isShuffling();
        handler.removeCallbacks(crossFadeRunnable);
        handler.removeCallbacks(fadeRunnable);
        releaseFadingPlayerIfAny();
        if (isShuffling && isCrossFadeEnabled()) {
            prepareNextSong(nextSong, true);
            scheduleCrossFade();
        } else if (primaryPlayer != null) {
            applyVolume(primaryPlayer, volumeScale, currentReplayGain);
            primaryPlayer.setOnCompletionListener(this);
            if (isShuffling) {
                prepareNextSong(nextSong, false);
            } else {
                nextPrepared = false;
            }
        }
    }

    /**
     * A registration failure is swallowed, yet the flag is still set, so the receiver is not
     * registered again on each resume.
     */
    public final void registerNoisyReceiver() {
        if (!receiverRegistered) {
            try {
                service.registerReceiver(noisyReceiver, noisyFilter);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = true;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered; it
     * is ignored, and the flag is cleared either way.
     */
    public final void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            try {
                service.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
    }

    /**
     * Asks for full media focus unless it is already held. focusState changes only on an immediate
     * grant; any other result leaves it unchanged, so resumeFromFocus holds playback until a focus
     * callback arrives.
     */
    public final void requestAudioFocus() {
        if (focusState != 2) {
            try {
                AudioAttributesCompat.Builder attributesBuilder = new AudioAttributesCompat.Builder();
                attributesBuilder.setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC);
                attributesBuilder.setUsage(AudioAttributesCompat.USAGE_MEDIA);
                AudioAttributesCompat playbackAttributes = attributesBuilder.build();
                AudioFocusRequestCompat.Builder builder = new AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN);
                builder.setAudioAttributes(playbackAttributes);
                builder.setOnAudioFocusChangeListener(this);
                // Declares that this listener handles ducking itself, so duckable losses arrive in
                // onAudioFocusChange, where they lower volumeScale.
                builder.setWillPauseWhenDucked(true);
                audioFocusRequest = builder.build();
                int res = AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest);
                if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    focusState = 2;
                }
            } catch (SecurityException e) {
                Logger2.logError(e);
            }
        }
    }

    /**
     * Abandons the last built focus request; focusState returns to none only when the system
     * confirms.
     */
    public final void releaseAudioFocus() {
        if (audioFocusRequest != null) {
            int res = AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest);
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focusState = AudioManager.AUDIOFOCUS_NONE;
            }
        }
    }

    public final void notifyStateChanged(PlaybackState state) {
        // Any state report cancels pending fade work, except that a running fade ramp continues
        // while playing. PLAYING reschedules the cross-fade from the current position, and a
        // pause or stop drops the outgoing player.
        handler.removeCallbacks(crossFadeRunnable);
        if (state != PlaybackState.STATE_PLAYING || fadingPlayer == null) {
            handler.removeCallbacks(fadeRunnable);
        }
        if (state == PlaybackState.STATE_PLAYING) {
            if (isShuffling() && isCrossFadeEnabled()) {
                scheduleCrossFade();
            }
        } else if (state == PlaybackState.STATE_PAUSED || state == PlaybackState.STATE_STOPPED) {
            releaseFadingPlayerIfAny();
        }
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Every player created here reports completion, error and seek events to this object.
     * prepareNextSong clears the first two on the next player until it is prepared.
     */
    public final MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        // Holds a partial wake lock while playing, so the CPU keeps decoding with the screen off.
        player.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        return player;
    }

    /**
     * Frees every player and the primary effect, starting with any cross-fade leftover, and nulls
     * the references so that the next enqueue creates fresh ones.
     */
    public final void releaseResources() {
        releaseFadingPlayerIfAny();
        if (primaryPlayer != null) {
            primaryPlayer.reset();
            primaryPlayer.release();
            primaryPlayer = null;
        }
        if (nextPlayer != null) {
            nextPlayer.reset();
            nextPlayer.release();
            nextPlayer = null;
        }
        if (primaryEffect != null) {
            primaryEffect.release();
            primaryEffect = null;
        }
    }

    public final void setPlayerDataSource(MediaPlayer player, Song song) throws IOException {
        String path = song.path;
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Empty song path: " + path);
        }
        if (path.startsWith("file://")) {
            player.setDataSource(path);
        } else {
            if (song.uri != null) {
                try {
                    player.setDataSource(service, song.uri);
                } catch (Throwable e) {
                    // If the URI cannot be opened directly, a resolved file path is tried; when
                    // none can be resolved, the original error is rethrown.
                    String localPath = AppUtils.getFilePath(service, song.uri);
                    if (localPath == null) {
                        throw e;
                    } else {
                        player.setDataSource(localPath);
                    }
                }
            } else {
                player.setDataSource(path);
            }
        }
    }

    /**
     * Starts async preparation of the given song on the next player; it needs an existing primary
     * player. A null song drops any next player. crossFade chooses a player with its own session,
     * so both can play together, or one sharing the primary session for gapless chaining.
     */
    public final void prepareNextSong(final Song song, final boolean crossFade) {
        if (primaryPlayer == null) {
            return;
        }
        nextPrepared = false;
        nextSong = song;
        try {
            // Unhooks any previous chain first, so the primary player does not hand over to a
            // player that is about to be reset.
            primaryPlayer.setNextMediaPlayer(null);
        } catch (Throwable t) {
            Logger2.logError(t);
        }
        if (song == null) {
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
            return;
        }
        // Cross-fading needs the next player on a different session from the primary. A reused
        // player that shares the primary's session is discarded, and a new player gets a fresh
        // session.
        if (isCrossFadeEnabled() && crossFade) {
            if (nextPlayer != null && (nextPlayer.getAudioSessionId() == primaryPlayer.getAudioSessionId())) {
                nextPlayer.release();
                nextPlayer = null;
            }
            if (nextPlayer == null) {
                nextPlayer = createMediaPlayer();
            } else {
                nextPlayer.reset();
            }
        } else {
            // For gapless handoff the next player must share the primary's session, so effects
            // bound to that session keep working after promotion.
            if (nextPlayer != null && (nextPlayer.getAudioSessionId() != primaryPlayer.getAudioSessionId())) {
                nextPlayer.release();
                nextPlayer = null;
            }
            if (nextPlayer == null) {
                nextPlayer = createMediaPlayer();
                nextPlayer.setAudioSessionId(primaryPlayer.getAudioSessionId());
            } else {
                nextPlayer.reset();
            }
        }
        // The next player reports no errors or completions until it is prepared; onPrepared
        // reattaches both listeners.
        nextPlayer.setOnErrorListener(null);
        nextPlayer.setOnCompletionListener(null);
        // Any gain left from a previous song is dropped. Until the real gain arrives, the next
        // player runs at plain volume times balance.
        nextReplayGain = null;
        applyVolume(nextPlayer, volumeScale, nextReplayGain);

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                nextPlayer.setAudioAttributes(attributes);
            } else {
                nextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            setPlayerDataSource(nextPlayer, song);
            // Runs when async preparation finishes. The chaining and ready flag are set only while
            // the primary exists and is a different player.
            nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @TargetApi(16)
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (primaryPlayer != null && primaryPlayer != mp) {
                        try {
                            // In cross-fade mode the player is not chained; crossFadeRunnable
                            // starts it manually instead.
                            if (!crossFade || !isCrossFadeEnabled()) {
                                primaryPlayer.setNextMediaPlayer(mp);
                            }
                            mp.setOnErrorListener(GaplessMediaPlayer.this);
                            mp.setOnCompletionListener(GaplessMediaPlayer.this);
                            nextPrepared = true;
                            nextSongId = Long.toString(song.id);
                            nextPath = song.path;
                            nextReplayGain = service.getReplayGain().getGain(song.path);
                            applyVolume(nextPlayer, volumeScale, nextReplayGain);
                        } catch (Throwable t) {
                            Logger2.logError(t);
                            nextPrepared = false;
                        }
                    }
                }
            });
            // Preparation errors raised before this point release the partly built player, leaving
            // nextPlayer null.
            nextPlayer.prepareAsync();
        } catch (Throwable e) {
            if (nextPlayer != null) {
                nextPlayer.release();
            }
            nextPlayer = null;
        }
    }

    /**
     * Posts crossFadeRunnable so it fires crossFadeTime milliseconds before the end of the playing
     * track. For example, a duration of 200000, a position of 60000 and a fade of 5000 give a
     * delay of 135000 ms. When a fade cannot fit, the track falls back to gapless chaining.
     */
    public final void scheduleCrossFade() {
        try {
            MediaPlayer player = primaryPlayer;
            if (player != null && player.isPlaying()) {
                int duration = player.getDuration();
                int crossFadeTime = crossFadeDuration = PreferenceManager.getDefaultSharedPreferences(this.service).getInt("crossFadeTime", 5000);
                boolean fade = false;
                // The track must last longer than two fade lengths. For example, with a 5000 ms
                // fade, a track of 8000 ms never cross-fades.
                if (duration > crossFadeTime * 2) {
                    // A track already inside its last crossFadeTime milliseconds gets no fade; a
                    // position of 197000 in a 200000 track gives -2000.
                    int trigger = duration - player.getCurrentPosition() - crossFadeTime;
                    if (trigger > 0) {
                        handler.postDelayed(this.crossFadeRunnable, trigger);
                        fade = true;
                    }
                }
                // Fallback: restores full volume and this object's completion listener on the
                // primary, then prepares the next song for gapless handoff.
                if (!fade) {
                    applyVolume(player, volumeScale, currentReplayGain);
                    player.setOnCompletionListener(this);
                    prepareNextSong(nextSong, false);
                }
            }
        } catch (Throwable th) {
            Logger2.logError(th);
        }
    }

    /**
     * Stops the outgoing cross-fade player early, for seeks, pauses, stops and restarts. A player
     * that has already finished is left for its completion listener to release.
     */
    public final void releaseFadingPlayerIfAny() {
        try {
            if (fadingPlayer != null && fadingPlayer != primaryPlayer && fadingPlayer.isPlaying()) {
                fadingPlayer.stop();
                fadingPlayer.release();
                fadingPlayer = null;
            }
            if (fadingEffect != null && fadingEffect != primaryEffect) {
                fadingEffect.release();
                fadingEffect = null;
            }
        } catch (Throwable th) {
            Logger2.logError(th);
        }
    }

    /**
     * Cross-fade is used only when enabled and the speed is exactly 1 on API 23+; for example, a
     * speed of 1.25 turns it off.
     */
    public final boolean isCrossFadeEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service);
        boolean crossFade = preferences.getBoolean("crossFade", false);
        boolean speed = Build.VERSION.SDK_INT >= 23 && 1 != preferences.getFloat("speed", 1);
        return crossFade && !speed;
    }

    /**
     * Returns 0 when no primary player exists.
     */
    public int getAudioSessionId2() {
        if (primaryPlayer != null) {
            return primaryPlayer.getAudioSessionId();
        }
        return 0;
    }

    /**
     * Sets the final channel volumes to volume × balance × attenuation. Positive replay gain is
     * not applied as attenuation; instead it is routed into the player's effect chain as loudness
     * gain. For example, volume 1, left balance 0.8 and a gain of -6 dB (about 0.501) give a left
     * volume of about 0.40.
     */
    public final void applyVolume(MediaPlayer player, float volume, GestureDownPoint gain) {
        if (player != null) {
            float loudnessGain = 0;
            float gainFactor = 1.0f;
            if (replayGainEnabled && gain != null) {
                float replayGain = computeReplayGain(gain);
                loudnessGain = replayGain > 0 ? replayGain : 0;
                // Negative gains become a linear attenuation factor; positive gains keep the
                // factor at 1, so setVolume never exceeds its 0 to 1 range.
                gainFactor = replayGain > 0 ? gainFactor : dbToLinear(replayGain);
            }
            AudioEffectManager effect = null;
            // Only the primary and fading players have effect managers. The next player gets no
            // loudness gain until it is promoted.
            if (player == fadingPlayer) {
                if (fadingEffect == null) {
                    fadingEffect = new AudioEffectManager(effectsHelper, player.getAudioSessionId());
                }
                effect = fadingEffect;
            } else if (player == primaryPlayer) {
                if (primaryEffect == null) {
                    primaryEffect = new AudioEffectManager(effectsHelper, player.getAudioSessionId());
                }
                effect = primaryEffect;
            }
            if (effect != null) {
                effect.setLoudnessGain(loudnessGain);
            }
            try {
                player.setVolume(volume * leftVolume * gainFactor, volume * rightVolume * gainFactor);
            } catch (Throwable th) {
                Logger2.logError(th);
            }
            if (Logger2.enabled) {
                Logger2.info("Set volume on media player " + player + " playing: " + player.isPlaying() + " volume: " + volume + " left: " + leftVolume + " right: " + rightVolume + " gain: " + gainFactor);
            }
        }
    }

    /**
     * Picks the gain value from the two fields of the given point and adds the pre-amp, which is
     * stored in tenths. For example, a track value of -6.5 and a replayPreAmp of 15 give -5.0.
     * With no usable value, replayDefault is used instead; for example, -30 gives -3.0.
     */
    public final float computeReplayGain(GestureDownPoint gain) {
        float trackGain = gain == null ? Float.NaN : gain.downY;
        float albumGain = gain == null ? Float.NaN : gain.downX;
        float replayGain = trackGain;
        // Mode 2 always uses downX. Mode 1 always uses downY. Any other mode uses downX only when
        // preferAlbumGain is set and that value exists.
        if (replayGainMode == 2 || (replayGainMode != 1 && preferAlbumGain && !Float.isNaN(albumGain))) {
            replayGain = albumGain;
        }
        return Float.isNaN(replayGain) ? replayDefault / 10.0f : (replayGain + (replayPreAmp / 10.0f));
    }

    public void setPreferAlbumGain(boolean val) {
        this.preferAlbumGain = val;
    }

    /**
     * Turns a stored percentage into a multiplier clamped to 0 to 1. For example, 80 gives 0.8,
     * 150 gives 1 and -10 gives 0.
     */
    public static float percentToVolume(int percent) {
        float volume = percent / 100.0f;
        if (volume < 0) {
            return 0;
        } else if (volume > 1) {
            return 1;
        } else {
            return volume;
        }
    }

    /**
     * Converts decibels to an amplitude factor with 10^(dB/20), capped at 1. For example, -6 gives
     * about 0.501, and 0 or any positive value gives 1.
     */
    public final float dbToLinear(float db) {
        float val = (float) Math.pow(10.0, db / 20.0f);
        if (val > 1) {
            val = 1;
        }
        if (val < 0) {
            val = 0;
        }
        return val;
    }
}
