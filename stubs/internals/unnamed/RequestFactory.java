// Stand-in for an HTTP client's internal response listener type (no served library exposes it); its callers use no members.
package unnamed;

public interface RequestFactory {
}
