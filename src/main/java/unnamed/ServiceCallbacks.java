/*
 * Callback contract delivering either a result Bundle or an int status code from a service.
 */
package unnamed;

import android.os.Bundle;

public interface ServiceCallbacks {
    void onResultReceived(Bundle result);
    void onStatusChanged(int statusCode);
}
