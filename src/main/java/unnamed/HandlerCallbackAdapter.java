/*
 * Forwards BackgroundDetector state changes to the ApiRequest's handler as a message whose what
 * code is 1 and whose object is the boxed boolean.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BackgroundDetector;

public final class HandlerCallbackAdapter implements BackgroundDetector.BackgroundStateChangeListener {
    public final ApiRequest handler;

    @Override
    public final void onBackgroundStateChanged(boolean isConnected) {
        ApiRequest.getHandler(this.handler).sendMessage(ApiRequest.getHandler(this.handler).obtainMessage(1, isConnected));
    }

    public HandlerCallbackAdapter(ApiRequest handler) {
        this.handler = handler;
    }
}
