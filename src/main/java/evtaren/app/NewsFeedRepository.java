/*
 * Keeps one shared repository for the news feed. It owns LiveData for the current item cursor, for
 * the latest add result and for three busy flags, and runs database and network work through
 * EvtaRenApplication.executeAsync. Construction raises the loading flag and calls updateAllFeeds,
 * which queues one UpdateFeedTask per stored feed. When each task finishes, its callback lowers
 * pendingCount and calls loadFeedCursor, which runs SearchQueryTask with searchQuery and splices
 * ad rows into long results. The busy flags are cleared only once pendingCount is back to zero,
 * and most queries and writes here hold the dbAdapter monitor.
 */
package evtaren.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.lifecycle.MutableLiveData;

import app.feed.ItemInfo;
import app.feed.NativeAdLiveData;
import app.feed.NewsFeedDbAdapter;
import app.feed.RssParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

public final class NewsFeedRepository {
	/**
	 * Created by getInstance with double-checked locking, so callers share one repository and its
	 * LiveData.
	 */
	public static NewsFeedRepository instance;
	public final MutableLiveData<Cursor> feedsCursor = new MutableLiveData<>();
	/**
	 * Holds the feed from the latest add attempt; FeedAddObserver sets it back to null after
	 * handling it.
	 */
	public final MutableLiveData<ItemInfo> addedFeed = new MutableLiveData<>();
	public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
	public final MutableLiveData<Boolean> isRefreshing = new MutableLiveData<>();
	public final MutableLiveData<Boolean> isSearching = new MutableLiveData<>();
	public final NativeAdLiveData adLoader;

	public final NewsFeedDbAdapter dbAdapter;

	/**
	 * Text filter read by loadFeedCursor; an empty string selects every item.
	 */
	public String searchQuery;
	/**
	 * Number of queued UpdateFeedTasks whose callbacks have not run yet.
	 */
	public int pendingCount;

	public NewsFeedRepository(Application application) {
		adLoader = new NativeAdLiveData(application.getApplicationContext(), application.getString(R.string.news_feed_native_ad_unit_id));
		Context applicationContext = application.getApplicationContext();
		// One adapter is shared by every repository, so all synchronized (dbAdapter) blocks lock
		// the same object.
		if (NewsFeedDbAdapter.instance == null) {
			synchronized (NewsFeedDbAdapter.class) {
				if (NewsFeedDbAdapter.instance == null) {
					NewsFeedDbAdapter.instance = new NewsFeedDbAdapter(applicationContext);
				}
			}
		}
		dbAdapter = NewsFeedDbAdapter.instance;
		searchQuery = "";
		pendingCount = 0;

		isLoading.setValue(true);
		updateAllFeeds();
	}

	public static NewsFeedRepository getInstance(Application application) {
		if (instance == null) {
			synchronized (NewsFeedRepository.class) {
				if (instance == null) {
					instance = new NewsFeedRepository(application);
				}
			}
		}
		return instance;
	}

	public final void loadFeedCursor() {
		SearchQueryTask task = new SearchQueryTask(searchQuery);
		EvtaRenApplication.ResultCallback callback = result -> {
			Cursor cursor = (Cursor)result;
			int numOfAds = 5;
			// nextInt(5) gives 0 to 4, so the first ad lands at row 3 to 7.
			int adCounter = new Random().nextInt(5) + 3;
			int cursorRows = cursor.getCount();

			// Only results over 35 rows get ads; moveToFirst positions the source cursor on its
			// first row for the copy loop.
			if (cursorRows > 35 && cursor.moveToFirst()) {
				MatrixCursor mixedCursor = new MatrixCursor(cursor.getColumnNames());
				long fakeId = -1;
				// iterate over all rows plus the ad slots
				for (int i=0; i < cursorRows + 5; i++) {
					if (numOfAds != 0 && i == adCounter) {
						// The placeholders' negative ids go in the _id column: -1, -2 and so on,
						// one distinct id per placeholder. The other five columns are null.
						mixedCursor.addRow(new Object[] { null, fakeId, null, null, null, null });
						// set the next ad position
						adCounter += new Random().nextInt(5) + 3;
						fakeId--;
						numOfAds--;
					}
					else {
						// Values are copied in the SELECT order of SearchQueryTask, matching the
						// column names taken from the source cursor.
						mixedCursor.addRow(new Object[] {
								cursor.getLong(cursor.getColumnIndexOrThrow("docid")),             //long id
								cursor.getLong(cursor.getColumnIndexOrThrow("_id")), //long item id
								cursor.getString(cursor.getColumnIndexOrThrow("image")), //String image url
								cursor.getString(cursor.getColumnIndexOrThrow("title")), //String title
								cursor.getLong(cursor.getColumnIndexOrThrow("pubdate")), //long publish date
								cursor.getBlob(cursor.getColumnIndexOrThrow("icon")) //byte[] icon
						});
						cursor.moveToNext();
					}
				}
				// The source is closed because mixedCursor, a copy of it, replaces it.
				cursor.close();
				cursor = mixedCursor;
			}

			//dispatch the cursor and clear the flags once all feed updates are done
			feedsCursor.setValue(cursor);

			// Reloads that run while updates are still pending publish their cursor but leave the
			// busy flags set.
			if (pendingCount == 0) {
				isLoading.setValue(false);
				isRefreshing.setValue(false);
				isSearching.setValue(false);
			}
		};
		EvtaRenApplication.executeAsync(task, callback);
	}

