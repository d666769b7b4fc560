// Stand-in for the Play services internal whose work a RunnableCallback runs (no served library exposes it);
// members its callers use.
package unnamed;

public abstract class RunnableOwner {
    /** The owner's work. */
    public abstract void run();

    public static void onRun(RunnableOwner owner) {
        owner.run();
    }
}
