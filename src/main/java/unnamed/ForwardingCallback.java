/*
 * Pending playback call tied to a PlaybackClient that, when executed, sends the inherited tracker
 * over that client's channel.
 */
package unnamed;

import com.google.android.gms.cast.internal.zzal;

public final class ForwardingCallback extends PlaybackClient.PendingCall {
  public final PlaybackClient owner;

  public ForwardingCallback(PlaybackClient owner, boolean notify) {
    // The owner.super form is needed because PendingCall is an inner class, so each instance must
    // be bound to an enclosing PlaybackClient.
    owner.super(notify);
    this.owner = owner;
  }

  @Override
  public final void execute() throws zzal {
    PlaybackClient.getChannel(this.owner).send(tracker);
  }
}
