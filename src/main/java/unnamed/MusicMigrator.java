/*
 * Copies user data (play history, excluded folders, favorites, artist thumbnails, equalizer
 * presets, playlists) from another app's content provider into this app's database on first run.
 * onReady reads a "migrated" flag from the preferences named by prefsName; if it is unset and this
 * app was freshly installed while the source package exists with versionCode above 76, MigrateTask
 * runs on ThreadPools.EXECUTOR, otherwise the flag is set straight away. When migration counts as
 * done but the playlist store is not initialized, CleanupTask initializes it. Each copy method
 * clears and refills one local table inside its own transaction.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class MusicMigrator implements ContextReadyListener {

	/**
	 * Name of the SharedPreferences file holding the "migrated" flag; code here reads it through
	 * getPrefsName.
	 */
	public static String prefsName = "migrate";

	public static String getPrefsName() {
		return prefsName;
	}

	/**
	 * Runs the copy off the main thread, holding the Context only weakly so a queued task does not
	 * keep it alive.
	 */
	public static class MigrateTask extends BackgroundTask<Void, Void, Void> {

		public final WeakReference<Context> context;

		public MigrateTask(Context context) {
			super(10);
			this.context = new WeakReference<>(context);
		}

		@Override
		public Void runInBackground(Void... params) {
			final Context context = this.context.get();
			// If the context was already collected nothing is copied and the flag stays unset, so
			// a later onReady can start migration again.
			if (context == null) return null;
			DatabaseHelperProvider provider = DatabaseLocator.getProvider(context);
			// A registered provider's helper is shared and left open; a private
			// PlayerDatabaseHelper is created otherwise, and only that one is closed in the
			// finally block.
			SQLiteOpenHelper helper = provider == null ? new PlayerDatabaseHelper(context) : provider.getDatabaseHelper();
			try {
				SQLiteDatabase db = helper.getWritableDatabase();
				ContentResolver resolver = context.getContentResolver();
				// These five copies catch their own errors, so one failing table does not stop the
				// others.
				copyPlayHistory(resolver, db);
				copyExcludedFolders(resolver, db);
				copyFavorites(resolver, db);
				copyArtistThumbnails(resolver, db);
				copyEqualizerPresets(resolver, db);
				// The playlist copies let errors escape: a failure here initializes the playlist
				// store afresh instead of marking it initialized. If the audio copy fails, the
				// playlist table copied just before stays committed.
				try {
					copyPlaylists(resolver, db);
					copyPlaylistAudio(resolver, db);
					PlaylistStore.setInitialized(context, true);
				} catch (Throwable e) {
					Logger2.logError(e);
					PlaylistStore.initialize(context);
				}
				// Reached whenever the database opened, even if single tables failed, so the copy
				// is not attempted again on later starts.
				context.getSharedPreferences(getPrefsName(), 0).edit().putBoolean("migrated", true).apply();
			} catch (Throwable e) {
				Logger2.logError(e);
			} finally {
				if (provider == null) {
					helper.close();
				}
			}
			return null;
		}

		/**
		 * Clears and refills artist_thumbnail in one transaction; any error skips
		 * setTransactionSuccessful, so the delete rolls back too and the old rows remain.
		 */
		public final void copyArtistThumbnails(ContentResolver resolver, SQLiteDatabase db) {
			Cursor c = null;
			try {
				db.beginTransaction();
				db.delete("artist_thumbnail", null, null);
				c = resolver.query(Uri.parse("content://com.example.media.tunes.MusicContentProvider/artist_thumbnail"), new String[]{"artist", "artist_id", "data"}, null, null, null);
				ContentValues values = new ContentValues();
				// A null cursor still reaches setTransactionSuccessful, so the delete commits and
				// the table ends up empty.
				if (c != null) {
					while (c.moveToNext()) {
						// One ContentValues is reused per row; clearing it keeps columns from the
						// previous row out of the insert.
						values.clear();
						values.put("artist", c.getString(0));
						values.put("artist_id", c.getLong(1));
						values.put("data", c.getString(2));
						db.insert("artist_thumbnail", null, values);
					}
					if (Logger2.enabled)
						Logger2.log("migrate artist thumbnail success with " + c.getCount() + " records.");
				}
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				Logger2.logError(e);
			} finally {
				if (c != null) c.close();
				db.endTransaction();
			}
		}

		/**
		 * Same delete-then-refill transaction for eq_preset, copying name and data as strings.
		 */
		public final void copyEqualizerPresets(ContentResolver resolver, SQLiteDatabase db) {
			Cursor c = null;
			try {
				db.beginTransaction();
				db.delete("eq_preset", null, null);
				c = resolver.query(Uri.parse("content://com.example.media.tunes.MusicContentProvider/equalizer"), new String[]{"name", "data"}, null, null, null);
				ContentValues values = new ContentValues();
				if (c != null) {
					while (c.moveToNext()) {
						values.clear();
						values.put("name", c.getString(0));
						values.put("data", c.getString(1));
						db.insert("eq_preset", null, values);
					}
					if (Logger2.enabled)
						Logger2.log("migrate equalizer success with " + c.getCount() + " records.");
				}
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				Logger2.logError(e);
			} finally {
				if (c != null) c.close();
				db.endTransaction();
			}
		}

		/**
		 * Same pattern for exclude_folder, copying just the data column.
		 */
		public final void copyExcludedFolders(ContentResolver resolver, SQLiteDatabase db) {
			Cursor c = null;
			try {
				db.beginTransaction();
				db.delete("exclude_folder", null, null);
				c = resolver.query(Uri.parse("content://com.example.media.tunes.MusicContentProvider/exclude_folder"), new String[]{"data"}, null, null, null);
				ContentValues values = new ContentValues();
				if (c != null) {
					while (c.moveToNext()) {
						values.clear();
						values.put("data", c.getString(0));
						db.insert("exclude_folder", null, values);
					}
					if (Logger2.enabled)
						Logger2.log("migrate exclude folder success with " + c.getCount() + " records.");
				}
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				Logger2.logError(e);
			} finally {
				if (c != null) c.close();
				db.endTransaction();
			}
		}

		/**
		 * Same pattern, reading the source's favorite path and writing into the local favorites
		 * table.
		 */
		public final void copyFavorites(ContentResolver resolver, SQLiteDatabase db) {
			Cursor c = null;
			try {
				db.beginTransaction();
				db.delete("favorites", null, null);
				c = resolver.query(Uri.parse("content://com.example.media.tunes.MusicContentProvider/favorite"), new String[]{"data"}, null, null, null);
				ContentValues values = new ContentValues();
				if (c != null) {
					while (c.moveToNext()) {
						values.clear();
						values.put("data", c.getString(0));
						db.insert("favorites", null, values);
					}
					if (Logger2.enabled)
						Logger2.log("migrate favorites success with " + c.getCount() + " records.");
				}
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				Logger2.logError(e);
			} finally {
				if (c != null) c.close();
				db.endTransaction();
			}
		}

		/**
		 * Same pattern for play_history; last_played and audio_id are read as long, played_times
		 * as int.
		 */
		public final void copyPlayHistory(ContentResolver resolver, SQLiteDatabase db) {
			Cursor c = null;
			try {
				db.beginTransaction();
				db.delete("play_history", null, null);
				c = resolver.query(Uri.parse("content://com.example.media.tunes.MusicContentProvider/play_history"), new String[]{"last_played", "played_times", "audio_id"}, null, null, null);
				ContentValues values = new ContentValues();
				if (c != null) {
					while (c.moveToNext()) {
						values.clear();
						values.put("last_played", c.getLong(0));
						values.put("played_times", c.getInt(1));
						values.put("audio_id", c.getLong(2));
						db.insert("play_history", null, values);
					}
					if (Logger2.enabled)
						Logger2.log("migrate play history success with " + c.getCount() + " records.");
				}
				db.setTransactionSuccessful();
			} catch (Throwable e) {
				Logger2.logError(e);
			} finally {
				if (c != null) c.close();
				db.endTransaction();
			}
		}

		/**
		 * Unlike the earlier copies there is no catch here: a failure rolls back this transaction
		 * and propagates to runInBackground, which then reinitializes the playlist store.
		 */
		public final void copyPlaylists(ContentResolver resolver, SQLiteDatabase db) {
			Cursor c = null;
			try {
				db.beginTransaction();
				db.delete("playlist", null, null);
				c = resolver.query(Uri.parse("content://com.example.media.tunes.MusicContentProvider/playlist"), new String[]{"playlist_id", "name", "data"}, null, null, null);
				ContentValues values = new ContentValues();
				if (c != null) {
					while (c.moveToNext()) {
						values.clear();
						values.put("playlist_id", c.getLong(0));
						values.put("name", c.getString(1));
						values.put("data", c.getString(2));
						db.insert("playlist", null, values);
					}
					if (Logger2.enabled)
						Logger2.log("migrate playlist success with " + c.getCount() + " records.");
				}
				db.setTransactionSuccessful();
			} finally {
				if (c != null) c.close();
				db.endTransaction();
			}
		}

		/**
		 * Same propagating pattern for playlist_audio; source _id values are inserted explicitly,
		 * so local row ids match the source.
		 */
		public final void copyPlaylistAudio(ContentResolver resolver, SQLiteDatabase db) {
			Cursor c = null;
			try {
				db.beginTransaction();
				db.delete("playlist_audio", null, null);
				c = resolver.query(Uri.parse("content://com.example.media.tunes.MusicContentProvider/playlist_audio"), new String[]{"_id", "data"}, null, null, null);
				ContentValues values = new ContentValues();
				if (c != null) {
					while (c.moveToNext()) {
						values.clear();
						values.put("_id", c.getLong(0));
						values.put("data", c.getString(1));
						db.insert("playlist_audio", null, values);
					}
					if (Logger2.enabled)
						Logger2.log("migrate playlist audio success with " + c.getCount() + " records.");
				}
				db.setTransactionSuccessful();
			} finally {
				if (c != null) c.close();
				db.endTransaction();
			}
		}
	}

	/**
	 * Initializes the playlist store in the background when migration is finished or skipped but
	 * the store was never initialized.
	 */
	public static class CleanupTask extends BackgroundTask<Void, Void, Void> {

		public final WeakReference<Context> context;

		public CleanupTask(Context context) {
			super(10);
			this.context = new WeakReference<>(context);
		}

		@Override
		public Void runInBackground(Void... params) {
			Context context = this.context.get();
			PlaylistStore.initialize(context);
			return null;
		}
	}

	/**
	 * Check if should migrate
	 */
	@Override
	public void onReady(Context context) {
		// Mode 0 is Context.MODE_PRIVATE, the same mode MigrateTask uses when writing the flag.
		SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), 0);
		// Stays true unless a migration task starts in this call, so CleanupTask never runs
		// alongside a freshly started MigrateTask.
		boolean migrated = true;
		if (!prefs.getBoolean("migrated", false)) {
			// Any case other than a fresh install with the newer source app present sets the flag,
			// so these package checks are not repeated on later calls.
			if (isFirstInstall(context) && isPlayerVersionNewer(context)) {
				migrated = false;
				new MigrateTask(context).executeOnExecutor(ThreadPools.EXECUTOR);
			} else {
				prefs.edit().putBoolean("migrated", true).apply();
			}
		}
		if (migrated && !PlaylistStore.isInitialized(context)) {
			new CleanupTask(context).executeOnExecutor(ThreadPools.EXECUTOR);
		}
	}

	/**
	 * Looks up the source package; a missing package makes getPackageInfo throw, which is caught
	 * and yields false. Versions 76 and below also give false.
	 */
	public final boolean isPlayerVersionNewer(Context context) {
		if (context == null) return false;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo("com.example.tunes", 0);
			return pi.versionCode > 76;
		} catch (Throwable e) {
			// ignore
		}
		return false;
	}

	/**
	 * Equal install and update times mean the app was never updated since install: installed at
	 * time T and not updated gives T == T, true; any later update makes them differ.
	 */
	public final boolean isFirstInstall(Context context) {
		if (context == null) return false;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.firstInstallTime == pi.lastUpdateTime;
		} catch (Throwable e) {
			Logger2.logError(e);
		}
		return false;
	}
}
