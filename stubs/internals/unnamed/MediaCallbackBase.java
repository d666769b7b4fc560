// Stand-in for a media-compat internal controller callback base (no served library exposes it); its callers use no
// members.
package unnamed;

public interface MediaCallbackBase {
}
