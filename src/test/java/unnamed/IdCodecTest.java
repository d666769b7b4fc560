/*
 * Checks that a Genre's id list, turned into text with toString, decodes through IdCodec.decode to
 * the same ids in the same order. It also checks that contains matches only listed ids, that empty
 * text yields no ids, and that text with a non-numeric part throws NumberFormatException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import dall.studio.Dall.Player.model.Genre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A merged genre's ids survive the media-id text the browser tree hands to Android Auto. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdCodecTest {

    @Test
    public void genreIdsRoundTripThroughText() {
        Genre genre = new Genre();
        // The id runs 1, 4, …, 19 give seven values past the int range; for example, 4 ×
        // 1000000007 = 4000000028, the value looked up below.
        for (long id = 1; id <= 20; id += 3) genre.ids.add(id * 1000000007L);

        IdCodec decoded = IdCodec.decode(genre.ids.toString());

        assertEquals(genre.ids.size(), decoded.size());
        for (int i = 0; i < decoded.size(); i++) assertEquals(genre.ids.get(i), decoded.get(i));
        assertTrue(decoded.contains(4000000028L));
        assertFalse(decoded.contains(2L));
        // Empty text decodes to zero ids and is not an error.
        assertEquals(0, IdCodec.decode("").size());
    }

    @Test(expected = NumberFormatException.class)
    public void foreignTextIsRejected() {
        // The test passes only if decode throws NumberFormatException on the non-numeric part.
        IdCodec.decode("12|x");
    }
}
