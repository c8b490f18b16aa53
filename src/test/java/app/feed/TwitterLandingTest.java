/*
 * Drives the tweet landing page and its storage under Robolectric. The first test writes a
 * tweets.tsv into a temporary folder served by TestApp and opens the fragment on page 2. It then
 * checks row order, relative ages, retweet labels, link and hashtag spans, and how search narrows
 * the list. The second test builds Tweet objects directly, stores them with TweetDbAdapter and
 * reads them back through raw full-text queries. It checks that entities survive the round trip
 * and that a shared retweet origin row lives until its last retweet is gone. Helpers flatten each
 * row into one pipe-joined string so whole lists compare in a single assertion.
 */
package app.feed;

import static evtaren.app.TestApp.row;
import static evtaren.app.TestApp.text;
import static evtaren.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import evtaren.app.R;
import evtaren.app.TestApp;
import evtaren.app.TweetViewModel;
import twitter4j.Status;
import twitter4j.TwitterObjectFactory;
import twitter4j.URLEntity;

@RunWith(RobolectricTestRunner.class)
public class TwitterLandingTest {
	/**
	 * Millisecond units: a minute is 60,000, an hour 3,600,000 and a day 86,400,000, used to place
	 * tweets at known ages before now.
	 */
	private static final long M = 60_000, H = 60 * M, D = 24 * H;
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		server = TestApp.serve(folder.getRoot());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void listsTweetsNewestFirstWithRetweetLinksAndHashtagAndSearchNarrows() throws Exception {
		long now = System.currentTimeMillis();
		// Name, screen name and image URL shared by every WWE row; each line reads id, these
		// columns, ISO time, then text, and row 1002 adds id, screen name, name and image of an
		// original author, which shows it as a WWE retweet.
		String w = "\tWWE\tWWE\thttp://127.0.0.1:1/w.png\t";
		// Ages are two days plus an hour, three hours ten minutes, and five minutes, so the
		// expected labels are 2d, 3h and 5m and the newest-first order is 1003, 1002, 1001.
		Files.writeString(new File(folder.getRoot(), "tweets.tsv").toPath(), "1001" + w + iso(now - 2 * D - H) + "\tRaw is live https://wwe.com/raw and tickets https://wwe.com/tix #RAW\t\n"
				+ "1002" + w + iso(now - 3 * H - 10 * M) + "\tBig win tonight #SmackDown\t\t900\tCodyRhodes\tCody Rhodes\thttp://127.0.0.1:1/c.png\n"
				+ "1003" + w + iso(now - 5 * M) + "\tSmackDown preview\t\n");
		TwitterLandingFragment fragment = TestApp.page(2, TwitterLandingFragment.class);
		// Waiting for the view model's loading flag to turn false means the file has been read
		// before the adapter is counted.
		waitFor(() -> Boolean.FALSE.equals(TweetViewModel.instance.loading.getValue()));
		assertEquals(3, fragment.adapter.getCount());
		assertEquals(List.of("WWE|@WWE|5m|SmackDown preview|",
				"Cody Rhodes|@CodyRhodes|3h|Big win tonight #SmackDown|  WWE retweeted",
				"WWE|@WWE|2d|Raw is live wwe.com/raw and tickets wwe.com/tix #RAW|"), rows(fragment));

		// Row 2 is the oldest tweet, the only one with two links and a hashtag.
		TextView textView = row(fragment, 2).findViewById(R.id.text);
		Spanned text = (Spanned) textView.getText();
		List<String> opened = new ArrayList<>();
		// Each click starts one activity, and getNextStartedActivity takes it off the queue, so
		// every loop pass reads the intent of its own link.
		for (TwitterLandingFragment.TweetAdapter.UrlSpan link : text.getSpans(0, text.length(), TwitterLandingFragment.TweetAdapter.UrlSpan.class)) {
			link.onClick(textView);
			opened.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + " opens "
					+ shadowOf(fragment.requireActivity()).getNextStartedActivity().getDataString());
		}
		assertEquals(List.of("wwe.com/raw opens https://wwe.com/raw", "wwe.com/tix opens https://wwe.com/tix"), opened);
		TwitterLandingFragment.TweetAdapter.HashtagSpan[] tags = text.getSpans(0, text.length(), TwitterLandingFragment.TweetAdapter.HashtagSpan.class);
		// The hashtag span holds the tag without its '#', while its range still covers the '#RAW'
		// text.
		assertEquals("RAW", tags[0].hashtag);
		assertEquals("#RAW", text.subSequence(text.getSpanStart(tags[0]), text.getSpanEnd(tags[0])).toString());

