/*
 * View model that gives the item screen the shared NewsFeedRepository, fetched through getInstance
 * with the application.
 */
package app.feed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import evtaren.app.NewsFeedRepository;

public final class ItemViewModel extends AndroidViewModel {

    public final NewsFeedRepository repository;

    public ItemViewModel(Application application) {
        super(application);
        repository = NewsFeedRepository.getInstance(application);
    }
}
