/*
 * Stores tweets in one FTS4 table of a writable database opened through the inner helper, and
 * rebuilds Tweet objects from its rows. Lookups by tweet id use FTS phrase MATCH queries rather
 * than equality. A retweet row holds only its original's id: insertTweet stores that original as a
 * separate row flagged as a retweet origin, cursorToTweet fetches it again by id, and
 * removeOrphans deletes origins that no retweet still names. Entity arrays are kept as
 * Java-serialized blobs, and the instance methods other than exists synchronize on the adapter.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.util.ArrayList;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.TweetEntity;
import twitter4j.URLEntity;

public final class TweetDbAdapter {
	public static TweetDbAdapter instance = null;

	private static final String KEY_STATUS_TABLE = "tweet";
	private static final String KEY_STATUS_ID = "tweet_id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_CREATED_AT = "created_at";
	private static final String KEY_SCREEN_NAME = "screen_name";
	private static final String KEY_NAME = "name";
	private static final String KEY_AVATAR_URL = "avatar_url";
	private static final String KEY_TEXT = "text";
	private static final String KEY_IS_RETWEET = "is_retweet";
	private static final String KEY_ORIGINAL_TWEET_ID = "original_tweet_id";
	private static final String KEY_IS_ORIGIN_OF_RETWEET = "is_origin_of_retweet";
	private static final String KEY_ENTITY_HASHTAGS = "hashtag_entities";
	private static final String KEY_ENTITY_MEDIA = "media_entities";
	private static final String KEY_ENTITY_URLS = "url_entities";

	/**
	 * Opened once in the constructor; on first use getWritableDatabase runs
	 * TweetDbHelper.onCreate, which creates the table.
	 */
	public final SQLiteDatabase database;

	public TweetDbAdapter(Context context) {
		database = new TweetDbHelper(context).getWritableDatabase();
	}

	/**
	 * Expects a cursor on a row that has docid plus every table column. For a retweet it queries
	 * the original by id and decodes it recursively. The original is attached only when its own
	 * row is not a retweet, so the recursion stops after one level. An original id of 0, a missing
	 * original, or an entity blob that fails to deserialize leaves the matching field null.
	 */
	public final synchronized Tweet cursorToTweet(Cursor cursor) {
		Tweet tweet = new Tweet();
		boolean isRetweet = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IS_RETWEET)) == 1;
		tweet.isRetweet = isRetweet;
		Tweet originalTweet = null;
		if (isRetweet) {
			long originalStatusId = cursor.getLong(cursor.getColumnIndexOrThrow(
			        KEY_ORIGINAL_TWEET_ID));
			if (originalStatusId != 0) {
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables(KEY_STATUS_TABLE);
				// FTS phrase query on the id
				String query = "\"" + originalStatusId + "\"";
				// docid is named explicitly because * on an FTS4 table does not return it, and the
				// recursive call reads it. With an original id of 123, the bound argument is "123"
				// in quotes.
				Cursor c = builder.query(database, new String[] {TweetDbHelper.KEY_DOCID, "*"},
				        KEY_STATUS_ID + " MATCH ?", new String[] {query}, null, null, null);
				// Only the first matching row is used.
				if (c.moveToFirst()) {
					if (c.getInt(c.getColumnIndexOrThrow(KEY_IS_RETWEET)) == 0) {
						originalTweet = cursorToTweet(c);
					}
				}
				c.close();
			}
		}
		tweet.originalTweet = originalTweet;
		tweet.docId = cursor.getLong(cursor.getColumnIndexOrThrow(TweetDbHelper.KEY_DOCID));
		tweet.tweetId = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_STATUS_ID));
		tweet.createdAt = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CREATED_AT)));
		tweet.text = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TEXT));
		tweet.avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow(KEY_AVATAR_URL));
		tweet.name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME));
		tweet.screenName = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SCREEN_NAME));
		tweet.userId = cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_ID));
		try {
			// The downcast works because serialization keeps the array's runtime class, so the
			// array comes back with the element type it was written with.
			tweet.hashtagEntities = (HashtagEntity[]) deserializeEntities(
			        cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_ENTITY_HASHTAGS)));
		} catch (IOException | ClassNotFoundException e) {
			Log.e("TwitterDbAdapter", "...");
			tweet.hashtagEntities = null;
		}
		try {
			tweet.mediaEntities = (MediaEntity[]) deserializeEntities(
			        cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_ENTITY_MEDIA)));
		} catch (IOException | ClassNotFoundException e) {
			Log.e("TwitterDbAdapter", "...");
			tweet.mediaEntities = null;
		}
		try {
			tweet.urlEntities = (URLEntity[]) deserializeEntities(
			        cursor.getBlob(cursor.getColumnIndexOrThrow(KEY_ENTITY_URLS)));
		} catch (IOException | ClassNotFoundException e) {
			Log.e("TwitterDbAdapter", "...");
			tweet.urlEntities = null;
		}
		return tweet;
	}

	/** Queries the doc ids of tweets that are not stored only as the origin of a retweet. */
	public final synchronized Cursor queryTimelineIds() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(KEY_STATUS_TABLE);
		// Matches rows whose origin flag is the token 0, which leaves out originals stored only
		// for retweets. Only docids are returned, lowest first, capped at 1000 rows.
		final String where = KEY_IS_ORIGIN_OF_RETWEET + " MATCH '0'";
		return builder.query(database, new String[] {TweetDbHelper.KEY_DOCID}, where, null, null,
		        null, TweetDbHelper.KEY_DOCID + " ASC", "1000");
	}

	/** Returns true also when the lookup fails, so that the tweet is not inserted. */
	public final boolean exists(Tweet tweet) {
		long id = tweet.tweetId;
		boolean exists = true;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(KEY_STATUS_TABLE);
		String query = "\"" + id + "\"";
		Cursor cursor = null;
		try {
			// Matches stored tweets of either kind, so an original already kept as a timeline
			// tweet counts as present and is not stored again as an origin.
			cursor = builder.query(database, new String[] {TweetDbHelper.KEY_DOCID},
			        KEY_STATUS_ID + " MATCH ?", new String[] {query}, null, null, null);
			exists = cursor.moveToFirst();
		} catch (SQLException e) {
			Log.e("TwitterDbAdapter", "...", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Writes the whole array as a single object, and a null array is written as well.
	 * deserializeEntities reads it back as one object.
	 */
	public static byte[] serializeEntities(TweetEntity[] entities) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
		try {
			objectStream.writeObject(entities);
			objectStream.flush();
			return byteStream.toByteArray();
		} finally {
			objectStream.close();
			byteStream.close();
		}
	}

	/**
	 * Bytes that are not Java serialization data raise IOException, which cursorToTweet turns into
	 * a null field.
	 */
	public static TweetEntity[] deserializeEntities(byte[] src)
	        throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(src);
		ObjectInputStream objectStream = new ObjectInputStream(byteStream);
		try {
			return (TweetEntity[]) objectStream.readObject();
		} finally {
			objectStream.close();
			byteStream.close();
		}
	}

	/**
	 * Deletes by the FTS docid, not by the tweet id.
	 */
	public final synchronized void deleteById(long docId) {
		database.delete(KEY_STATUS_TABLE, TweetDbHelper.KEY_DOCID + "=?",
		        new String[] {Long.toString(docId)});
	}

	/** Deletes stored retweet origins that no retweet refers to anymore. */
	public final synchronized void removeOrphans() {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(KEY_STATUS_TABLE);
		final String where = KEY_IS_ORIGIN_OF_RETWEET + " MATCH '1'";
		Cursor origins = builder.query(database, new String[] {TweetDbHelper.KEY_DOCID,
		        KEY_STATUS_ID}, where, null, null, null, TweetDbHelper.KEY_DOCID + " ASC");
		try {
			// For each origin, a phrase MATCH on original_tweet_id checks whether any retweet
			// still names it. For example, an origin with tweet id 55 is deleted if no row has 55
			// as its original_tweet_id.
			while (origins.moveToNext()) {
				long originDocId = origins.getLong(origins.getColumnIndexOrThrow(
				        TweetDbHelper.KEY_DOCID));
				long tweetId = origins.getLong(origins.getColumnIndexOrThrow(KEY_STATUS_ID));
				String query = "\"" + tweetId + "\"";
				String whereClause = KEY_ORIGINAL_TWEET_ID + " MATCH ?";
				Cursor retweets = builder.query(database, new String[] {TweetDbHelper.KEY_DOCID},
				        whereClause, new String[] {query}, null, null, null);
				if (!retweets.moveToFirst()) {
					deleteById(originDocId);
				}
				retweets.close();
			}
		} finally {
			origins.close();
		}
	}

	/**
	 * Inserts the tweet; for a retweet the original tweet is stored first, flagged as the origin of
	 * a retweet.
	 */
	public final synchronized void insertTweet(Tweet tweet, boolean isRetweetOrigin) throws IOException {
		ContentValues values = new ContentValues();
		boolean isRetweet = tweet.isRetweet;
		if (isRetweet) {
			if (isRetweetOrigin) {
				// Origins are stored as plain tweets, so a retweet is rejected as an origin.
				throw new IOException("...");
			}
			values.put(KEY_IS_RETWEET, 1);
			long originalTweetId = tweet.originalTweet.tweetId;
			values.put(KEY_ORIGINAL_TWEET_ID, originalTweetId);
			// The original is inserted first, inside the caller's transaction when insertAll calls
			// this. If that insert fails, the method returns without storing the retweet and
			// without throwing.
			if (!exists(tweet.originalTweet)) {
				try {
					insertTweet(tweet.originalTweet, true);
				} catch (IOException e) {
					Log.e("TwitterDbAdapter", "..." + e);
					return;
				}
			}
		} else {
			values.put(KEY_IS_RETWEET, 0);
			// Non-retweets store 0 here. cursorToTweet never looks it up, because is_retweet is 0.
			values.put(KEY_ORIGINAL_TWEET_ID, 0);
		}
		// Flag 1 keeps origins out of queryTimelineIds and makes them candidates for
		// removeOrphans.
		values.put(KEY_IS_ORIGIN_OF_RETWEET, isRetweetOrigin ? 1 : 0);
		values.put(KEY_STATUS_ID, tweet.tweetId);
		values.put(KEY_USER_ID, tweet.userId);
		values.put(KEY_CREATED_AT, tweet.createdAt.getTime());
		if (tweet.avatarUrl != null) {
			values.put(KEY_AVATAR_URL, tweet.avatarUrl);
		} else {
			values.putNull(KEY_AVATAR_URL);
		}
		if (tweet.text != null) {
			values.put(KEY_TEXT, tweet.text);
		} else {
			values.putNull(KEY_TEXT);
		}
		values.put(KEY_NAME, tweet.name);
		values.put(KEY_SCREEN_NAME, tweet.screenName);
		// Each entity array is serialized on its own, so a failure nulls only that column.
		try {
			values.put(KEY_ENTITY_HASHTAGS, serializeEntities(tweet.hashtagEntities));
		} catch (IOException e) {
			Log.e("TwitterDbAdapter", "..." + e);
			values.putNull(KEY_ENTITY_HASHTAGS);
		}
		try {
			values.put(KEY_ENTITY_MEDIA, serializeEntities(tweet.mediaEntities));
		} catch (IOException e) {
			Log.e("TwitterDbAdapter", "..." + e);
			values.putNull(KEY_ENTITY_MEDIA);
		}
		try {
			values.put(KEY_ENTITY_URLS, serializeEntities(tweet.urlEntities));
		} catch (IOException e) {
			Log.e("TwitterDbAdapter", "..." + e);
			values.putNull(KEY_ENTITY_URLS);
		}
		long rowId = database.insert(KEY_STATUS_TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure. Throwing lets insertAll roll back,
		// including an origin inserted earlier in the same call.
		if (rowId == -1L) {
			throw new IOException("...");
		}
	}

	/**
	 * Each new tweet gets its own transaction. setTransactionSuccessful is reached only if
	 * insertTweet returns normally, so a thrown error rolls back that tweet and its origin while
	 * the loop continues. Tweets that exist, or whose lookup fails, are skipped.
	 */
	public final synchronized void insertAll(ArrayList<Tweet> entries) {
		for (Tweet tweet : entries) {
			if (!exists(tweet)) {
				database.beginTransaction();
				try {
					insertTweet(tweet, false);
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					Log.e("TwitterDbAdapter", "..." + tweet);
				} catch (IOException e) {
					Log.e("TwitterDbAdapter", "..." + tweet);
				} finally {
					database.endTransaction();
				}
			}
		}
	}

	public final class TweetDbHelper extends SQLiteOpenHelper {
		public TweetDbHelper(Context context) {
			// Opens twitter.db at schema version 1.
			super(context, "twitter.db", null, 1);
		}

		@Override public final void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_VIRTUAL);
		}

		/**
		 * Any version change wipes the data: upgrades come here directly, downgrades through
		 * onDowngrade, and both drop the table and recreate it empty.
		 */
		@Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TwitterDbAdapter", "Upgrading database from version " + oldVersion + " to " +
			        newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + KEY_STATUS_TABLE);
			onCreate(db);
		}

		@Override public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}
		private static final String KEY_DOCID = "docid";
		/**
		 * Every FTS4 column is full-text indexed, which is why ids and flags are searched with
		 * MATCH. Rows are addressed by the implicit docid.
		 */
		private final static String CREATE_TABLE_VIRTUAL = "CREATE VIRTUAL TABLE IF NOT EXISTS " +
		        KEY_STATUS_TABLE + " USING fts4 (" + KEY_STATUS_ID + " INTEGER NOT NULL," +
		        KEY_USER_ID + " TEXT NOT NULL," +
		        KEY_CREATED_AT + " INTEGER NOT NULL," +
		        KEY_TEXT + " TEXT," +
		        KEY_AVATAR_URL + " TEXT," +
		        KEY_NAME + " TEXT NOT NULL," +
		        KEY_SCREEN_NAME + " TEXT NOT NULL," +
		        KEY_IS_RETWEET + " INTEGER NOT NULL," +
		        KEY_ORIGINAL_TWEET_ID + " INTEGER NOT NULL," +
		        KEY_IS_ORIGIN_OF_RETWEET + " INTEGER NOT NULL," +
		        KEY_ENTITY_HASHTAGS + " BLOB," +
		        KEY_ENTITY_MEDIA + " BLOB," +
		        KEY_ENTITY_URLS + " BLOB);";
	}
}