	public final void updateAllFeeds() {
		boolean deleteOldItems;
		synchronized (dbAdapter) {
			// Over 6000 stored items triggers a CleanupTask, which deletes the ids returned by
			// getOldestItemIds.
			deleteOldItems = DatabaseUtils.queryNumEntries(dbAdapter.database, "items") > 6000;
		}

		if (deleteOldItems) {
			CleanupTask task = new CleanupTask();
			EvtaRenApplication.executor.execute(task);
		}

		// Reads the feed list on the calling thread, holding the adapter lock.
		ArrayList<ItemInfo> itemInfoList = getFeeds();

		try {
			for (ItemInfo feed : itemInfoList) {
				UpdateFeedTask task = new UpdateFeedTask(feed);
				// The callback ignores the task's Boolean. A feed whose update failed still lowers
				// pendingCount and triggers a reload.
				EvtaRenApplication.ResultCallback callback = result -> {
					pendingCount--;
					loadFeedCursor();
				};

				EvtaRenApplication.executeAsync(task, callback);
				// Counts the queued update, so the flags stay up until its callback has run.
				pendingCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public final ArrayList<ItemInfo> getFeeds() {
		ArrayList<ItemInfo> feedList;
		synchronized (dbAdapter) {
			// initialize an ArrayList of ItemInfo objects
			feedList = new ArrayList<>();
			// build and configure a new SQLiteQueryBuilder
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("feeds");
			// Only docids are read here; getFeed then loads each full feed, and null results are
			// skipped.
			Cursor c = qb.query(dbAdapter.database,
					new String[]{ "docid" }, null, null,
					null, null, "docid ASC");

			// add every stored feed to feedList
			c.moveToFirst();
			while (!c.isAfterLast()) {
				final long docId = c.getLong(c.getColumnIndexOrThrow("docid"));
				final ItemInfo info = dbAdapter.getFeed(docId);
				if (info != null) {
					feedList.add(info);
				}
				c.moveToNext();
			}
			c.close();
		}

		return feedList;
	}

	public final class SearchQueryTask implements Callable<Cursor>{
		public final String query;
		public SearchQueryTask(String query) {
			this.query = query;
		}

		@Override
		public Cursor call() {
			Cursor cursor;
			synchronized (dbAdapter) {
				// The join attaches each item's feed icon. This column order must match the
				// MatrixCursor rows in loadFeedCursor and the fallback below.
				StringBuilder sql = new StringBuilder("SELECT items.docid, items._id, items.image, items.title, items.pubdate, feeds.icon FROM items INNER JOIN feeds ON items.feed_id = feeds.docid");
				String terms = query.trim().toLowerCase();
				String[] args = null;
				if (!TextUtils.isEmpty(terms)) {
					// prefix search on every word
					String match;
					// Any inner whitespace makes a prefix OR query: "android news" becomes
					// "android* OR news*", while "kotlin" becomes "kotlin*". Runs of whitespace
					// collapse into a single OR.
					if (terms.matches("(.*?)\\s(.*?)")) {
						match = terms.replaceAll("\\s+", "* OR ") + "*";
					} else {
						match = terms.concat("*");
					}
					sql.append(" WHERE ");
					// An item matches through its own text or through its feed's text, so every
					// item of a matching feed is listed. The same match string is bound to both
					// placeholders.
					sql.append("items.docid IN (SELECT items.docid FROM items WHERE items MATCH ?) OR feeds.docid IN (SELECT feeds.docid FROM feeds WHERE feeds MATCH ?)");
					args = new String[] { match, match };
				}
				sql.append(" ORDER BY items.pubdate DESC");
				cursor = null;
				// The rows are counted here, which runs the query. If it throws, the error is logged
				// and an empty cursor is returned.
				try {
					cursor = dbAdapter.database.rawQuery(sql.toString(), args);
					cursor.getCount();
				} catch (SQLException e) {
					Log.e("NewsFeedDbAdapter", "...", e);
					if (cursor != null) cursor.close();
					// The fallback has the same six column names, so name-based reads still work,
					// and its zero count skips ad insertion.
					cursor = new MatrixCursor(new String[] { "docid", "_id", "image", "title", "pubdate", "icon" });
				}
			}
			return cursor;
		}
	}

	public final class AddFeedTask implements Callable<ItemInfo>{
		public final String url;
		public AddFeedTask(String url) { this.url = url; }

		@Override
        public ItemInfo call() {
			ItemInfo theFeed = null;
			boolean success = false;
			// Starts as true, so if the duplicate lookup throws, the feed is treated as a
			// duplicate and is not inserted.
			boolean duplicateSource = true;

			String[] schemes = {"https", "http"};
			String [] extensions = {"", "/feed", "/rss"};

			// First stage: for a valid web URL containing a colon, everything from the colon on is
			// kept and prefixed with https, then http.
			if (Patterns.WEB_URL.matcher(url).matches()) {
				int colon = url.indexOf(":");
				if (colon != -1) {
					for (int i = 0; i < schemes.length; i++) {
						theFeed = fetchFeed(schemes[i] + url.substring(colon));
						// fetchFeed returns a fresh ItemInfo on failure, so an empty item list is
						// the failure test.
						if (!theFeed.items.isEmpty()) {
							success = true;
							break;
						}
					}
				}
				// Second stage: the host alone, then the whole input, is tried with each scheme
				// and the paths "", /feed and /rss, which is up to 12 fetches. If new URL throws
				// on the input, this stage is skipped.
				if (!success) {
					try {
						String host = new URL(url).getHost();
						String[] urls = { host, url };

						// found ends all three nested loops after the first feed that has items.
						boolean found = false;
						for (String domain : urls) {
							for (String scheme : schemes) {
								for (String ext : extensions) {
									theFeed = fetchFeed(new URL(scheme, domain, ext).toString());
									if (!theFeed.items.isEmpty()) {
										success = true;
										found = true;
										break;
									}
								}
								if (found) {
									break;
								}
							}
							if (found) {
								break;
							}
						}
					}
					catch (MalformedURLException e) {
						Log.e("NewsFeedDataRepository", "Uh-oh", e);
					}
				}
			}

			if (!success) {
				// Third stage: input with no "://" is prefixed with each scheme and tried with
				// each path ending, which is up to 6 fetches. When every stage fails, theFeed
				// holds the last attempt, or null if none ran.
				if (!url.contains("://")) {
					for (String scheme : schemes) {
						for (String ext : extensions) {
							theFeed = fetchFeed(scheme + "://" + url + ext);
							if (!theFeed.items.isEmpty()) {
								success = true;
								break;
							}
						}
						if (success) {
							break;
						}
					}
				}
			}

			if (success) {
				// State 1 marks the feed as new; UpdateFeedTask adds items only for feeds in that
				// state.
				theFeed.state = 1;
				ContentValues values = NewsFeedDbAdapter.feedValues(theFeed);
				//first, check if the source is already added
				long feedId;
				synchronized (dbAdapter) {
					// The duplicate check uses the URL the feed resolved to, not the typed text,
					// so two spellings of one feed collide.
					String checker = theFeed.url.toString();
					SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
					qb.setTables("feeds");
					try (Cursor cursor = qb.query(dbAdapter.database,
							new String[] {"docid"},
							"url = ?", new String[] { checker },
							null, null, null)
					) {
						duplicateSource = cursor.moveToFirst();
					} catch (SQLException e) {
						Log.e("NewsFeedDbAdapter", "...", e);
					}
					//insert the source under the same lock, so a concurrent add of the url sees it
					feedId = duplicateSource ? -1 : dbAdapter.database.insert("feeds", null, values);
				}
				theFeed.id = feedId;

				// An id of -1 comes from a duplicate or from a failed insert; FeedAddObserver
				// reports that id as a failure.
				if (feedId != -1) {
					dbAdapter.addNewItems(theFeed);
					theFeed.data = dbAdapter.fetchFavicon(theFeed, null);
				}
				else {
					theFeed.state = -1;
				}
			}

			return theFeed;
		}

		// fetches and parses the feed at the given url; returns an empty feed on failure
		public static ItemInfo fetchFeed(String inputUrl) {
			RssParser parser = new RssParser();
			ItemInfo feed = new ItemInfo();

			try {
				feed = parser.parse(new URL(inputUrl));

			} catch (java.net.MalformedURLException e) {
				Log.d("NewsFeedDataRepository", "Uh-oh... inputUrl is not a valid url", e);
			} catch (java.io.IOException e) {
				Log.d("NewsFeedDataRepository", "Uh-oh... IO exception", e);
			} catch (javax.xml.parsers.ParserConfigurationException e) {
				Log.d("NewsFeedDataRepository", "Uh-oh... Parser exception", e);
			} catch (org.xml.sax.SAXException e) {
				Log.d("NewsFeedDataRepository", "Uh-oh... Sax exception", e);
			}

			return feed;
		}// end fetchFeed
	}

	public final class UpdateFeedTask implements Callable<Boolean>{
		public final ItemInfo feed;
		public UpdateFeedTask(ItemInfo feed) { this.feed = feed; }

		@Override
		public Boolean call() {
			final ItemInfo currentFeed = feed;
			long feedKey = currentFeed.id;

			RssParser parser = new RssParser();
			try {
				ItemInfo updatedFeed = parser.parse(currentFeed.url);
				// The parsed feed takes the stored id, so updateFeed writes to the existing row.
				updatedFeed.id = feedKey;

				//update DB with the changed feed
				dbAdapter.updateFeed(updatedFeed);

				//NEW feed, we better add the items
				int state = currentFeed.state;
				if (state == 1) {
					dbAdapter.addNewItems(updatedFeed);
				}

				//refresh the favicon
				dbAdapter.fetchFavicon(updatedFeed, currentFeed.homepage);
			} catch (java.io.IOException e) {
				Log.e("NewsFeedDataRepository", "Uh-oh... db Problems in UpdateFeedTasks for feed with ID: " + feedKey, e);
				// Returning false ends the update for this feed; the callback in updateAllFeeds
				// still counts it down.
				return false;
			} catch (org.xml.sax.SAXException e) {
				Log.e("NewsFeedDataRepository", "Uh-oh... SAX Problems in UpdateFeedTasks for feed with ID: " + feedKey, e);
				return false;
			} catch (javax.xml.parsers.ParserConfigurationException e) {
				Log.e("NewsFeedDataRepository", "Uh-oh... parsing problems in UpdateFeedTasks for feed with ID: " + feedKey, e);
				return false;
			}

			return true;
		}
	}

	public final class CleanupTask implements Runnable {
		@Override
		public void run() {
			// Every deletion runs under the adapter lock in a single transaction.
			synchronized (dbAdapter) {
				SQLiteDatabase db = dbAdapter.database;
				db.beginTransaction();
				try (Cursor cursor = dbAdapter.getOldestItemIds()) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						long docId = cursor.getLong(cursor.getColumnIndexOrThrow("docid"));
						dbAdapter.deleteItem(docId);
						cursor.moveToNext();
					}

					db.setTransactionSuccessful();
				}
				finally {
					// If any delete throws, setTransactionSuccessful is never reached, and
					// endTransaction rolls back every deletion.
					db.endTransaction();
				}
			}
		}
	}
}
