/*
 * Tests storage and listing rules of NewsFeedDbAdapter and NewsFeedRepository in Robolectric,
 * dating items in whole days so stored dates read back as day numbers. The tests check which items
 * addNewItems keeps and how search matches word prefixes of titles and feed names. They also check
 * where ad rows go in long lists and how many old items an update prunes. load and update wait for
 * background work before reading results.
 */
package app.feed;

import static evtaren.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evtaren.app.EvtaRenApplication;
import evtaren.app.NewsFeedRepository;
import evtaren.app.TestApp;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedRulesTest {
	/**
	 * Milliseconds per day. item dates an item at day * DAY, and a stored pubDate divided by DAY
	 * gives the day back.
	 */
	private static final long DAY = 86_400_000L;
	private NewsFeedDbAdapter db;
	private NewsFeedRepository repo;

	@Before
	public void setUp() {
		db = TestApp.reset(); // no stored feed: building the repository fetches nothing
		repo = NewsFeedRepository.getInstance(RuntimeEnvironment.getApplication());
	}

	private long feed(String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		// Hashing the title gives each test feed its own url.
		v.put("url", "http://news.test/" + title.hashCode());
		v.put("homepage", "http://news.test/");
		v.put("enabled", 1);
		return db.database.insert("feeds", null, v);
	}

	private static FeedItem item(String title, String link, long day) throws Exception {
		FeedItem item = new FeedItem();
		item.title = title;
		item.link = new URL(link);
		item.guid = link;
		item.pubDate = new Date(day * DAY);
		return item;
	}

	private static Enclosure enclosure(String url) throws Exception {
		Enclosure enclosure = new Enclosure();
		enclosure.mime = "audio/mpeg";
		enclosure.url = new URL(url);
		return enclosure;
	}

	private List<String> titles(Cursor c) {
		List<String> titles = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			titles.add(c.isNull(0) ? "ad" + c.getLong(1) : c.getString(c.getColumnIndexOrThrow("title")));
		c.close();
		return titles;
	}

	@Test
	public void addsOnlyItemsNewerThanTheLatestWithNoStoredTitleOrLink() throws Exception {
		ItemInfo info = new ItemInfo();
		info.id = feed("Loop News");
		info.items.add(item("Alpha", "http://news.test/a", 10));
		// Alpha, on day 10, becomes the latest stored item.
		db.addNewItems(info);

		FeedItem echo = item("Echo", "http://news.test/e", 14);
		echo.enclosures.add(enclosure("http://news.test/e.mp3"));
		// Beta (day 9) is older than the latest and is dropped. The second Alpha repeats a stored
		// title and Delta a stored link, so both go too. Echo, Foxtrot, Hotel India and India are
		// kept, even though India's link is a prefix of Hotel India's and its title is part of
		// that title.
		info.items = List.of(item("Beta older", "http://news.test/b", 9), item("Alpha", "http://news.test/c", 12),
				item("Delta", "http://news.test/a", 13), echo, item("Foxtrot", "http://news.test/f", 11),
				item("Hotel India", "http://news.test/h/i", 11), item("India", "http://news.test/h", 12));
		db.addNewItems(info);

		List<String> stored = new ArrayList<>();
		for (FeedItem i : db.getItems(info.id)) stored.add(i.title + "@" + i.pubDate.getTime() / DAY);
		// The expected list follows insertion order, not date order.
		assertEquals(List.of("Alpha@10", "Echo@14", "Foxtrot@11", "Hotel India@11", "India@12"), stored);
		FeedItem latest = db.getLatestItem(info.id);
		// Echo, day 14, is the latest, and its enclosure is read back with it.
		assertEquals("Echo", latest.title);
		assertEquals("audio/mpeg http://news.test/e.mp3", latest.enclosures.get(0).mime + " " + latest.enclosures.get(0).url);
	}

	@Test
	public void searchMatchesWordPrefixesOfItemsAndSourcesNewestFirst() throws Exception {
		long loop = feed("Loop News"), space = feed("Space Weekly");
		db.insertItem(loop, item("Mars rover wakes", "http://news.test/1", 5));
		db.insertItem(loop, item("Marshal plan anniversary", "http://news.test/2", 7));
		db.insertItem(loop, item("Venus probe", "http://news.test/3", 6));
		db.insertItem(loop, item("Jupiter moons", "http://news.test/4", 8));
		db.insertItem(space, item("Quiet day", "http://news.test/5", 4));

		// "Mar" matches the start of both Mars and Marshal, and the day 7 story comes first.
		assertEquals(List.of("Marshal plan anniversary", "Mars rover wakes"), titles(repo.new SearchQueryTask("Mar").call()));
		// A run of spaces still splits two words, and a story matching either word is listed.
		assertEquals(List.of("Jupiter moons", "Venus probe"), titles(repo.new SearchQueryTask("ven  jup").call()));
		// "spa" matches the feed title Space Weekly, so its item is listed though the item's own
		// title lacks the prefix.
		assertEquals(List.of("Quiet day"), titles(repo.new SearchQueryTask("spa").call()));
		// "ars" is inside words but starts none, so nothing matches.
		assertEquals(List.of(), titles(repo.new SearchQueryTask("ars").call()));
		// A blank query lists all five stories.
		assertEquals(5, titles(repo.new SearchQueryTask(" ").call()).size());
		repo.searchQuery = "\"mars"; // an open quote is a malformed MATCH expression
		// load waits for a non-null cursor, so the malformed expression must still deliver a
		// cursor, an empty one.
		assertEquals(List.of(), load());
	}

	@Test
	public void overThirtyFiveRowsGetFiveAdRowsSpreadThreeToSevenApart() throws Exception {
		long loop = feed("Loop News");
		for (int i = 1; i <= 35; i++) db.insertItem(loop, item("Story " + i, "http://news.test/" + i, i));
		// At exactly 35 rows no ads are added.
		assertEquals(35, load().size()); // no ads at 35 rows

		db.insertItem(loop, item("Story 36", "http://news.test/36", 36));
		// Ad positions are random, so ten runs sample several layouts.
		for (int run = 0; run < 10; run++) {
			List<String> rows = load();
			assertEquals(41, rows.size());
			List<String> stories = new ArrayList<>();
			int ad = 0, last = -1;
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).startsWith("ad")) {
					// Ads come in id order, -1 to -5. The first sits at index 3 to 7, and each
					// later one 3 to 7 rows after the previous.
					assertEquals("ad" + (-++ad), rows.get(i));
					int gap = last < 0 ? i : i - last;
					assertTrue(rows.toString(), gap >= 3 && gap <= 7);
					last = i;
				} else {
					stories.add(rows.get(i));
				}
			}
			assertEquals(5, ad);
			// Stories stay newest first around the ads, from Story 36 down to Story 1.
			for (int i = 0; i < 36; i++) assertEquals("Story " + (36 - i), stories.get(i));
		}
	}

	private List<String> load() throws InterruptedException {
		// Clearing the value first makes the wait below see the new cursor, not the previous one.
		repo.feedsCursor.setValue(null);
		repo.loadFeedCursor();
		waitFor(() -> repo.feedsCursor.getValue() != null);
		return titles(repo.feedsCursor.getValue());
	}

	@Test
	public void overSixThousandItemsTheOldestThousandAreDeleted() throws Exception {
		// The recursive CTE inserts items 1 to 6000 of feed id 1, with item i dated day i and
		// every item unread.
		db.database.execSQL("INSERT INTO items (_id, feed_id, link, guid, title, pubdate, read) WITH RECURSIVE n(i) AS"
				+ " (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 6000) SELECT i, 1, 'http://news.test/' || i, i, 'S' || i, i * "
				+ DAY + ", 0 FROM n");
		// Putting an enclosure on item 1, the oldest, checks that pruning removes enclosures with
		// their items.
		db.insertEnclosure(1, enclosure("http://news.test/1.mp3"));

		// Exactly 6000 items is not over the limit, so nothing is deleted.
		assertEquals(6000, update());
		db.insertItem(1, item("S6001", "http://news.test/6001", 6001));
		// At 6001 items the oldest 1000 go, leaving 5001, with day 1001 the earliest.
		assertEquals(5001, update());
		Cursor c = db.database.rawQuery("SELECT min(pubdate) FROM items", null);
		c.moveToFirst();
		assertEquals(1001 * DAY, c.getLong(0));
		c.close();
		assertEquals(0, DatabaseUtils.queryNumEntries(db.database, "enclosures"));
	}

	// runs updateAllFeeds and waits for the work it queued
	private long update() throws InterruptedException {
		// A fresh pool is needed each time because a shut-down executor takes no new tasks.
		// shutdown still lets queued tasks finish, and awaitTermination fails the test if they
		// take over 30 seconds.
		EvtaRenApplication.executor = Executors.newCachedThreadPool();
		repo.updateAllFeeds();
		EvtaRenApplication.executor.shutdown();
		assertTrue(EvtaRenApplication.executor.awaitTermination(30, TimeUnit.SECONDS));
		return DatabaseUtils.queryNumEntries(db.database, "items");
	}
}
