/*
 * Runnable that, when run, calls the static RunnableOwner.onRun with the owner it was created
 * with; create is a factory for it.
 */
package unnamed;

public final class RunnableCallback implements Runnable {
    public final RunnableOwner owner;

    public RunnableCallback(RunnableOwner owner) {
        this.owner = owner;
    }

    public static Runnable create(RunnableOwner owner) {
        return new RunnableCallback(owner);
    }

    @Override
    public void run() {
        RunnableOwner.onRun(owner);
    }
}
