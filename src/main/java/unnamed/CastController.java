/*
 * Declares the controls for a cast session: joining or launching a receiver app, reconnecting,
 * status queries, messages, muting, stopping and disconnecting. Every method except setListener
 * and isConnected returns a Play services Task, so callers get results asynchronously through that
 * Task.
 */
package unnamed;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public interface CastController {
    void setListener(PlaylistItem playItemMedia);
    
    Task<CastProtocol.LaunchResult> joinSession(String sessionID, String session);
    
    Task<CastProtocol.LaunchResult> launchWithOptions(String applicationId, LaunchOptions launchOptions);
    
    Task<Void> reconnect();
    
    Task<Status> getStatus(String statusId);
    
    Task<Void> disconnect();
    
    Task<Void> sendMessage(String statusId, CastProtocol.Message message);
    
    boolean isConnected();
    
    Task<Void> launchApp(String applicationId, String appName);
    
    Task<Void> setMuted(boolean muted);
    
    Task<Void> stopSession(String statusId);
}
