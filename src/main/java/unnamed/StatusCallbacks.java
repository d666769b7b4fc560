/*
 * Binder-capable callback interface that receives a NameResultHolder along with an array of names.
 */
package unnamed;

import android.os.IInterface;

public interface StatusCallbacks extends IInterface {
    void onNamesAvailable(NameResultHolder resultHolder, String[] names);
}
