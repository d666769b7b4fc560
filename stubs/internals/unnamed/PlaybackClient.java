// Stand-in for the cast framework media client's internal pending-call plumbing (zz-named in cast-framework 18.1.0,
// not public); members its callers use.
package unnamed;

import com.google.android.gms.cast.internal.zzal;

public class PlaybackClient {
    private final Channel channel;

    public PlaybackClient(Channel channel) {
        this.channel = channel;
    }

    public static Channel getChannel(PlaybackClient client) {
        return client.channel;
    }

    /** Sends a request to the receiver; the tracker identifies the call the answer belongs to. */
    public interface Channel {
        void send(Object tracker) throws zzal;
    }

    /** A call to the receiver that runs once the client is ready. */
    public abstract class PendingCall {
        public final boolean notify;
        public final Object tracker = new Object();

        public PendingCall(boolean notify) {
            this.notify = notify;
        }

        public abstract void execute() throws zzal;
    }
}
