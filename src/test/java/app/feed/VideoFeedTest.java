/*
 * Exercises the video feed page against channel and video TSV files served from a temporary
 * folder. setUp writes one channel and three videos that are not in date order. The first test
 * checks newest-first listing, UTC date text, search and the dialog a tap opens, then pins
 * formatDate's time zone and its strictness. The second checks that refreshing does not add stored
 * videos again and that a failing fetch leaves the list as it was.
 */
package app.feed;

import static evtaren.app.TestApp.row;
import static evtaren.app.TestApp.text;
import static evtaren.app.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import evtaren.app.R;
import evtaren.app.TestApp;
import evtaren.app.VideoViewModel;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		server = TestApp.serve(folder.getRoot());
		base = TestApp.base(server);
		// Every row starts with this channel id column, tying each video to the one channel.
		String c = "YOUR_YOUTUBE_CHANNEL_ID\t";
		write("channels.tsv", c + "WWE\t" + base + "/icon.png\n");
		// Written as Nov 30, Dec 2, Dec 1, so the listed order proves the rows are sorted by
		// upload time.
		write("videos.tsv", c + "v1\t2026-11-30T23:30:00Z\tRaw recap\t" + base + "/1.jpg\n"
				+ c + "v3\t2026-12-02T08:05:00Z\tSmackDown preview\t" + base + "/3.jpg\n"
				+ c + "v2\t2026-12-01T10:00:00Z\tRaw highlights\t" + base + "/2.jpg\n");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void listsRefreshedVideosNewestFirstWithUtcDatesSearchesAndTapShowsPlayerMissingDialog() throws Exception {
		VideoFeedFragment fragment = launch();
		// Times are shown in UTC: 23:30Z reads as 11:30 PM on Nov 30.
		assertEquals(List.of("SmackDown preview|Dec 2, 2026 8:05 AM", "Raw highlights|Dec 1, 2026 10:00 AM",
				"Raw recap|Nov 30, 2026 11:30 PM"), rows(fragment));

		// 'raw' keeps the two Raw videos, still newest first.
		fragment.onQueryTextChange("raw");
		waitFor(() -> fragment.adapter.getCount() == 2);
		assertEquals(List.of("Raw highlights|Dec 1, 2026 10:00 AM", "Raw recap|Nov 30, 2026 11:30 PM"), rows(fragment));

		// Tapping the first card must leave a dialog showing.
		row(fragment, 0).findViewById(R.id.videos_list_card_view).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());

		TimeZone zone = TimeZone.getDefault();
		// Under Tokyo's zone 15:07Z still formats as 3:07 PM, so formatDate ignores the default
		// zone; month 13 must raise ParseException rather than roll over.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("Jan 5, 2027 3:07 PM", fragment.adapter.formatDate("2027-01-05T15:07:00Z"));
			fragment.adapter.formatDate("2027-13-05T15:07:00Z");
			// fail throws AssertionError, which the ParseException catch does not swallow.
			fail("month 13 was accepted");
		} catch (ParseException expected) {
		} finally {
			// Restored in finally so the changed default zone cannot leak into later tests.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void refreshSkipsStoredVideosAndAFailedFetchKeepsTheList() throws Exception {
		VideoFeedFragment fragment = launch();
		VideoViewModel model = VideoViewModel.instance;
		refresh(model);
		// The refresh sees the same three videos; already stored ones are skipped, so the count
		// stays 3.
		assertEquals(3, model.videos.getValue().size());

		// The folder holds nothing under /gone/, so the next fetch from this API URL fails.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("youtube_api_url", base + "/gone/").commit();
		refresh(model);
		assertEquals(3, model.videos.getValue().size());
		assertEquals(3, fragment.adapter.getCount());
	}

	private VideoFeedFragment launch() throws Exception {
		VideoFeedFragment fragment = TestApp.page(1, VideoFeedFragment.class);
		// Waits until all three videos are listed before a test begins.
		waitFor(() -> fragment.adapter.getCount() == 3);
		return fragment;
	}

	private void refresh(VideoViewModel model) throws Exception {
		// Set to true first, so the wait below cannot pass before refreshVideos has run and
		// cleared it.
		model.refreshing.setValue(true);
		model.refreshVideos();
		waitFor(() -> !model.refreshing.getValue());
	}

	private List<String> rows(VideoFeedFragment fragment) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < fragment.adapter.getCount(); i++) {
			View row = row(fragment, i);
			// Title and upload date of each row, joined with '|'.
			rows.add(text(row, R.id.userVideoTitleTextView) + "|" + text(row, R.id.userVideoUploadedDateView));
		}
		return rows;
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(new File(folder.getRoot(), name).toPath(), text);
	}
}
