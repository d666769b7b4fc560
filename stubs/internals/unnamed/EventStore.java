// Stand-in for datatransport's SQLiteEventStore internals (its package-private Function interface and the static
// step that reads a query's Cursor; transport-runtime keeps both package-private); members CursorConverter uses.
package unnamed;

import android.database.Cursor;

public final class EventStore {
    private EventStore() {
    }

    /** One step applied to a query result, e.g. turning a Cursor into a value. */
    public interface Converter<T, U> {
        U convert(T value);
    }

    /**
     * Reads the first column of the cursor's next row as a long, or null when no row is left. The cursor stays
     * open; whoever ran the query closes it.
     */
    public static Long fromCursor(Cursor cursor) {
        if (!cursor.moveToNext()) {
            return null;
        }
        return cursor.getLong(0);
    }
}
