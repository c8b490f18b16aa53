/*
 * Drives the news feed page in Robolectric against RSS and an icon served from a temporary folder
 * by a local HTTP server. setUp stores one enabled feed pointing at feed.rss there. Each test
 * writes that file, opens the page and waits for the adapter to reach an expected row count. The
 * first test covers ordering, pull-to-refresh, search, opening a story and closing search. The
 * second checks that ad rows stay hidden when no ad is loaded.
 */
package app.feed;

import static evtaren.app.TestApp.row;
import static evtaren.app.TestApp.text;
import static evtaren.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import evtaren.app.ItemViewActivity;
import evtaren.app.R;
import evtaren.app.TestApp;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedPageTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Works on the database adapter that TestApp.reset returns; the feed row is inserted
		// straight into its feeds table.
		NewsFeedDbAdapter db = TestApp.reset();
		server = TestApp.serve(folder.getRoot());
		base = TestApp.base(server);
		// The channel image in writeFeed points at this file, and the first test checks that row 0
		// shows a drawable for it.
		Files.write(new File(folder.getRoot(), "icon.png").toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
		ContentValues feed = new ContentValues();
		feed.put("title", "Loop News");
		feed.put("url", base + "/feed.rss");
		feed.put("homepage", base + "/");
		feed.put("enabled", 1);
		db.database.insert("feeds", null, feed);
	}

	@After
	public void tearDown() {
		// Stops the server with no delay, so the next test can start its own.
		server.stop(0);
	}

	/**
	 * Each argument is "title|path|pubDate", so "Mars rover wakes|a|..." links to base + "/a". The
	 * file is rewritten on every call, so a refresh reads the new contents.
	 */
	private void writeFeed(String... items) throws Exception {
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Loop News</title><link>" + base
				+ "/</link><image><url>" + base + "/icon.png</url></image>");
		for (String item : items) {
			String[] f = item.split("\\|");
			rss.append("<item><title>").append(f[0]).append("</title><link>").append(base).append("/").append(f[1])
					.append("</link><pubDate>").append(f[2]).append("</pubDate></item>");
		}
		Files.writeString(new File(folder.getRoot(), "feed.rss").toPath(), rss.append("</channel></rss>").toString());
	}

	@Test
	public void listsRefreshedStoriesNewestFirstSearchesAndOpensTheTappedStory() throws Exception {
		// The items are written out of date order, so the assertion below checks newest-first
		// sorting.
		writeFeed("Mars rover wakes|a|Mon, 30 Nov 2026 10:00:00 GMT", "Venus probe launched|b|Tue, 01 Dec 2026 09:00:00 GMT",
				"Mars dust storm|c|Sun, 29 Nov 2026 08:00:00 GMT");
		NewsFeedFragment page = TestApp.page(0, NewsFeedFragment.class);
		waitFor(() -> page.adapter.getCount() == 3);
		assertEquals(List.of("Venus probe launched", "Mars rover wakes", "Mars dust storm"), titles(page));
		assertNotNull(((ImageView) row(page, 0).findViewById(R.id.feedicon)).getDrawable());

		// The new file lacks both Mars stories and repeats Venus. Four rows after refresh show
		// that old stories are kept and Venus is not stored twice.
		writeFeed("Jupiter moons mapped|d|Wed, 02 Dec 2026 07:00:00 GMT", "Venus probe launched|b|Tue, 01 Dec 2026 09:00:00 GMT");
		// The refresh listener is read from the private mListener field and called directly, as a
		// swipe gesture would.
		SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(page.binding.swipeRefresh, "mListener");
		refresh.onRefresh();
		// Waiting on isRefreshing as well checks that the refresh flag was cleared, not just that
		// the list was refilled.
		waitFor(() -> page.adapter.getCount() == 4 && !page.binding.swipeRefresh.isRefreshing());
		assertEquals(List.of("Jupiter moons mapped", "Venus probe launched", "Mars rover wakes", "Mars dust storm"), titles(page));

		page.binding.fab.performClick();
		assertEquals(View.VISIBLE, page.binding.cardView.getVisibility());
		// submit is false, so the search must run from the text change alone; "mars" matches only
		// the two Mars titles.
		page.binding.searchView.setQuery("mars", false);
		waitFor(() -> page.adapter.getCount() == 2);
		assertEquals(List.of("Mars rover wakes", "Mars dust storm"), titles(page));

		// Row 1 of the filtered list is "Mars dust storm", and the docid extra of the started
		// activity must lead back to that story.
		row(page, 1).findViewById(R.id.news_list_card_view).performClick();
		Intent started = shadowOf(page.requireActivity()).getNextStartedActivity();
		assertEquals(ItemViewActivity.class.getName(), started.getComponent().getClassName());
		long docId = started.getLongExtra("evtaren.app.docid", -1);
		assertEquals("Mars dust storm", NewsFeedDbAdapter.instance.getItem(docId).title);

		page.onClose();
		assertEquals(View.GONE, page.binding.cardView.getVisibility());
	}

	@Test
	public void adRowsOfALongListStayHiddenWhileNoAdArrives() throws Exception {
		// 36 stories is one more than the 35 above which ad rows are added, giving 41 rows.
		// Minutes 10 to 45 give each story a distinct time.
		String[] items = new String[36];
		for (int i = 0; i < items.length; i++)
			items[i] = "Story " + i + "|s" + i + "|1 Nov 2026 10:" + (10 + i) + ":00 GMT";
		writeFeed(items);
		NewsFeedFragment page = TestApp.page(0, NewsFeedFragment.class);
		waitFor(() -> page.adapter.getCount() == 41);
		// the same rows again as a new cursor, still before its first row, as a refresh delivers it
		Cursor old = page.adapter.getCursor();
		// A null first column is copied as null rather than 0, since that null marks an ad row in
		// this cursor.
		MatrixCursor fresh = new MatrixCursor(old.getColumnNames());
		for (old.moveToFirst(); !old.isAfterLast(); old.moveToNext())
			fresh.addRow(new Object[] {old.isNull(0) ? null : old.getLong(0), old.getLong(1), old.getString(2), old.getString(3),
					old.getLong(4), old.getBlob(5)});
		// Setting the repository value directly hands the page the new cursor without a fetch.
		page.viewModel.repository.feedsCursor.setValue(fresh);
		int ads = 0;
		for (int i = 0; i < 41; i++) {
			// View type 1 is the ad row. With no ad loaded, each one must keep its ad container
			// GONE.
			if (page.adapter.getItemViewType(i) == 1) {
				ads++;
				assertEquals(View.GONE, row(page, i).findViewById(R.id.ad_root_container).getVisibility());
			}
		}
		assertEquals(5, ads);
	}

	private static List<String> titles(NewsFeedFragment page) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < page.adapter.getCount(); i++)
			titles.add(text(row(page, i), R.id.title));
		return titles;
	}
}
