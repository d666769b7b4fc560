/*
 * Single-method contract letting callers ask whether an implementer is currently active.
 */
package unnamed;

public interface ActiveCheck {

	boolean isActive();
}
