package app.feed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import evtaren.app.NewsFeedRepository;

/** ViewModel exposing the state held by the NewsFeedRepository. */
public final class AppViewModel extends AndroidViewModel {
	public NewsFeedRepository repository;

	/**
	 * State taken from the repository.
	 */
	public final MutableLiveData state;

	/** Creates a new AppViewModel backed by the shared NewsFeedRepository. */
	public AppViewModel(Application app) {
		super(app);
		repository = NewsFeedRepository.getInstance(app);
		// Read once here, so state keeps the repository's selectedFeed even after onCleared drops
		// the repository reference.
		state = repository.selectedFeed;
	}

	@Override public final void onCleared() {
		repository = null;
	}
}
