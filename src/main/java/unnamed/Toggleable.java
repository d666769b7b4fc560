/*
 * Interface reporting two boolean states of an implementor: enabled and visible.
 */
package unnamed;

public interface Toggleable {
    public abstract boolean isEnabled();
    public abstract boolean isVisible();
}
