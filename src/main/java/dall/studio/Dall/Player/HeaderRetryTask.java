/*
 * Posted with a delay by HeaderLayoutListener, it runs one more refreshLayout round, which may
 * post the next retry.
 */
package dall.studio.Dall.Player;

public class HeaderRetryTask implements Runnable {

	public final HeaderLayoutListener listener;

	public HeaderRetryTask(HeaderLayoutListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		HeaderLayoutListener.runRefresh(listener);
	}
}
