package dall.studio.Dall.Player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dall.studio.Dall.Player.model.Song;
import dall.studio.Dall.Player.music.MusicService;
import dall.studio.Dall.Player.view.PlaybackView;
import stubs.AudioFiles;
import stubs.MediaScannerShadow;
import stubs.MediaStoreProvider;
import unnamed.MediaStoreQueries;
import unnamed.PlaybackState;
import unnamed.ViewIds;

/** The now-playing panel of the main screen follows MusicService and its buttons control it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class NowPlayingPanelTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void panelShowsThePlayingSongAndPauses() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        AudioFiles.wav(dir, "a", 30000, "Alpha", "Anna", "One", "Pop", 1);
        MediaStoreProvider.install(app, dir);
        final List<Song> songs = MediaStoreQueries.getAllSongs(app, true);
        final MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        service.setQueue(songs, 0, false);
        settle();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        final PlaybackView panel = activity.findViewById(ViewIds.player);
        assertEquals("Alpha", ((TextView) panel.findViewById(ViewIds.text1)).getText().toString());
        panel.findViewById(ViewIds.button2).performClick();
        settle();
        assertEquals(PlaybackState.STATE_PAUSED, service.getState());
    }
}
