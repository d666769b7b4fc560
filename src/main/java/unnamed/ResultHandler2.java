/*
 * Callback deciding how a failed or a successful LoadRequest is handled, each answer returned as a
 * boolean.
 */
package unnamed;

public interface ResultHandler2 {
    boolean handleFailure(LoadRequest task, Exception exception);

    boolean handleSuccess(LoadRequest task);

}
