// Stand-in for an image-loading library's internal load request type (no served library exposes it); its callers use
// no members.
package unnamed;

public interface LoadRequest {
}
