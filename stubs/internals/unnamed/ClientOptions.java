// Stand-in for the cast internal client whose connected service a task call uses, under the name
// ServiceCallbackHandler gives it; the same client handle as ClientHandle.
package unnamed;

public interface ClientOptions extends ClientHandle {
}
