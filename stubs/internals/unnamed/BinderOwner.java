// Stand-in for the cast internal API object on whose behalf a names request is sent (zz-named in cast 18.1.0);
// members its callers use (none: it is only carried along).
package unnamed;

public interface BinderOwner {
}
