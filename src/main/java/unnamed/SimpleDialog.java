/*
 * Inherits everything from ConnectionErrorCallback and adds no members.
 */
package unnamed;

public class SimpleDialog extends ConnectionErrorCallback {
}
