// Stand-in for Firebase IID's internal "start the token RPC" callback (firebase-iid is not served); members its callers use.
package unnamed;

import com.google.android.gms.tasks.Task;

public interface RequestStarter {
    Task<TokenResult> start();
}
