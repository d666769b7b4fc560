/*
 * Forwards command sending, callback registration and active-state changes, with their arguments
 * as given, to the MediaControllerImpl passed in at construction. It holds no state besides that
 * delegate, and ControllerCallback only narrows MediaCallbackBase for registration.
 */
package unnamed;

import android.os.Bundle;

public class MediaControllerWrapper {

    public final MediaControllerImpl delegate;

    public MediaControllerWrapper(MediaControllerImpl mediaControllerImpl) {
        this.delegate = mediaControllerImpl;
    }

    public void sendCommand(String command, String extras, Bundle bundle) {
        delegate.sendCommand(command, extras, bundle);
    }

    public void registerCallback(ControllerCallback controllerCallback) {
        delegate.registerCallback(controllerCallback);
    }

    public final void setActive(boolean active) {
        delegate.setActive(active);
    }

    public interface ControllerCallback extends MediaCallbackBase {
    }
}
