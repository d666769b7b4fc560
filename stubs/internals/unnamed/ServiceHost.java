// Stand-in for play-services-measurement's service host that scheduled tasks run for (zz-named and package-private
// in measurement 17.4.0); members its callers use.
package unnamed;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.util.Clock;

public interface ServiceHost {
    Clock getClock();

    Context getContext();

    Logger getLogger();

    /** The host's log, one channel per level. */
    final class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public Channel warn() {
            return new Channel(tag, Log.WARN);
        }
    }

    /** Writes a message and one value at its level. */
    final class Channel {
        private final String tag;
        private final int priority;

        Channel(String tag, int priority) {
            this.tag = tag;
            this.priority = priority;
        }

        public void log(String message, Object value) {
            Log.println(priority, tag, message + ": " + value);
        }
    }
}
