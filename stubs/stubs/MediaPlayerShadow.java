/*
 * Stand-in for the device's media player engine behind android.media.MediaPlayer, for what Robolectric's
 * ShadowMediaPlayer leaves out: playback params. The speed and pitch set are kept and returned (a phone starts at
 * speed 1 and pitch 1), and playback runs at the speed set: the current position advances by the speed, and the
 * player's events (completion) come when their position is reached. The rest is ShadowMediaPlayer. Use it with
 * {@code @Config(shadows = MediaPlayerShadow.class)}.
 */
package stubs;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class MediaPlayerShadow extends ShadowMediaPlayer {

    private float speed = 1f;
    private float pitch = 1f;
    /** When playback last (re)started; ShadowMediaPlayer counts the time since then at speed 1. */
    private long started;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed).setPitch(pitch);
    }

    @Implementation
    protected void setPlaybackParams(final PlaybackParams params) {
        final boolean playing = isReallyPlaying();
        if (playing) {
            doStop(); // the position reached at the old speed
        }
        speed = params.getSpeed();
        pitch = params.getPitch();
        if (playing) {
            doStart();
        }
    }

    @Override
    public void doStart() {
        started = SystemClock.uptimeMillis();
        super.doStart();
    }

    @Override
    public int getCurrentPositionRaw() {
        final int position = super.getCurrentPositionRaw();
        if (!isReallyPlaying()) {
            return position;
        }
        final long elapsed = SystemClock.uptimeMillis() - started;
        return position - (int) elapsed + (int) (elapsed * speed);
    }

    /** Events are due at a position (delays given in positions), reached sooner or later at the speed. */
    @Override
    public void postEventDelayed(final MediaEvent e, final long delay) {
        super.postEventDelayed(e, (long) Math.ceil(delay / speed));
    }
}
