// Stand-in for the cast internal device-controller listener under the name NamespaceDispatcher gives it; the same
// listener as CastListenerImpl.
package unnamed;

public abstract class DispatcherHost extends CastListenerImpl {
}
