/*
 * Two flags for a feature: whether it is switched on and whether it is supported.
 */
package unnamed;

public interface FlagSource {
    boolean isEnabled();

    boolean isSupported();
}
