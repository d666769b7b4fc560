// Stand-in for Play services' internal executor factory interface (zz-named, no served library exposes it);
// members its callers use.
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorProvider {
    ExecutorService newExecutor(ThreadFactory threadFactory, int connectionId);
}
