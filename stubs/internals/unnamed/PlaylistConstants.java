// Stand-in for the cast internal client's connection-state constants (zz-named in cast 18.1.0); members its callers
// use.
package unnamed;

public enum PlaylistConstants {
    DEFAULT
}
