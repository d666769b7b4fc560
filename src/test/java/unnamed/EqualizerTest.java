/*
 * Checks equalizer presets in a Robolectric app. A preset saved to the player database shows up in
 * the bank that EqualizerPresets builds, with its levels. The last, manual preset keeps the curve
 * given to storeBandLevels rather than the one given to setBandLevels. Deleting by id removes the
 * preset from loadPresets. Band levels also survive conversion to comma-separated text and back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The equalizer's presets and settings as EQActivity uses them. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    @Test
    public void savedPresetJoinsTheListWithItsLevelsAndIsDeleted() {
        final Application app = RuntimeEnvironment.getApplication();
        final PlayerDatabaseHelper db = new PlayerDatabaseHelper(app);
        final AudioEffectsHelper settings = new AudioEffectsHelper(app);
        // storeBandLevels records the user's own curve, which the bank's manual preset is expected
        // to carry later.
        settings.storeBandLevels(new short[]{100, 0, -100, 0, 200});
        // a preset applied after the user's own curve
        settings.setBandLevels(new short[]{300, 200, 100, 0, -100});
        final EqPreset saved = PresetDatabase.savePreset(db, "Mine", new short[]{300, 200, 100, 0, -100});
        // The bank is built after the save, so the saved preset must already be in the database
        // when create reads it.
        final EqualizerPresets bank = EqualizerPresets.create(app, settings);
        // The loop keeps the last preset in list order whose source is DB; if there is none, mine
        // stays null and the name check below fails.
        EqPreset mine = null;
        for (EqPreset preset : bank.presets) {
            if (preset.source == EqPreset.PresetSource.DB) {
                mine = preset;
            }
        }
        assertEquals("Mine", mine.name);
        assertArrayEquals(new short[]{300, 200, 100, 0, -100}, mine.levels);
        // the manual preset comes last and carries the user's curve, not the applied preset
        final EqPreset user = bank.presets.get(bank.presets.size() - 1);
        assertEquals(EqPreset.PresetSource.USER, user.source);
        assertArrayEquals(new short[]{100, 0, -100, 0, 200}, user.levels);
        // Deletes by the id that savePreset returned. The check afterwards goes by name, because
        // loadPresets is read from the Context and not from this helper.
        PresetDatabase.deletePreset(db, saved.id);
        for (EqPreset preset : PresetDatabase.loadPresets(app)) {
            assertFalse("Mine".equals(preset.name));
        }
    }

    @Test
    public void levelsRoundTripThroughTheirText() {
        // Levels are joined by commas with no spaces. The same text parses back to the three
        // values, and null text gives null rather than an empty array.
        assertEquals("300,0,-200", AudioEffectsHelper.toDataString(new short[]{300, 0, -200}));
        assertArrayEquals(new short[]{300, 0, -200}, AudioEffectsHelper.fromDataString("300,0,-200"));
        assertTrue(AudioEffectsHelper.fromDataString(null) == null);
    }
}
