/*
 * Wraps an ApiRequest.Worker as a Runnable; run hands that worker to the static
 * ApiRequest.Worker.process.
 */
package unnamed;

public final class ActionRunnable implements Runnable {
    public final ApiRequest.Worker target;
    
    public ActionRunnable(ApiRequest.Worker target) {
        this.target = target;
    }
    
    @Override
    public final void run() {
        ApiRequest.Worker.process(this.target);
    }
}
