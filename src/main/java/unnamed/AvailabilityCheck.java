/*
 * A single boolean query telling callers whether something is available.
 */
package unnamed;

public interface AvailabilityCheck {

    boolean isAvailable();
}
