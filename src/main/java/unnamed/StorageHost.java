package unnamed;

/**
 * A screen that can ask the user for write access to a storage volume. The request thread waits
 * on the lock; the host notifies it when the user has answered, setting cancelled on a refusal.
 */
public interface StorageHost {

    class Lock {
        public volatile boolean cancelled;
    }

    void requestVolumeAccess(Lock lock, String volumeId, boolean api24);
}
