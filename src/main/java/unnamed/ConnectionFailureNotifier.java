/*
 * Runnable that looks up an object through ConnectionController.getHolder and calls its
 * onConnectionFailed with a new ConnectionResult carrying status code 4.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionFailureNotifier
    implements Runnable
{

    public final ConnectionController holder;


    public ConnectionFailureNotifier(ConnectionController musiccontroller)
    {
        holder = musiccontroller;
    }

    @Override
    public final void run()
    {
        ConnectionController.getHolder(holder).onConnectionFailed(new ConnectionResult(4));
    }
}
