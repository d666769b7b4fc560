/*
 * Stateless singleton converter that casts its argument to a Cursor and builds the result through
 * EventStore.fromCursor.
 */
package unnamed;

import android.database.Cursor;

public final class CursorConverter implements EventStore.Converter {
  public static final CursorConverter INSTANCE = new CursorConverter();

  public static EventStore.Converter getInstance() {
    return INSTANCE;
  }

  @Override
  public Object convert(Object value) {
    // An argument that is not a Cursor throws ClassCastException here.
    Cursor cursor = (Cursor) value;
    return EventStore.fromCursor(cursor);
  }
}
