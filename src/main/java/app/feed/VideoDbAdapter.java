/*
 * Keeps video items in an FTS4 table in video.db. toContentValues maps VideoItem fields to
 * columns, and cursorToVideo maps them back. insertAll skips any video whose id exists reports as
 * stored and inserts each new one in its own transaction. queryAllByDate returns docids only, and
 * deleteById removes rows by docid.
 */
package app.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public final class VideoDbAdapter {
	public static VideoDbAdapter instance = null;

	private static final String KEY_VIDEO_TABLE = "video";
	private static final String KEY_VIDEO_ID = "video_id";
	private static final String KEY_DATE = "uploaded_date";
	private static final String KEY_TITLE = "title";
	private static final String KEY_THUMBNAIL_URL = "thumb_url";
	private static final String KEY_ICON_URL = "icon_url";

	public final SQLiteDatabase database;

	public VideoDbAdapter(Context context) {
		database = new VideoDbHelper(context).getWritableDatabase();
	}

	/**
	 * The cursor's projection must include docid, because * on an FTS4 table leaves it out. URLs
	 * that toContentValues stored as NULL come back as null.
	 */
	public final synchronized VideoItem cursorToVideo(Cursor cursor) {
		VideoItem videoItem = new VideoItem();
		videoItem.docId = cursor.getLong(cursor.getColumnIndexOrThrow(
		                  VideoDbHelper.KEY_DOCID));
		videoItem.videoId = cursor.getString(cursor.getColumnIndexOrThrow(KEY_VIDEO_ID));
		videoItem.uploadedDate = cursor.getString(cursor.getColumnIndexOrThrow(KEY_DATE));
		videoItem.title = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TITLE));
		videoItem.thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_THUMBNAIL_URL));
		videoItem.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_ICON_URL));
		return videoItem;
	}

	/**
	 * Returns at most 1000 docids, ordered ascending by the stored uploaded_date value.
	 */
	public final synchronized Cursor queryAllByDate() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(KEY_VIDEO_TABLE);
		return builder.query(database, new String[] {VideoDbHelper.KEY_DOCID}, null, null,
		                     null, null, KEY_DATE + " ASC", "1000");
	}

	/** Returns true also when the lookup fails, so that the video is not inserted. */
	public final boolean exists(VideoItem video) {
		// The id is compared whole and case-sensitive, not as FTS tokens.
		String videoId = video.videoId;
		boolean exists = true;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(KEY_VIDEO_TABLE);
		String query = videoId;
		Cursor cursor = null;
		try {
			cursor = builder.query(database, new String[] {VideoDbHelper.KEY_DOCID},
			                       KEY_VIDEO_ID + " = ?", new String[] {query}, null, null, null);
			// True if at least one row carries this video id.
			exists = cursor.moveToFirst();
		} catch (SQLException e) {
			Log.e("VideoDbAdapter", "...", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * docId is not written, because SQLite assigns it on insert. A null or empty thumbnail or icon
	 * URL becomes SQL NULL, so a thumbUrl of "" is read back as null.
	 */
	public static ContentValues toContentValues(VideoItem video) {
		ContentValues values = new ContentValues();
		values.put(KEY_VIDEO_ID, video.videoId);
		values.put(KEY_DATE, video.uploadedDate);
		values.put(KEY_TITLE, video.title);
		if (video.thumbUrl != null && !video.thumbUrl.equals("")) {
			values.put(KEY_THUMBNAIL_URL, video.thumbUrl);
		} else {
			values.putNull(KEY_THUMBNAIL_URL);
		}
		if (video.iconUrl != null && !video.iconUrl.equals("")) {
			values.put(KEY_ICON_URL, video.iconUrl);
		} else {
			values.putNull(KEY_ICON_URL);
		}
		return values;
	}

	public final synchronized void deleteById(long docId) {
		database.delete(KEY_VIDEO_TABLE, VideoDbHelper.KEY_DOCID + "=?",
		                new String[] {Long.toString(docId)});
	}

	/**
	 * Turns insert's -1 failure result into an IOException, so insertAll does not mark the
	 * transaction successful.
	 */
	public final synchronized void insertVideo(VideoItem video) throws IOException {
		ContentValues values = toContentValues(video);
		long rowId = database.insert(KEY_VIDEO_TABLE, null, values);
		if (rowId == -1L) {
			throw new IOException("...");
		}
	}

	/**
	 * setTransactionSuccessful runs only when insertVideo returns normally, so a failed insert is
	 * rolled back and logged, and the loop moves on. Videos already present, or whose lookup
	 * fails, are skipped.
	 */
	public final synchronized void insertAll(ArrayList<VideoItem> entries) {
		for (VideoItem video : entries) {
			if (!exists(video)) {
				database.beginTransaction();
				try {
					insertVideo(video);
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("VideoDbAdapter", "..." + video);
				} catch (IOException e) {
					Log.e("VideoDbAdapter", "..." + video);
				} finally {
					database.endTransaction();
				}
			}
		}
	}

	/**
	 * Opens video.db at version 1. onUpgrade and onDowngrade both drop and recreate the table,
	 * which loses every stored video.
	 */
	public final class VideoDbHelper extends SQLiteOpenHelper {
		public VideoDbHelper(Context context) {
			super(context, "video.db", null, 1);
		}

		@Override public final void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_VIRTUAL);
		}

		@Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("VideoDbAdapter", "Upgrading database from version " + oldVersion + " to " +
			      newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + KEY_VIDEO_TABLE);
			onCreate(db);
		}

		@Override public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}

		private static final String KEY_DOCID = "docid";

		/**
		 * docid is the implicit row key of this FTS4 table; deleteById and queryAllByDate rely on
		 * it.
		 */
		private static final String CREATE_TABLE_VIRTUAL =
		    "CREATE VIRTUAL TABLE IF NOT EXISTS " + KEY_VIDEO_TABLE + " USING fts4 (" +
		    KEY_VIDEO_ID + " INTEGER NOT NULL," +
		    KEY_DATE + " INTEGER NOT NULL," +
		    KEY_TITLE + " TEXT NON NULL," +
		    KEY_THUMBNAIL_URL + " TEXT," +
		    KEY_ICON_URL + " TEXT);";
	}
}
