/*
 * Runnable that, when run, passes the stored zzu value and the listener's dataHelper to
 * PlaylistDataHelper.applyInfo; the constructor only stores both references.
 */
package unnamed;

import com.google.android.gms.cast.internal.zzu;

public final class ConnectionInfoTask implements Runnable {
    public final PlaylistHost listener;
    public final zzu info;

    @Override
    public final void run() {
        PlaylistHost listener = this.listener;
        zzu info = this.info;
        PlaylistDataHelper.applyInfo(listener.dataHelper, info);
    }

    public ConnectionInfoTask(PlaylistHost listener, zzu info) {
        this.listener = listener;
        this.info = info;
    }
}
