/*
 * Contract that takes an EventListener and handles timestamped Events, each with a boolean result.
 */
package unnamed;

public interface EventSink {
    void setListener(EventListener listener);

    boolean handleEvent(long timestamp, Event event);
}
