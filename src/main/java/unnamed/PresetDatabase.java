/*
 * Stores and reads equalizer presets in the "eq_preset" table; each row holds a name and a data
 * string that AudioEffectsHelper converts to and from a short array. savePreset and deletePreset
 * work on a helper the caller owns, while loadPresets obtains its own. In all three methods, the
 * database work is wrapped so that errors are logged rather than thrown.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Methods for working with database
 *
 */
public class PresetDatabase {

    public static EqPreset savePreset(SQLiteOpenHelper dbHelper, String presetName, short[] presetData) {
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            values.put("name", presetName);
            values.put("data", AudioEffectsHelper.toDataString(presetData));

            // insert returns the new row id, or -1 on failure. The row is then re-read by ROWID to
            // get its _id. Null is returned if the insert fails, the row is not found, or anything
            // throws.
            long res = dbHelper.getWritableDatabase().insert("eq_preset", null, values);

            if (res != -1) {
                //noinspection ConstantConditions
                cursor = dbHelper.getReadableDatabase().query("eq_preset",
                        new String[]{"_id"},
                        "ROWID=" + res, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    EqPreset preset = new EqPreset(EqPreset.PresetSource.DB);
                    preset.id = cursor.getLong(0);
                    // Presets from the database get a key made of a minus sign plus the id; for
                    // example, id 7 gives "-7".
                    preset.key = "-" + preset.id;
                    preset.name = presetName;
                    // The levels are copied, so later changes to the caller's array do not alter
                    // the returned preset.
                    preset.levels = Arrays.copyOf(presetData, presetData.length);
                    return preset;
                }
            }
        } catch (Throwable th) {
            Logger2.logError(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static void deletePreset(SQLiteOpenHelper dbHelper, long presetId) {
        // A null helper makes this a no-op.
        if (dbHelper == null) return;

        try {
            final SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("eq_preset", "_id=" + presetId, null);
        } catch (Throwable th) {
            Logger2.logError(th);
        }
    }

    public static List<EqPreset> loadPresets(Context context) {
        final List<EqPreset> res = new ArrayList<>();

        if (context == null) return res;

        DatabaseHelperProvider helperProvider = DatabaseLocator.getProvider(context);
        // A helper obtained from the provider is shared and left open. A helper created here is
        // closed in the finally block.
        SQLiteOpenHelper dbHelper = null;
        if (helperProvider == null) {
            dbHelper = new PlayerDatabaseHelper(context);
        } else {
            dbHelper = helperProvider.getDatabaseHelper();
        }

        Cursor cursor = null;
        try {
            final String[] select = new String[]{
                    "_id",
                    "name",
                    "data",
            };
            cursor = dbHelper.getReadableDatabase().query("eq_preset",
                    select, null, null, null, null, "name ASC");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EqPreset preset = new EqPreset(EqPreset.PresetSource.DB);
                    preset.id = cursor.getLong(0);
                    preset.key = "-" + preset.id;
                    preset.name = cursor.getString(1);
                    preset.levels = AudioEffectsHelper.fromDataString(cursor.getString(2));

                    res.add(preset);
                }
            }
        } catch (Throwable th) {
            // A failure partway through the read logs the error and returns the presets read so
            // far, still in name order.
            Logger2.logError(th);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (helperProvider == null) {
                dbHelper.close();
            }
        }

        return res;
    }

}
