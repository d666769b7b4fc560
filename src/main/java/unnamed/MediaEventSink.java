/*
 * Supplies a current position and receives named events tagged with a position.
 */
package unnamed;

public interface MediaEventSink {
  long getPosition();

  void onEvent(String name, String detail, long position, String extra);
}
