// Stand-in for Play services' TaskApiCall as the cast internal task calls extend it (their doExecute takes the tree's
// ApiSpec.ClientBase and TaskCompletionSource2); members its callers use.
package unnamed;

import android.os.RemoteException;

public abstract class ClientTaskCall {
    public ClientTaskCall() {
    }

    /** Runs the call on the connected client and completes the task with its outcome. */
    public abstract void doExecute(ApiSpec.ClientBase client, TaskCompletionSource2 taskCompletionSource)
            throws RemoteException;
}
