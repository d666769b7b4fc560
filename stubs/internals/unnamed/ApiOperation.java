// Stand-in for Play services base's GoogleApiManager operation that names the features it needs before it runs
// (zz-named in base 17.1.0, no served library exposes it); members its callers use.
package unnamed;

import com.google.android.gms.common.Feature;

public abstract class ApiOperation extends ResultHandler3 {
    public ApiOperation(int type) {
        super(type);
    }

    /** The features the connected service must offer for this operation; null when it needs none. */
    public abstract Feature[] getRequiredFeatures(ApiRequest.Connection<?> connection);

    public abstract boolean shouldAutoResolveMissingFeatures(ApiRequest.Connection<?> connection);
}
