package unnamed;

import android.os.Binder;

import dall.studio.Dall.Player.music.MusicService;

/**
 * The local binder MusicService hands to in-app clients; it gives them the service itself.
 */
public class MusicBinder extends Binder {
    private MusicService service;

    public void attach(MusicService service) {
        this.service = service;
    }

    public MusicService getService() {
        return service;
    }
}
