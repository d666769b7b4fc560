/*
 * Pushes the helper's data to the service behind the client handle, flushes it, then completes the
 * task with a null result. If setData or flush throws, the task is never given a result here.
 */
package unnamed;

public final class ServiceCallAdapter implements ValueConsumer {
    public final PlaylistDataHelper dataHelper;

    public ServiceCallAdapter(PlaylistDataHelper playlistDataHelper) {
        this.dataHelper = playlistDataHelper;
    }

    @Override
    public final void accept(Object rawCallbackToZapApi2ClientListener2, Object rawServiceCallback) {
        PlaylistDataHelper playlistDataHelper = this.dataHelper;
        ClientHandle clientHandle = (ClientHandle) rawCallbackToZapApi2ClientListener2;
        ((PlaylistService) clientHandle.getService()).setData(playlistDataHelper.data);
        ((PlaylistService) clientHandle.getService()).flush();
        ((TaskCompletionSource2) rawServiceCallback).setResult(null);
    }
}
