// Stand-in for the internal listener type that EventSink is given (no served library exposes it); its callers use no
// members.
package unnamed;

public interface EventListener {
}
