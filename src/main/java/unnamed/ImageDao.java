/*
 * Stores and looks up image data strings for albums and artists in two SQLite tables: album_image,
 * keyed by album title plus artist, and artist_image, keyed by artist name. Single lookups return
 * the first matching row's data, bulk reads load a whole table into a map, and setters check for
 * an existing row before choosing update or insert. Every method catches any Throwable and logs it
 * through Logger2, and each closes its cursor in finally.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import dall.studio.Dall.Player.model.Album;
import dall.studio.Dall.Player.model.Artist;

import java.util.Map;

public class ImageDao {

  public static String getAlbumImage(SQLiteOpenHelper helper, Album album) {
    // A null helper or album, or an empty title or artist, yields null without touching the
    // database.
    if (helper != null && album != null) {

      if (TextUtils.isEmpty(album.title) || TextUtils.isEmpty(album.artist)) return null;
      String result = null;
      Cursor cursor = null;
      try {
        cursor = helper.getReadableDatabase()
            .query("album_image", new String[]{"data"}, "album=? AND artist=?", new String[]{album.title, album.artist},
                null, null, null);
        // Only the first row is read; if several rows share the same album and artist, the rest
        // are ignored.
        if (cursor != null && cursor.moveToFirst()) {
          result = cursor.getString(0);
        }
        // Returned from inside try, so the finally block still closes the cursor before the caller
        // gets the value.
        return result;
      } catch (Throwable e) {
        Logger2.logError(e);
      } finally {
        if (cursor != null) cursor.close();
      }
    }
    return null;
  }

  public static Map<String, String> getAllAlbumImages(SQLiteOpenHelper helper) {
    // A null helper gives null, while a query failure gives the map filled so far, possibly empty.
    if (helper == null) return null;
    Map<String, String> map = new ArrayMap<>();
    Cursor cursor = null;
    try {
      cursor = helper.getReadableDatabase()
          .query("album_image", new String[]{"album", "artist", "data"}, null, null, null, null, null);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          // The key joins album and artist with a dollar sign, e.g. album Blue and artist Red give
          // Blue$Red, so lookups must build the same form; a later row with the same key
          // overwrites the earlier one.
          String key = cursor.getString(0) + "$" + cursor.getString(1);
          String data = cursor.getString(2);
          map.put(key, data);
        }

      }
    } catch (Throwable e) {
      Logger2.logError(e);
    } finally {
      if (cursor != null) cursor.close();
    }
    return map;
  }

  public static String getArtistImage(SQLiteOpenHelper helper, Artist artist) {
    if (helper != null && artist != null) {
      if (TextUtils.isEmpty(artist.name)) return null;
      String result = null;
      Cursor cursor = null;
      try {
        cursor = helper.getReadableDatabase()
            .query("artist_image", new String[]{"data"}, "artist=?", new String[]{artist.name}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          result = cursor.getString(0);
        }
        return result;
      } catch (Throwable e) {
        Logger2.logError(e);
      } finally {
        if (cursor != null) cursor.close();
      }
    }
    return null;
  }

  public static Map<String, String> getAllArtistImages(SQLiteOpenHelper helper) {
    if (helper == null) return null;
    Map<String, String> map = new ArrayMap<>();
    Cursor cursor = null;
    try {
      cursor = helper.getReadableDatabase()
          .query("artist_image", new String[]{"artist", "data"}, null, null, null, null, null);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          // Keyed by artist name alone; with duplicate names the last row read wins.
          String key = cursor.getString(0);
          String data = cursor.getString(1);
          map.put(key, data);
        }

      }
    } catch (Throwable e) {
      Logger2.logError(e);
    } finally {
      if (cursor != null) cursor.close();
    }
    return map;
  }

  public static void setAlbumImage(SQLiteOpenHelper helper, Album album, String data) {
    if (helper != null && album != null) {
      // Empty data is never stored, so this method cannot clear an image.
      if (TextUtils.isEmpty(data) || TextUtils.isEmpty(album.title) || TextUtils.isEmpty(album.artist)) return;
      Cursor cursor = null;
      try {
        // This read only tests whether a matching row exists; its count decides between update and
        // insert.
        cursor = helper.getReadableDatabase()
            .query("album_image", new String[]{"data"}, "album=? AND artist=?", new String[]{album.title, album.artist},
                null, null, null);
        ContentValues values = new ContentValues();
        values.put("data", data);
        // With a match, every row for this album and artist gets the new data; otherwise a row is
        // inserted with all three columns.
        if (cursor != null && cursor.getCount() > 0) {
          helper.getWritableDatabase()
              .update("album_image", values, "album=? AND artist=?", new String[]{album.title, album.artist});
        } else {
          values.put("album", album.title);
          values.put("artist", album.artist);
          helper.getWritableDatabase().insert("album_image", null, values);
        }

      } catch (Throwable e) {
        Logger2.logError(e);
      } finally {
        if (cursor != null) cursor.close();
      }
    }
  }

  public static void setArtistImage(SQLiteOpenHelper helper, Artist artist, String data) {
    if (helper != null && artist != null) {
      if (TextUtils.isEmpty(data) || TextUtils.isEmpty(artist.name)) return;
      Cursor cursor = null;
      try {
        cursor = helper.getReadableDatabase()
            .query("artist_image", new String[]{"data"}, "artist=?", new String[]{artist.name}, null, null, null);
        ContentValues values = new ContentValues();
        values.put("data", data);
        // Same choice as for albums: update every row with this name, or insert one with both
        // columns.
        if (cursor != null && cursor.getCount() > 0) {

          helper.getWritableDatabase().update("artist_image", values, "artist=?", new String[]{artist.name});
        } else {
          values.put("artist", artist.name);
          helper.getWritableDatabase().insert("artist_image", null, values);
        }

      } catch (Throwable e) {
        Logger2.logError(e);
      } finally {
        if (cursor != null) cursor.close();
      }
    }
  }

}
