package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Exposes the dispatcher where back-press callbacks for this owner are registered.
 */
public interface BackPressedHost extends OwnerContract {

	OnBackPressedDispatcher getBackPressedDispatcher();

}
