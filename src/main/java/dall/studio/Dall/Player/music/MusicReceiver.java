/*
 * Turns a media-button broadcast into a command string for the music service. Only key-down events
 * count, and seven key codes map onto six commands. The command goes straight to the running
 * service when BaseApplication has one, otherwise through PendingIntentReceiver.
 */
package dall.studio.Dall.Player.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import dall.studio.Dall.Player.BaseApplication;
import dall.studio.Dall.Player.PendingIntentReceiver;

/**
 * The media-button receiver of the media session: a key press becomes a service command, taken by
 * the running service or relayed to it through PendingIntentReceiver.
 */
public class MusicReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press broadcasts both a down and an up event; keeping only ACTION_DOWN makes one
        // press give one command instead of two.
        if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String command = null;
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // Previous is sent as "back".
                command = "back";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = "close";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset button toggles playback exactly like the play/pause key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                command = "play_pause";
                break;
            default:
                break;
        }
        // Any other key is ignored.
        if (command == null) {
            return;
        }
        final MusicService service = BaseApplication.getMusicService();
        if (service != null) {
            service.handleCommand(command);
        } else {
            PendingIntentReceiver.sendCommand(context, command);
        }
    }
}
