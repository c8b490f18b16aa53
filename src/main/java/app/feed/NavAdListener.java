/*
 * Hides the navigation home screen's banner ad view when its ad fails to load; GONE also removes
 * the space the view took in the layout.
 */
package app.feed;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import evtaren.app.NavigationHomeActivity;

public final class NavAdListener extends AdListener {

    public final NavigationHomeActivity activity;

    public NavAdListener(NavigationHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        activity.adView.setVisibility(View.GONE);
    }
}
