/*
 * Declares two boolean queries: whether auto-play and shuffle are enabled.
 */
package unnamed;

public interface BooleanFlagProvider {

    boolean isAutoPlayEnabled();

    boolean isShuffleEnabled();
}
