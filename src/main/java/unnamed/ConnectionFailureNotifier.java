package unnamed;

import com.google.android.gms.common.ConnectionResult;

/**
 * Runnable that reports a failed connection, with result code 4, to the controller's holder.
 */
public final class ConnectionFailureNotifier
    implements Runnable
{

    public final MusicController holder;


    public ConnectionFailureNotifier(MusicController musiccontroller)
    {
        holder = musiccontroller;
    }

    @Override
    public final void run()
    {
        MusicController.getHolder(holder).onConnectionFailed(new ConnectionResult(4));
    }
}
