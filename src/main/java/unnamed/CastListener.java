/*
 * Declares the binder callbacks a Cast connection reports. They cover device and application
 * status, namespaced byte messages, request replies with their request id, playback position, and
 * volume and mute changes. They also report status codes for errors, disconnects, seek, stop and
 * session operations. Because it extends IInterface, an implementation can be handed across a
 * binder.
 */
package unnamed;

import android.os.IInterface;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.internal.zzb;
import com.google.android.gms.cast.internal.zzu;

/**
 * Binder callbacks from a Cast device.
 */
public interface CastListener extends IInterface {

    void onStatusUpdated(zzu statusUpdate);

    void onStatusCode(int statusCode);

    void onDisconnectedWithStatus(int disconnectStatusCode);

    void onMessageReceived(String namespace, byte[] message);

    void onErrorCode(int statusCode);

    void onApplicationConnected(ApplicationMetadata applicationMetadata, String status, String sessionId,
                                boolean relaunched);

    void onApplicationInfo(String applicationStatus, String applicationId);

    void onRequestReply(String requestType, long requestId, int status);

    void onPlaybackPosition(String applicationId, long position);

    void onVolumeChanged(String level, double volume, boolean doXfade);

    void onDeviceStatusChanged(zzb playbackStatus);

    void onMuteChanged(int statusCode);

    void onSeekStatus(int statusCode);

    void onStopStatus(int statusCode);

    void onSessionStatus(int statusCode);
}
