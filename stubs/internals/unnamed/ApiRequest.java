// Stand-in for Play services base's GoogleApiManager and its per-API connection (zz-named in base 17.1.0, no served
// library exposes them); members its callers use.
package unnamed;

import android.os.Handler;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {
    private final Handler handler;

    public ApiRequest(Handler handler) {
        this.handler = handler;
    }

    /** The handler whose thread runs the manager's messages. */
    public static Handler getHandler(ApiRequest request) {
        return request.handler;
    }

    /** One API's connection: its client and the listener registrations made through it, by key. */
    public static class Connection<O extends Api.ApiOptions> {
        private final Api.Client client;
        private final Map<ListenerHolder.ListenerKey<?>, FactoryPair> listeners = new HashMap<>();

        public Connection(Api.Client client) {
            this.client = client;
        }

        public Api.Client getClient() {
            return client;
        }

        public Map<ListenerHolder.ListenerKey<?>, FactoryPair> getListeners() {
            return listeners;
        }
    }

    /** Work the manager runs on its handler's thread. */
    public interface Worker {
        void process();

        static void process(Worker worker) {
            worker.process();
        }
    }

    /** Something that holds a connection's resources until it lets them go. */
    public interface Owner {
        void release();

        static void release(Owner owner) {
            owner.release();
        }
    }
}
