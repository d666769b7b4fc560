/*
 * Declares four boolean queries, one per mode: auto, Last.fm, Simple Last.fm and none.
 */
package unnamed;

public interface ToggleSettings {

  boolean isAutoMode();

  boolean isLastFm();

  boolean isSimpleLastFm();

  boolean isNone();

}
