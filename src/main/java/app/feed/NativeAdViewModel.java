/*
 * Bridges one screen to the process-wide TweetViewModel. The constructor creates that shared store
 * on first use, mirrors its feed LiveData fields and subscribes permanently to its ad loader,
 * collecting each delivered ad. setQuery pushes query changes into the store and starts an async
 * search. onCleared has to undo the subscription and destroy the held ads before the references
 * are dropped.
 */
package app.feed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.LinkedList;

import evtaren.app.FeedListCallback;
import evtaren.app.TweetViewModel;
import evtaren.app.EvtaRenApplication;

/** ViewModel holding native ads and the feed state of the shared TweetViewModel. */
public final class NativeAdViewModel extends AndroidViewModel {
	public TweetViewModel store;
	public HashMap<Long, NativeAd> adsById = new HashMap<>(8, 0.75F);
	public LinkedList<NativeAd> recycledAds = new LinkedList<>();

	/** Keeps every ad delivered by the ad source. */
	private final class NativeAdObserver implements Observer<NativeAd> {
		@Override public void onChanged(NativeAd ad) {
			if (ad != null) {
				// push adds at the head, so the newest ad comes first.
				recycledAds.push(ad);
			}
		}
	}

	public NativeAdObserver adObserver = new NativeAdObserver();

	public final NativeAdLiveData adSource;

	public final MutableLiveData tweets;

	public final MutableLiveData loading;

	public final MutableLiveData refreshing;

	public final MutableLiveData searching;

	/**
	 * Runs before onCleared nulls the two collections, because it iterates both of them.
	 */
	public final void destroyAds() {
		for (NativeAd a : adsById.values()) {
			a.destroy();
		}
		for (NativeAd a : recycledAds) {
			a.destroy();
		}
		adsById.clear();
		recycledAds.clear();
	}

	/**
	 * Sets the search query to the given value and, if it differs from the current one, starts
	 * loading for it.
	 */
	public final void setQuery(String query) {
		// A search runs when the query goes from empty to non-empty, or when a non-empty query
		// changes: "" to "a" and "a" to "" search, while "" to "" and "a" to "a" do not.
		if (store.searchQuery.equals("") && !query.equals("")
		        || !store.searchQuery.equals("") && !store.searchQuery.equals(query)) {
			store.searchQuery = query;
			store.searching.setValue(Boolean.TRUE);
			EvtaRenApplication.executeAsync(store.new SearchTask(store.searchQuery),
			        new FeedListCallback(store));
		}
	}

	/** Creates a new NativeAdViewModel. */
	public NativeAdViewModel(Application app) {
		super(app);
		// Double-checked creation under the class lock, so concurrent constructors end up sharing
		// one TweetViewModel.
		if (TweetViewModel.instance == null) {
			synchronized (TweetViewModel.class) {
				if (TweetViewModel.instance == null) {
					TweetViewModel.instance = new TweetViewModel(app);
				}
			}
		}
		store = TweetViewModel.instance;
		adSource = store.adLoader;
		// observeForever is not tied to a lifecycle, so onCleared must remove this observer.
		adSource.observeForever(adObserver);
		tweets = store.tweets;
		loading = store.loading;
		refreshing = store.refreshing;
		searching = store.searching;
	}

	@Override
	public final void onCleared() {
		destroyAds();
		adSource.removeObserver(adObserver);
		adObserver = null;
		adsById = null;
		recycledAds = null;
		// Runs while store is still set. A non-empty shared query is reset to empty, which starts
		// a search for "".
		setQuery("");
		store = null;
	}
}
