// Stand-in for the desugaring runtime's weak identity key for throwables (no served library exposes it); members
// its callers use.
package unnamed;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class ThrowableKey extends WeakReference<Throwable> {
    private final int hash;

    public ThrowableKey(Throwable referent, ReferenceQueue<Throwable> queue) {
        super(referent, queue);
        this.hash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /** The same key, or a key for the same live throwable by identity. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != ThrowableKey.class) {
            return false;
        }
        Throwable mine = get();
        return mine != null && mine == ((ThrowableKey) other).get();
    }
}
