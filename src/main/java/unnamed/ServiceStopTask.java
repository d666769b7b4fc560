/*
 * Runnable that carries a CastRemoteDisplayLocalService and a boolean, and when run passes both to
 * that class's static method e. This lets the call be posted to a thread or handler as a single
 * object.
 */
package unnamed;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

public final class ServiceStopTask implements Runnable {
    public final boolean flag;
    public final CastRemoteDisplayLocalService service;

    public ServiceStopTask(CastRemoteDisplayLocalService castRemoteDisplayLocalService, boolean z) {
        this.service = castRemoteDisplayLocalService;
        this.flag = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CastRemoteDisplayLocalService.e(this.service, this.flag);
    }
}
