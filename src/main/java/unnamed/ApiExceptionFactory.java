/*
 * Wraps a Status in an exception: a ResolvableApiException when the status carries a resolution
 * the caller can start, otherwise a plain ApiException.
 */
package unnamed;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class ApiExceptionFactory {
    public static ApiException toApiException(Status status) {
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
