// Stand-in for Play services' Api under the name ServiceCallbackHandler gives it; its ClientBase is the served
// com.google.android.gms.common.api.Api.AnyClient under the tree's name. Members its callers use.
package unnamed;

import com.google.android.gms.common.api.Api;

public final class ApiSpec {
    private ApiSpec() {
    }

    public interface ClientBase extends Api.AnyClient {
    }
}
