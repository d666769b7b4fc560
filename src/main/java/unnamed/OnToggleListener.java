package unnamed;

/**
 * Callback that receives the new on or off state after a toggle.
 */
public interface OnToggleListener {
	void onToggle(boolean enabled);
}
