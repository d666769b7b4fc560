/*
 * On each layout change of the detail content view, refreshes the header position, then keeps
 * retrying through HeaderRetryTask every 40 ms. Every layout change resets the counter, allowing
 * up to 15 retries after the first refresh. While the list is being dragged it returns before
 * counting or posting, so the retry chain stops.
 */
package dall.studio.Dall.Player;

import android.view.View;

import unnamed.Logger2;

public class HeaderLayoutListener implements View.OnLayoutChangeListener {

	public final HeaderLayoutTask task;
	public int layoutChangeCount;

	public HeaderLayoutListener(HeaderLayoutTask task) {
		this.task = task;
	}

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		layoutChangeCount = 0;
		refreshLayout();
	}

	public final void refreshLayout() {
		if (DetailActivity.isRefreshing(task.activity)) return; // Skip while the list is being dragged.
		if (Logger2.enabled) Logger2.info("Header refresh when layout change.");
		DetailActivity.refreshHeader(task.activity);
		// Re-run shortly after, up to 15 times per layout change.
		layoutChangeCount++;
		if (layoutChangeCount <= 15) {
			View contentView = task.activity.contentView;
			if (contentView != null) {
				contentView.postDelayed(new HeaderRetryTask(this), 40);
			}
		}
	}

	public static void runRefresh(HeaderLayoutListener listener) {
		listener.refreshLayout();
	}
}
