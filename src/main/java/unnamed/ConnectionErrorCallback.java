/*
 * Abstract lifecycle callback that also listens for dialog cancellation, meant for reacting to
 * connection failures with an error dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.LifecycleCallback;

public abstract class ConnectionErrorCallback extends LifecycleCallback implements DialogInterface.OnCancelListener
{
    public final void showErrorDialog(final ConnectionResult connectionResult, final int errorCode) {
        throw null;
    }
}
