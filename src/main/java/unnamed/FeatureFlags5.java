/*
 * Read-only contract exposing four boolean switches: enabled, delayed, cached and logged.
 */
package unnamed;

public interface FeatureFlags5 {

	boolean isEnabled();

	boolean isDelayed();

	boolean isCached();

	boolean isLogged();
}
