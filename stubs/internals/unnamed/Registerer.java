// Stand-in for Play services base's listener registration method as the GoogleApiManager copies call it
// (the library's RegisterListenerMethod keeps registerListener protected); members its callers use.
package unnamed;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class Registerer<A extends Api.AnyClient, L> {
    private final ListenerHolder<L> holder;
    private final Feature[] requiredFeatures;
    private final boolean autoResolveMissingFeatures;

    public Registerer(ListenerHolder<L> holder, Feature[] requiredFeatures, boolean autoResolveMissingFeatures) {
        this.holder = holder;
        this.requiredFeatures = requiredFeatures;
        this.autoResolveMissingFeatures = autoResolveMissingFeatures;
    }

    /** Registers the held listener with the client; the task completes when the registration does. */
    public abstract void register(A client, TaskCompletionSource<Void> task);

    public ListenerHolder.ListenerKey<L> getListenerKey() {
        return holder.getListenerKey();
    }

    public Feature[] getRequiredFeatures() {
        return requiredFeatures;
    }

    public boolean shouldAutoResolveMissingFeatures() {
        return autoResolveMissingFeatures;
    }
}
