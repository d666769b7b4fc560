// Stand-in for the cast framework's IDiscoveryManager binder interface under the name DiscoveryManagerProxy gives it;
// the same interface as DiscoveryService.
package unnamed;

public interface DiscoveryManager extends DiscoveryService {
    @Override
    ObjectWrapper queryDiscovery();
}
