package evtaren.app;

import androidx.lifecycle.MutableLiveData;

import app.feed.Tweet;

import java.util.List;
import java.util.Random;

/**
 * Publishes the tweet list, with ad placeholders for large lists, then passes false to loading,
 * refreshing and searching.
 */
public final class FeedListCallback implements EvtaRenApplication.ResultCallback {
	public final TweetViewModel viewModel;

	public FeedListCallback(TweetViewModel viewModel) {
		this.viewModel = viewModel;
	}

	@Override
	public void onResult(Object result) {
		// The list is changed in place, so it must be mutable.
		List<Tweet> adList = (List<Tweet>)result;

		TweetViewModel viewModel = this.viewModel;
		MutableLiveData<List<Tweet>> tweets = viewModel.tweets;
		int cursorRows = adList.size();

		// Insert indexes start at 3 to 7 and grow by 3 to 7, so the fifth is at most 35. That is
		// always within a list of at least 36 entries. Placeholder ids run from -1 to -5.
		if (cursorRows > 35) {
			int adCounter = new Random().nextInt(5) + 3;
			long fakeId = -1;
			// insert five ad placeholders
			for (int i = 0; i < 5; i++) {
				adList.add(adCounter, new Tweet(fakeId));
				// set the next ad position
				adCounter += new Random().nextInt(5) + 3;
				fakeId--;
			}
		}

		tweets.setValue(adList);

		//dispatch the list and clear the flags
		viewModel.loading.setValue(false);
		viewModel.refreshing.setValue(false);
		viewModel.searching.setValue(false);
	}
}
