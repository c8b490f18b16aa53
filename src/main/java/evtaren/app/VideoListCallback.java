package evtaren.app;

import app.feed.VideoItem;

import java.util.List;
import java.util.Random;

/**
 * Publishes the video list, with ad placeholders for large lists, then passes false to loading,
 * refreshing and searching.
 */
public final class VideoListCallback implements EvtaRenApplication.ResultCallback {
	public final VideoViewModel viewModel;

	public VideoListCallback(VideoViewModel viewModel) {
		this.viewModel = viewModel;
	}

	@Override
	public void onResult(Object result) {
		List<VideoItem> adList = (List<VideoItem>) result;

		// Insert indexes start at 3 to 7 and grow by 3 to 7, so the fifth is at most 35; ids -1 to -5.
		if (adList.size() > 35) {
			int adCounter = new Random().nextInt(5) + 3;
			for (long fakeId = -1; fakeId >= -5; fakeId--) {
				VideoItem ad = new VideoItem();
				ad.docId = fakeId;
				adList.add(adCounter, ad);
				adCounter += new Random().nextInt(5) + 3;
			}
		}

		viewModel.videos.setValue(adList);
		viewModel.loading.setValue(false);
		viewModel.refreshing.setValue(false);
		viewModel.searching.setValue(false);
	}
}
