/*
 * Holds the news list's state across fragment views: it exposes the repository's cursor, loading,
 * refreshing and searching LiveData, and keeps loaded native ads. Ads arrive through a
 * forever-observer into a spare list, and the fragment's adapter moves them into a map keyed by
 * ad-row id. setQuery reloads the cursor only when the query changes, and onCleared destroys the
 * ads, detaches the observer and resets the query.
 */
package app.feed;

import android.app.Application;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.LinkedList;

import evtaren.app.NewsFeedRepository;

public final class NewsFeedViewModel extends androidx.lifecycle.AndroidViewModel {

    public NewsFeedRepository repository;
    /**
     * Ad assigned to each ad row, keyed by that row's negative _id.
     */
    public HashMap<Long, NativeAd> nativeAds;
    /**
     * Loaded ads not yet given to a row, used as a stack.
     */
    public LinkedList<NativeAd> spareAds;
    public androidx.lifecycle.Observer adObserver;
    public final NativeAdLiveData adSource;
    public final androidx.lifecycle.MutableLiveData cursorData;
    public final androidx.lifecycle.MutableLiveData loadingState;
    public final androidx.lifecycle.MutableLiveData refreshingState;
    public final androidx.lifecycle.MutableLiveData searchingState;

    public NewsFeedViewModel(Application application) {
        super(application);
        this.repository = NewsFeedRepository.getInstance(application);
        nativeAds = new HashMap<>(8, 0.75f);
        spareAds = new LinkedList<>();

        // newly loaded ads go to the spare list until a row claims them
        adObserver =
                new androidx.lifecycle.Observer() {
                    @Override
                    public void onChanged(Object o) {
                        NativeAd ad = (NativeAd) o;
                        if (ad != null) spareAds.push(ad);
                    }
                };
        adSource = this.repository.adLoader;
        // observeForever has no lifecycle owner, so onCleared must remove this observer.
        adSource.observeForever(adObserver);

        // These are the repository's own LiveData objects, not copies.
        cursorData = repository.feedsCursor;
        loadingState = repository.isLoading;
        refreshingState = repository.isRefreshing;
        searchingState = repository.isSearching;
    }

    public void clearAds() {
        // Destroys every ad in both collections before emptying them.
        for (NativeAd ad : nativeAds.values()) {
            ad.destroy();
        }
        for (NativeAd ad : spareAds) {
            ad.destroy();
        }
        nativeAds.clear();
        spareAds.clear();
    }

    public void setQuery(String query) {
        // Reloads only when the query really changes: "" to "" does nothing, "" to "cat" and "cat"
        // to "cats" reload, and so does "cat" to "", which clears the filter.
        if ((repository.searchQuery.equals("") && !query.equals("")) ||
                (!repository.searchQuery.equals("") && !repository.searchQuery.equals(query))) {
            repository.searchQuery = query;
            repository.isSearching.setValue(Boolean.TRUE);
            repository.loadFeedCursor();
        }
    }

    @Override
    public void onCleared() {
        // Ads are destroyed before the observer is removed; setQuery("") then resets the
        // repository's query, reloading the cursor if it was not already empty.
        clearAds();
        adSource.removeObserver(adObserver);
        adObserver = null;
        nativeAds = null;
        spareAds = null;
        setQuery("");
        repository = null;
    }
}
