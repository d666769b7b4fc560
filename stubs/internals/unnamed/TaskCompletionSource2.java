// Stand-in for the tasks library's TaskCompletionSource under the name the GoogleApiManager copies use for it
// (their source is completed and handed on where a TaskCompletionSource is expected); members its callers use.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public class TaskCompletionSource2<TResult> extends TaskCompletionSource<TResult> {
}
