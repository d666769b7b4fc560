/*
 * Binder interface type whose implementations can be asked to cancel.
 */
package unnamed;

import android.os.IInterface;

public interface CancelableService extends IInterface {
	void cancel();
}
