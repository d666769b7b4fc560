// Stand-in for a media-compat internal controller implementation interface (the served androidx.media one is
// package-private and has other members); members its callers use.
package unnamed;

import android.os.Bundle;

public interface MediaControllerImpl {
    void sendCommand(String command, String extras, Bundle bundle);

    void registerCallback(MediaCallbackBase callback);

    void setActive(boolean active);
}