		// 'raw' leaves only tweet 1001; neither of the other two texts contains it.
		fragment.onQueryTextChange("raw");
		waitFor(() -> fragment.adapter.getCount() == 1);
		assertEquals(List.of("WWE|@WWE|2d|Raw is live wwe.com/raw and tickets wwe.com/tix #RAW|"), rows(fragment));
		// 'cody' is in no tweet text, so the single remaining row is the retweet, found through
		// its original author's name.
		fragment.onQueryTextChange("cody");
		waitFor(() -> fragment.adapter.getCount() == 1 && fragment.adapter.getItem(0).isRetweet);

		// Age labels: 6 s gives 'right now', 45.5 s gives '45s', 90 s rounds down to '1m', a day
		// and an hour gives '1d', and 366 days gives 'over a year ago'.
		assertEquals("right now", age(fragment, 6_000));
		assertEquals("45s", age(fragment, 45_500));
		assertEquals("1m", age(fragment, 90_000));
		assertEquals("1d", age(fragment, D + H));
		assertEquals("over a year ago", age(fragment, 366 * D));
	}

	@Test
	public void storedTweetsReadBackWithEntitiesAndARetweetOriginIsStoredOnceUntilOrphaned() throws Exception {
		Status status = TwitterObjectFactory.createStatus("{\"id\":5,\"created_at\":\"Tue Dec 01 10:00:00 +0000 2026\","
				+ "\"text\":\"Raw https://t.co/x #RAW\",\"user\":{\"id\":1,\"name\":\"WWE\",\"screen_name\":\"WWE\"},"
				+ "\"entities\":{\"hashtags\":[{\"text\":\"RAW\",\"indices\":[19,23]}],\"urls\":[{\"url\":\"https://t.co/x\","
				+ "\"expanded_url\":\"https://wwe.com/raw\",\"display_url\":\"wwe.com/raw\",\"indices\":[4,18]}],"
				+ "\"media\":[{\"id\":7,\"type\":\"photo\",\"url\":\"https://t.co/m\",\"media_url\":\"http://p/a.jpg\","
				+ "\"media_url_https\":\"https://p/a.jpg\",\"expanded_url\":\"https://p\",\"display_url\":\"p\",\"sizes\":{},\"indices\":[23,23]}]}}");
		Tweet tweet = tweet(5);
		tweet.hashtagEntities = status.getHashtagEntities();
		tweet.urlEntities = status.getURLEntities();
		tweet.mediaEntities = status.getMediaEntities();
		// Tweet 900 is the shared origin of the two retweets 1002 and 1003.
		Tweet origin = tweet(900);
		Tweet first = tweet(1002), second = tweet(1003);
		first.isRetweet = second.isRetweet = true;
		first.originalTweet = second.originalTweet = origin;
		TweetDbAdapter db = new TweetDbAdapter(RuntimeEnvironment.getApplication());
		db.insertAll(new ArrayList<>(List.of(tweet, first, second)));

		Tweet back;
		// tweet is queried with MATCH, so the id is quoted as a full-text phrase; docid is
		// selected ahead of the other columns.
		try (Cursor c = db.database.rawQuery("SELECT docid, * FROM tweet WHERE tweet_id MATCH '\"5\"'", null)) {
			c.moveToFirst();
			back = db.cursorToTweet(c);
		}
		// Date, hashtag, URL and media entities must come back field by field after storing and
		// reading.
		assertEquals(tweet.createdAt, back.createdAt);
		assertEquals("RAW|19|23", back.hashtagEntities[0].getText() + "|" + back.hashtagEntities[0].getStart() + "|" + back.hashtagEntities[0].getEnd());
		URLEntity url = back.urlEntities[0];
		assertEquals("https://t.co/x|https://wwe.com/raw|wwe.com/raw|4|18",
				url.getURL() + "|" + url.getExpandedURL() + "|" + url.getDisplayURL() + "|" + url.getStart() + "|" + url.getEnd());
		assertEquals("https://p/a.jpg", back.mediaEntities[0].getMediaURLHttps());

		// Though two retweets carry origin 900, only one row holds it as tweet_id.
		assertEquals(1, docIds(db, "tweet_id", 900).size());
		List<Long> retweets = docIds(db, "original_tweet_id", 900);
		assertEquals(2, retweets.size());
		// After the first retweet is deleted the origin still has a referrer and survives
		// removeOrphans; after the second it goes.
		db.deleteById(retweets.get(0));
		db.removeOrphans();
		assertEquals(1, docIds(db, "tweet_id", 900).size());
		db.deleteById(retweets.get(1));
		db.removeOrphans();
		assertEquals(0, docIds(db, "tweet_id", 900).size());
	}

	/**
	 * Builds a minimal WWE tweet; createdAt is a fixed base plus the id in milliseconds, so
	 * distinct ids get distinct times.
	 */
	private static Tweet tweet(long id) {
		Tweet tweet = new Tweet();
		tweet.tweetId = id;
		tweet.userId = "1";
		tweet.name = "WWE";
		tweet.screenName = "WWE";
		tweet.text = "tweet " + id;
		tweet.createdAt = new Date(1_700_000_000_000L + id);
		return tweet;
	}

	/**
	 * Collects docids of rows whose given column matches the id as a quoted phrase.
	 */
	private static List<Long> docIds(TweetDbAdapter db, String column, long id) {
		List<Long> ids = new ArrayList<>();
		try (Cursor c = db.database.rawQuery("SELECT docid FROM tweet WHERE " + column + " MATCH ?", new String[] {"\"" + id + "\""})) {
			while (c.moveToNext()) ids.add(c.getLong(0));
		}
		return ids;
	}

	/**
	 * Replaces the adapter's contents with one tweet created age ms before now and returns the
	 * timestamp text its row renders.
	 */
	private String age(TwitterLandingFragment fragment, long age) {
		Tweet tweet = tweet(1);
		tweet.createdAt = new Date(System.currentTimeMillis() - age);
		fragment.adapter.clear();
		fragment.adapter.add(tweet);
		return text(row(fragment, 0), R.id.timestamp);
	}

	/**
	 * Flattens each row as name|screen name|timestamp|text|retweeted-by, the last part empty
	 * unless that view is visible.
	 */
	private List<String> rows(TwitterLandingFragment fragment) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < fragment.adapter.getCount(); i++) {
			View row = row(fragment, i);
			TextView retweetedBy = row.findViewById(R.id.retweetedby);
			rows.add(text(row, R.id.username) + "|" + text(row, R.id.screen_name) + "|" + text(row, R.id.timestamp) + "|"
					+ text(row, R.id.text) + "|" + (retweetedBy.getVisibility() == View.VISIBLE ? retweetedBy.getText() : ""));
		}
		return rows;
	}

	/**
	 * Drops the milliseconds, e.g. 1,234,567 becomes 1,234,000, so Instant.toString prints whole
	 * seconds with no fraction.
	 */
	private static String iso(long millis) {
		return Instant.ofEpochMilli(millis / 1000 * 1000).toString();
	}
}
