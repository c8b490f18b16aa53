package app.feed;

import android.content.Context;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.material.card.MaterialCardView;

/**
 * Ads that arrive while there is no observer are destroyed instead of being kept.
 */
public final class NativeAdLiveData extends androidx.lifecycle.MutableLiveData<NativeAd> {

    public final Context context;
    public final String adUnitId;

    public NativeAdLiveData(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public final void onActive() {
        // Always a first attempt here, so a failure may lead to one retry.
        loadAds(context, Boolean.FALSE);
    }

    // Clears the value once no observer is left
    @Override
    public final void onInactive() {
        if (!hasObservers()) setValue(null);
    }

    // Loads five ads, falling back to a single ad request once if that fails
    public final void loadAds(Context context, Boolean isRetry) {
        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public final void onNativeAdLoaded(NativeAd nativeAd) {
                // Destroying an unwanted ad frees it at once rather than leaving it with nothing
                // to show it.
                if (!hasObservers()) nativeAd.destroy();
                else setValue(nativeAd);
            }
        });
        // Only the first attempt gets a failure listener, so a failed retry ends there. At most
        // one extra request is made.
        if (!isRetry) builder.withAdListener(new AdListener() {
            @Override
            public final void onAdFailedToLoad(LoadAdError error) {
                loadAds(context, Boolean.TRUE);
                Log.e("NewsFeedLanding N-ADs", "Message: " + error.getMessage() + " <<--->> Domain: " + error.getDomain());
            }
        });
        // These options apply to both the batch request and the retry.
        builder.withNativeAdOptions(new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .setRequestMultipleImages(true).build());
        AdLoader adLoader = builder.build();
        // The retry asks for a single ad. The first attempt asks for up to five, and each arrival
        // is passed to setValue in turn.
        if (isRetry) {
            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            adLoader.loadAds(new AdRequest.Builder().build(), 5);
        }
    }

    public static final class NativeAdViews {
        public MaterialCardView cardView;
        public ImageView iconView;
        public TextView advertiserView;
        public TextView headlineView;
        public RatingBar ratingBar;
        public TextView bodyView;
        public MediaView mediaView;
        public TextView storeView;
        public TextView priceView;
        public Button callToActionView;
    }
}
