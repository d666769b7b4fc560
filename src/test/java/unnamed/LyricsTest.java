/*
 * Writes a short MP3 into the app cache and reads lyrics two ways. The first test puts a .lrc file
 * beside the song: loadLrcFile must yield its two timed lines and no entry for the [ti:] header,
 * and LyricsView must pick the line for a playback time. The second test stores lyrics in the
 * song's LYRICS tag and reads them back with readEmbeddedLyrics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dall.studio.Dall.Player.view.LyricsView;
import stubs.AudioFiles;

/** Lyrics from a .lrc file beside the song and from the song's own tag, and the view following them. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    @Test
    public void lrcFileIsReadAndTheViewFollowsTheTime() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File dir = app.getCacheDir();
        final File song = AudioFiles.mp3(dir, "song", 3000, "Song", "Artist", "Album", "Pop", 1);
        // The .lrc file shares the song's base name and folder. loadLrcFile is given only the
        // song's path, so this naming is what lets it find the file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "song.lrc"))) {
            out.write("[ti:Song]\n[00:00.50]First line\n[00:01.50]Second line\n".getBytes(StandardCharsets.UTF_8));
        }
        final TimedEntryList lyrics = LyricsUtils.loadLrcFile(song.getPath());
        assertEquals(2, lyrics.entries.size());
        final LyricsView view = new LyricsView(app);
        view.updateLyric(lyrics, true);
        // At 1600 ms the line that started at 1.50 s (1500 ms) is current, which is index 1.
        view.updateProgress(1600);
        assertEquals(1, view.currentLine);
        // At 100 ms, before the first line at 500 ms, no line is current, and that is shown as -1.
        view.updateProgress(100);
        assertEquals(-1, view.currentLine);
    }

    @Test
    public void embeddedLyricsAreReadFromTheTag() throws Exception {
        final File dir = RuntimeEnvironment.getApplication().getCacheDir();
        final Map<FieldKey, String> tags = AudioFiles.tags("Song", "Artist", "Album", "Pop", 1);
        // The LYRICS field is added to the tag map before the file is written, so the text is
        // stored inside the MP3 itself.
        tags.put(FieldKey.LYRICS, "Words of the song");
        final File song = AudioFiles.write(new File(dir, "tagged.mp3"), 3000, tags);
        assertEquals("Words of the song", LyricsUtils.readEmbeddedLyrics(song.getPath()));
    }
}
