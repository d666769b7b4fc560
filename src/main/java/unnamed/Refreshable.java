/*
 * A single-method callback for anything that can be told to refresh its content.
 */
package unnamed;

public interface Refreshable {
    void refresh();
}
