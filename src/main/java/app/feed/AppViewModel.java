package app.feed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import evtaren.app.NewsFeedRepository;

/** ViewModel exposing the state held by the NewsFeedRepository. */
public final class AppViewModel extends AndroidViewModel {
	public NewsFeedRepository repository;

	/**
	 * The result of the last source added, taken from the repository.
	 */
	public final MutableLiveData addedFeed;

	/** Creates a new AppViewModel backed by the shared NewsFeedRepository. */
	public AppViewModel(Application app) {
		super(app);
		repository = NewsFeedRepository.getInstance(app);
		// Read once here, so addedFeed keeps the repository's addedFeed even after onCleared drops
		// the repository reference.
		addedFeed = repository.addedFeed;
	}

	@Override public final void onCleared() {
		repository = null;
	}
}
