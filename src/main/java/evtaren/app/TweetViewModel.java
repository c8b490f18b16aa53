/*
 * Keeps the chat page's tweet list and its flags in LiveData fields and refills them through
 * EvtaRenApplication.executeAsync. fetchTweets builds a twitter4j client from a preference and
 * string resources, then stores the account's latest statuses through the shared TweetDbAdapter.
 * It then runs a SearchTask with the current searchQuery and hands the list to FeedListCallback.
 * SearchTask does all its reads inside one block synchronized on the adapter, so no other block
 * locked on the same adapter runs between them.
 */
package evtaren.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import app.feed.NativeAdLiveData;
import app.feed.Tweet;
import app.feed.TweetDbAdapter;
import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Process-wide holder of the chat page: the stored tweets of one account, the current search and
 * the native ads. Building it starts a fetch, with loading set to true until the list arrives.
 */
public final class TweetViewModel {
	public static TweetViewModel instance;
	public final MutableLiveData<List<Tweet>> tweets = new MutableLiveData<>();
	public final MutableLiveData<Boolean> loading = new MutableLiveData<>();
	public final MutableLiveData<Boolean> refreshing = new MutableLiveData<>();
	public final MutableLiveData<Boolean> searching = new MutableLiveData<>();
	public final NativeAdLiveData adLoader;
	/**
	 * The task reads this when it runs, not when fetchTweets is called, so a query set in between
	 * already applies.
	 */
	public String searchQuery = "";
	private final Context context;
	private final TweetDbAdapter dbAdapter;

	public TweetViewModel(Application application) {
		context = application.getApplicationContext();
		adLoader = new NativeAdLiveData(context, application.getString(R.string.news_feed_native_ad_unit_id));
		// One adapter is shared by the process. The second null check inside the lock stops two
		// threads that both saw null from each creating one.
		if (TweetDbAdapter.instance == null) {
			synchronized (TweetDbAdapter.class) {
				if (TweetDbAdapter.instance == null) {
					TweetDbAdapter.instance = new TweetDbAdapter(context);
				}
			}
		}
		dbAdapter = TweetDbAdapter.instance;
		loading.setValue(true);
		fetchTweets();
	}

	/**
	 * Stores the account's newest tweets, then publishes the stored tweets matching searchQuery.
	 * A failed read is logged and the stored tweets are published all the same.
	 */
	public final void fetchTweets() {
		EvtaRenApplication.executeAsync(() -> {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A new client is built on every fetch, so a changed twitter_api_url setting takes
			// effect. Without the setting, the public endpoint is used, and the OAuth values come
			// from string resources.
			Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
					.setRestBaseURL(prefs.getString("twitter_api_url", "https://api.twitter.com/1.1/"))
					.setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key))
					.setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret))
					.setOAuthAccessToken(context.getString(R.string.twitter_access_token))
					.setOAuthAccessTokenSecret(context.getString(R.string.twitter_access_token_secret))
					.build()).getInstance();
			try {
				ArrayList<Tweet> fetched = new ArrayList<>();
				// Paging(1, 50) asks for the first page of at most 50 statuses of the account
				// named in the twitter_account resource.
				for (Status status : twitter.getUserTimeline(context.getString(R.string.twitter_account), new Paging(1, 50))) {
					fetched.add(toTweet(status));
				}
				// removeOrphans runs only after insertAll. A TwitterException skips both, and
				// other exceptions are not caught here.
				dbAdapter.insertAll(fetched);
				dbAdapter.removeOrphans();
			} catch (TwitterException e) {
				Log.e("TweetViewModel", "Reading the timeline failed", e);
			}
			// Runs whether or not the fetch succeeded, so the stored tweets are published either
			// way.
			return new SearchTask(searchQuery).call();
		}, new FeedListCallback(this));
	}

	/**
	 * docId stays 0 here. A retweet's original status is converted the same way into
	 * originalTweet, and the user id is kept as its decimal string.
	 */
	private static Tweet toTweet(Status status) {
		Tweet tweet = new Tweet();
		tweet.tweetId = status.getId();
		tweet.userId = Long.toString(status.getUser().getId());
		tweet.name = status.getUser().getName();
		tweet.screenName = status.getUser().getScreenName();
		tweet.avatarUrl = status.getUser().getProfileImageURLHttps();
		tweet.createdAt = status.getCreatedAt();
		tweet.text = status.getText();
		tweet.isRetweet = status.isRetweet();
		if (tweet.isRetweet) {
			tweet.originalTweet = toTweet(status.getRetweetedStatus());
		}
		tweet.hashtagEntities = status.getHashtagEntities();
		tweet.mediaEntities = status.getMediaEntities();
		tweet.urlEntities = status.getURLEntities();
		return tweet;
	}

	/**
	 * The stored tweets, newest first. A query keeps those whose text, name or handle has a word
	 * starting with one of the query's words; an empty query keeps all.
	 */
	public final class SearchTask implements Callable<List<Tweet>> {
		public final String query;

		public SearchTask(String query) {
			this.query = query;
		}

		@Override
		public List<Tweet> call() {
			StringBuilder match = new StringBuilder();
			// Words are runs of letters and digits; a leading separator yields an empty first
			// word, which is skipped. "Ven, jup" builds text:ven* OR name:ven* OR screen_name:ven*
			// OR text:jup* OR name:jup* OR screen_name:jup*.
			for (String word : query.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
				if (word.isEmpty()) continue;
				if (match.length() > 0) match.append(" OR ");
				match.append("text:").append(word).append("* OR name:").append(word)
						.append("* OR screen_name:").append(word).append('*');
			}
			ArrayList<Tweet> result = new ArrayList<>();
			synchronized (dbAdapter) {
				HashSet<Long> hits = null;
				// With no words, hits stays null and every timeline id is kept.
				if (match.length() > 0) {
					hits = new HashSet<>();
					try (Cursor c = dbAdapter.database.rawQuery("SELECT docid FROM tweet WHERE tweet MATCH ?",
							new String[] {match.toString()})) {
						while (c.moveToNext()) hits.add(c.getLong(0));
					}
				}
				// Each id from queryTimelineIds is looked up row by row, and an id with no tweet
				// row is skipped. The id order does not matter, because the list is sorted
				// afterwards.
				try (Cursor ids = dbAdapter.queryTimelineIds()) {
					while (ids.moveToNext()) {
						long docId = ids.getLong(0);
						if (hits != null && !hits.contains(docId)) continue;
						try (Cursor row = dbAdapter.database.rawQuery("SELECT docid, * FROM tweet WHERE docid = ?",
								new String[] {Long.toString(docId)})) {
							if (row.moveToFirst()) result.add(dbAdapter.cursorToTweet(row));
						}
					}
				}
			}
			// Descending createdAt puts the newest tweet first.
			result.sort((a, b) -> b.createdAt.compareTo(a.createdAt));
			return result;
		}
	}
}
