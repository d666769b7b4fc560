/*
 * Declares one argument-free boolean check for implementers to answer.
 */
package unnamed;

public interface ConditionCheck {
    boolean check();
}
