// Stand-in for the internal event type that EventSink receives (no served library exposes it); its callers use no members.
package unnamed;

public interface Event {
}
