/*
 * Carries out player commands that arrive as broadcasts with the action
 * "dall.studio.Dall.Player.cmd" and a non-empty "command" extra. A running MusicService handles
 * them directly. Otherwise sendCommand binds with BIND_AUTO_CREATE, passes the command, asks the
 * service to go foreground, and unbinds.
 */
package dall.studio.Dall.Player;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import dall.studio.Dall.Player.music.MusicService;

import unnamed.MusicBinder;

@TargetApi(Build.VERSION_CODES.O)
public class PendingIntentReceiver extends BroadcastReceiver {

    /**
     * A null context does nothing. The connection unbinds itself on its first connect, even when
     * the binder is not a MusicBinder, so each call holds the binding only for that moment.
     */
    public static void sendCommand(Context context, String command) {
        if (context == null) return;
        final Context appContext = context.getApplicationContext();
        final Intent intent = new Intent(appContext, MusicService.class);
        appContext.getApplicationContext().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                if (binder instanceof MusicBinder) {
                    final MusicService service = ((MusicBinder) binder).getService();
                    if (service != null) {
                        service.handleCommand(command);
                        service.startForegroundSafely();
                    }
                }
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) { }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"dall.studio.Dall.Player.cmd".equals(intent.getAction()))
            return;
        final String command = intent.getStringExtra("command");
        if (TextUtils.isEmpty(command)) return;
        final MusicService service = BaseApplication.getMusicService();
        if (service != null) {
            service.handleCommand(command);
        } else {
            sendCommand(context, command);
        }
    }
}
