// Stand-in for the cast internal device-controller listener stub that posts its callbacks as runnables (zz-named in
// cast 18.1.0); members its callers use (none: it is only carried along).
package unnamed;

public abstract class CastListenerImpl implements CastListener {
}
