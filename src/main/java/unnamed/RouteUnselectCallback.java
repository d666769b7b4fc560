/*
 * Acts as a media route callback for a CastRemoteDisplayLocalService. When a route is unselected,
 * it calls the service's static b() only when c(service) is non-null and its h() equals the h() of
 * the CastDevice read from the route's extras. Every path also passes a fixed text to d().
 */
package unnamed;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

public final class RouteUnselectCallback extends MediaRouter.RouteCallback {
    public final CastRemoteDisplayLocalService service;

    public RouteUnselectCallback(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        CastRemoteDisplayLocalService.d(this.service, "onRouteUnselected");
        if (CastRemoteDisplayLocalService.c(this.service) == null) {
            CastRemoteDisplayLocalService.d(this.service, "onRouteUnselected, no device was selected");
        } else if (CastDevice.k(route.getExtras()).h().equals(CastRemoteDisplayLocalService.c(this.service).h())) {
            CastRemoteDisplayLocalService.b();
        } else {
            CastRemoteDisplayLocalService.d(this.service, "onRouteUnselected, device does not match");
        }
    }
}
