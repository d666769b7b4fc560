/*
 * Makes concurrent token requests for the same sender and scope share one Task. getOrCreateRequest
 * returns the stored Task for a pair if there is one. Otherwise it starts a request through the
 * RequestStarter, chains a RequestCleanup continuation that holds this object and the key, and
 * stores the result. removePendingRequest drops a pair from the map and passes its task through.
 * All map access happens under the instance lock.
 */
package unnamed;

import android.util.Log;
import android.util.Pair;
import androidx.collection.ArrayMap;
import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

public final class RequestDeduplicator {
  
  public final Executor executor;
  
  @GuardedBy("this")
  public final Map<Pair<String, String>, Task<TokenResult>> pendingRequests =  new ArrayMap<Pair<String, String>, Task<TokenResult>>();

  public RequestDeduplicator(Executor executor) {
    this.executor = executor;
  }

  public final synchronized Task<TokenResult> getOrCreateRequest(
      String senderId, String gcmScope, RequestStarter rpcClient) {
    // Pair equality compares both strings, so the same sender with a different scope gets its own
    // request.
    Pair<String, String> key = new Pair<>(senderId, gcmScope);
    Task<TokenResult> existingRequest = pendingRequests.get(key);
    if (existingRequest != null) {
      // Level 3 is Log.DEBUG; the message is built only when debug logging is enabled for this
      // tag.
      if (Log.isLoggable("FirebaseInstanceId", 3)) {
        String keyText = String.valueOf(key);
        StringBuilder stringBuilder = new StringBuilder(keyText.length() + 29);
        stringBuilder.append("Joining ongoing request for: ");
        stringBuilder.append(keyText);
        Log.d("FirebaseInstanceId", stringBuilder.toString());
      }
      return existingRequest;
    }
    if (Log.isLoggable("FirebaseInstanceId", 3)) {
      String newKeyText = String.valueOf(key);
      StringBuilder stringBuilder2 = new StringBuilder(newKeyText.length() + 24);
      stringBuilder2.append("Making new request for: ");
      stringBuilder2.append(newKeyText);
      Log.d("FirebaseInstanceId", stringBuilder2.toString());
    }
    Task<TokenResult> newRequest =
        rpcClient
            .start()
            .continueWithTask(
                executor,
                new RequestCleanup(
                    this,
                    key));
    // Stored while still holding the lock, so a concurrent caller for the same key joins this task
    // instead of starting a second request.
    pendingRequests.put(key, newRequest);
    return newRequest;
  }

  public final Task removePendingRequest(Pair pair, Task task) {
    // Takes the same lock as getOrCreateRequest, so a removal cannot interleave with a lookup or
    // insert; the task comes back unchanged so it can serve as a continuation result.
    synchronized (this) {
      pendingRequests.remove(pair);
    }
    return task;
  }
}
