/*
 * Callback interface whose single method receives a Context.
 */
package unnamed;

import android.content.Context;

public interface ContextReadyListener {

  void onReady(Context context);
}
