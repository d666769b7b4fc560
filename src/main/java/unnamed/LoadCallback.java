/*
 * Callback reporting that a load finished, either successfully or with an exception.
 */
package unnamed;

public interface LoadCallback {
    void onSuccess();

    void onError(Exception e);
}
