/*
 * Two boolean queries about the implementing object: whether it is ready and whether it is active.
 */
package unnamed;

public interface ReadinessState {

    boolean isReady();

    boolean isActive();

}
