/*
 * When run, attaches a HeaderLayoutListener to the activity's content view so header positioning
 * follows later layouts; does nothing if contentView is null.
 */
package dall.studio.Dall.Player;

import android.view.View;

public class HeaderLayoutTask implements Runnable {

	public final DetailActivity activity;

	public HeaderLayoutTask(DetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		View contentView = activity.contentView;
		if (contentView != null) {
			contentView.addOnLayoutChangeListener(new HeaderLayoutListener(this));
		}
	}

}
