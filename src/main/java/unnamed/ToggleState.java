/*
 * Declares two boolean queries, isEnabled and isActive, for implementers to answer.
 */
package unnamed;

public interface ToggleState {
    boolean isEnabled();
    
    boolean isActive();
}
