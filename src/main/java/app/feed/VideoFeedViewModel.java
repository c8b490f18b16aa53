/*
 * Exposes the shared VideoViewModel's LiveData to the feed screen and keeps the native ads shown
 * in the list. adObserver pushes each ad from the repository's adLoader onto spareAds, the adapter
 * moves one into adsById the first time an ad row's id is bound, and releaseAds destroys both sets
 * on refresh and in onCleared. Searches run the repository's SearchTask in the background, with
 * VideoListCallback taking the result.
 */
package app.feed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import evtaren.app.VideoListCallback;
import evtaren.app.VideoViewModel;
import evtaren.app.EvtaRenApplication;

public final class VideoFeedViewModel extends AndroidViewModel {
    public final NativeAdLiveData adsLiveData;
    public final MutableLiveData videos;
    public final MutableLiveData loading;
    public final MutableLiveData refreshing;
    /**
     * Mirrors repository.searching, which search sets to TRUE whenever a new search starts.
     */
    public final MutableLiveData searching;
    /**
     * Ad bound to each ad row, keyed by that row's VideoItem id.
     */
    public HashMap<Long, NativeAd> adsById;
    /**
     * Ads not yet given to a row; push and pop both work at the head, newest first.
     */
    public LinkedList<NativeAd> spareAds;
    public VideoViewModel repository;
    public Observer adObserver;

    public VideoFeedViewModel(Application application) {
        super(application);
        // Creates the shared repository only once; the check is repeated inside the class lock so
        // a caller that waited on the lock reuses the instance made before it.
        if (VideoViewModel.instance == null) {
            synchronized (VideoViewModel.class) {
                if (VideoViewModel.instance == null) {
                    VideoViewModel.instance = new VideoViewModel(application);
                }
            }
        }
        repository= VideoViewModel.instance;
        adsById = new HashMap<>(8, 0.75f);
        spareAds = new LinkedList<>();

        adObserver=new Observer() {
            @Override
            public final void onChanged(Object o) {
                // Every non-null ad emitted becomes a spare, and null values are ignored.
                NativeAd ad = (NativeAd) o;
                if (ad != null)
                    spareAds.push(ad);
            }
        };
        adsLiveData=repository.adLoader;
        adsLiveData.observeForever(adObserver);

        videos=repository.videos;
        loading=repository.loading;
        refreshing=repository.refreshing;
        searching=repository.searching;
    }

    /**
     * Example traces: query "" and s "abc" starts a search; "abc" and "abc" does nothing; "abc"
     * and "" starts an unfiltered one; "" and "" does nothing.
     */
    public final void search(String s) {
        // Start a new search only when the query actually changed.
        if (repository.searchQuery.equals("") && !s.equals("")
                || !repository.searchQuery.equals("") && !repository.searchQuery.equals(s)) {
            repository.searchQuery = s;
            repository.searching.setValue(Boolean.TRUE);
            EvtaRenApplication.executeAsync(repository.new SearchTask(repository.searchQuery),
                    new VideoListCallback(repository));
        }
    }

    /**
     * Order matters: search("") must run before repository is nulled because it reads the field,
     * and for a non-empty query it starts an unfiltered load in the shared repository.
     */
    @Override
    public final void onCleared() {
        releaseAds();
        adsLiveData.removeObserver(adObserver);
        adObserver=null;
        adsById = null;
        spareAds = null;
        search("");
        repository = null;
    }

    /**
     * Destroys every held ad, assigned and spare, then empties both collections; called by the
     * fragment's refresh gesture and by onCleared.
     */
    public final void releaseAds() {
        for (NativeAd value : adsById.values())
            value.destroy();
        Iterator<NativeAd> iterator=spareAds.iterator();

        while (iterator.hasNext())
            iterator.next().destroy();

        adsById.clear();
        spareAds.clear();
    }

}
