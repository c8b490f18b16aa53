package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;
import evtaren.app.NavigationHomeActivity;
import evtaren.app.NewsFeedRepository;
import evtaren.app.R;
import evtaren.app.TweetViewModel;
import evtaren.app.VideoViewModel;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		// AndroidViewModelFactory keeps the first test's Application in a static field.
		Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
		factory.setAccessible(true);
		factory.set(null, null);
		VideoViewModel.instance = null;
		VideoDbAdapter.instance = null;
		NewsFeedRepository.instance = null;
		NewsFeedDbAdapter.instance = null;
		TweetViewModel.instance = null;
		TweetDbAdapter.instance = null;
		server = StandInServer.start(0, folder.getRoot());
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		String c = "YOUR_YOUTUBE_CHANNEL_ID\t";
		write("channels.tsv", c + "WWE\t" + base + "/icon.png\n");
		write("videos.tsv", c + "v1\t2026-11-30T23:30:00Z\tRaw recap\t" + base + "/1.jpg\n"
				+ c + "v3\t2026-12-02T08:05:00Z\tSmackDown preview\t" + base + "/3.jpg\n"
				+ c + "v2\t2026-12-01T10:00:00Z\tRaw highlights\t" + base + "/2.jpg\n");
		setUrl(base + "/youtube/v3/");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("twitter_api_url", base + "/1.1/").commit();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void listsRefreshedVideosNewestFirstSearchesAndTapShowsPlayerMissingDialog() throws Exception {
		VideoFeedFragment fragment = launch();
		assertEquals(List.of("SmackDown preview|Dec 2, 2026 8:05 AM", "Raw highlights|Dec 1, 2026 10:00 AM",
				"Raw recap|Nov 30, 2026 11:30 PM"), rows(fragment));

		fragment.onQueryTextChange("raw");
		waitFor(() -> fragment.adapter.getCount() == 2);
		assertEquals(List.of("Raw highlights|Dec 1, 2026 10:00 AM", "Raw recap|Nov 30, 2026 11:30 PM"), rows(fragment));

		row(fragment, 0).findViewById(R.id.videos_list_card_view).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void refreshSkipsStoredVideosAndAFailedFetchKeepsTheList() throws Exception {
		VideoFeedFragment fragment = launch();
		VideoViewModel model = VideoViewModel.instance;
		refresh(model);
		assertEquals(3, model.videos.getValue().size());

		setUrl(base + "/gone/");
		refresh(model);
		assertEquals(3, model.videos.getValue().size());
		assertEquals(3, fragment.adapter.getCount());
	}

	@Test
	public void formatDateReadsUtcStrictly() throws Exception {
		VideoFeedFragment fragment = launch();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			assertEquals("Jan 5, 2027 3:07 PM", fragment.adapter.formatDate("2027-01-05T15:07:00Z"));
			fragment.adapter.formatDate("2027-13-05T15:07:00Z");
			fail("month 13 was accepted");
		} catch (ParseException expected) {
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private VideoFeedFragment launch() throws Exception {
		NavigationHomeActivity activity = Robolectric.buildActivity(NavigationHomeActivity.class).setup().get();
		activity.pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		VideoFeedFragment fragment = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof VideoFeedFragment) fragment = (VideoFeedFragment) f;
		VideoFeedFragment found = fragment;
		waitFor(() -> found.adapter.getCount() == 3);
		return fragment;
	}

	private void refresh(VideoViewModel model) throws Exception {
		model.refreshing.setValue(true);
		model.refreshVideos();
		waitFor(() -> !model.refreshing.getValue());
	}

	private View row(VideoFeedFragment fragment, int i) {
		return fragment.adapter.getView(i, null, fragment.getListView());
	}

	private List<String> rows(VideoFeedFragment fragment) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < fragment.adapter.getCount(); i++) {
			View row = row(fragment, i);
			rows.add(((TextView) row.findViewById(R.id.userVideoTitleTextView)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.userVideoUploadedDateView)).getText());
		}
		return rows;
	}

	private void setUrl(String url) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("youtube_api_url", url).commit();
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(new File(folder.getRoot(), name).toPath(), text);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}
}
