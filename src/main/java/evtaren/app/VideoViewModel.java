/*
 * Keeps the video page's list and flags in LiveData fields. refreshVideos fetches the channel icon
 * and latest videos from the YouTube Data API as JSON and stores them through the shared
 * VideoDbAdapter. It then runs a SearchTask on the current searchQuery and gives the list to
 * VideoListCallback, which adds ad rows and clears the flags. The adapter is created once per
 * process, and SearchTask reads it inside a block synchronized on it.
 */
package evtaren.app;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import app.feed.NativeAdLiveData;
import app.feed.VideoDbAdapter;
import app.feed.VideoItem;

/**
 * Process-wide holder of the video feed state. Building it starts a refresh from the YouTube Data
 * API, whose base URL is the setting youtube_api_url.
 */
public final class VideoViewModel {
	public static VideoViewModel instance;
	public final MutableLiveData<List<VideoItem>> videos = new MutableLiveData<>();
	public final MutableLiveData<Boolean> loading = new MutableLiveData<>();
	public final MutableLiveData<Boolean> refreshing = new MutableLiveData<>();
	public final MutableLiveData<Boolean> searching = new MutableLiveData<>();
	public final NativeAdLiveData adLoader;
	public final VideoDbAdapter dbAdapter;
	private final Context context;
	public String searchQuery = "";

	public VideoViewModel(Application application) {
		context = application.getApplicationContext();
		adLoader = new NativeAdLiveData(context, application.getString(R.string.news_feed_native_ad_unit_id));
		// The second null check inside the lock keeps two threads that both saw null from creating
		// two adapters.
		if (VideoDbAdapter.instance == null) {
			synchronized (VideoDbAdapter.class) {
				if (VideoDbAdapter.instance == null) {
					VideoDbAdapter.instance = new VideoDbAdapter(context);
				}
			}
		}
		dbAdapter = VideoDbAdapter.instance;
		loading.setValue(true);
		refreshVideos();
	}

	/**
	 * Stores the channel's newest videos, then publishes the stored videos matching searchQuery.
	 * A failed fetch is logged and the stored videos are published all the same.
	 */
	public final void refreshVideos() {
		// The lambda reads searchQuery when it runs, so the newest query applies.
		EvtaRenApplication.executeAsync(() -> {
			try {
				dbAdapter.insertAll(fetchVideos());
			} catch (Exception e) {
				Log.e("VideoViewModel", "Uh-oh... could not fetch the videos", e);
			}
			return new SearchTask(searchQuery).call();
		}, new VideoListCallback(this));
	}

	/**
	 * Makes two requests. The first, channels, gives the icon as the default thumbnail of the
	 * first channel returned. The second, search, gives up to 50 videos ordered by date. Every
	 * video gets that same icon. An empty channels items array makes getJSONObject(0) throw, and
	 * nothing is stored.
	 */
	private ArrayList<VideoItem> fetchVideos() throws Exception {
		String base = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("youtube_api_url", "https://www.googleapis.com/youtube/v3/");
		String channel = URLEncoder.encode(context.getString(R.string.youtube_channel_id), "UTF-8");
		String key = "&key=" + URLEncoder.encode(context.getString(R.string.youtube_api_key), "UTF-8");
		String iconUrl = readJson(base + "channels?part=snippet&id=" + channel + key)
				.getJSONArray("items").getJSONObject(0).getJSONObject("snippet")
				.getJSONObject("thumbnails").getJSONObject("default").getString("url");
		JSONArray items = readJson(base + "search?part=snippet&channelId=" + channel
				+ "&order=date&type=video&maxResults=50" + key).getJSONArray("items");
		ArrayList<VideoItem> fetched = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
			VideoItem video = new VideoItem();
			// videoId sits under id, the other fields under snippet; thumbUrl is the medium
			// thumbnail.
			video.videoId = items.getJSONObject(i).getJSONObject("id").getString("videoId");
			video.uploadedDate = snippet.getString("publishedAt");
			video.title = snippet.getString("title");
			video.thumbUrl = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
			video.iconUrl = iconUrl;
			fetched.add(video);
		}
		return fetched;
	}

	private static JSONObject readJson(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// HttpURLConnection.getInputStream throws for an error status, so an error body is never
		// parsed as JSON.
		try (InputStream in = connection.getInputStream()) {
			// The \A delimiter makes Scanner return the whole body as one token.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			// disconnect runs after the stream is closed, on success or failure.
			connection.disconnect();
		}
	}

	/** Stored videos whose title has a word starting with any word of the query (all for a blank one), newest first. */
	public final class SearchTask implements Callable<List<VideoItem>> {
		public final String query;

		public SearchTask(String query) {
			this.query = query;
		}

		@Override
		public List<VideoItem> call() {
			// "Ven, jup!" becomes "ven jup" and the MATCH argument "ven* OR jup*". A blank query
			// gives empty terms, no WHERE clause and null args, which lists every video.
			String terms = query.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
			String where = terms.isEmpty() ? "" : " WHERE title MATCH ?";
			String[] args = terms.isEmpty() ? null : new String[] {terms.replace(" ", "* OR ") + "*"};
			ArrayList<VideoItem> result = new ArrayList<>();
			synchronized (dbAdapter) {
				try (Cursor cursor = dbAdapter.database.rawQuery(
						"SELECT docid, * FROM video" + where + " ORDER BY uploaded_date DESC", args)) {
					while (cursor.moveToNext()) {
						result.add(dbAdapter.cursorToVideo(cursor));
					}
				}
			}
			return result;
		}
	}
}
