/*
 * Lets an object with a lifecycle also hand out the dispatcher that back presses go through.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;

public interface BackPressedHost extends LifecycleOwner {

	OnBackPressedDispatcher getBackPressedDispatcher();

}
