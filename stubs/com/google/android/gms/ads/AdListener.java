// Stand-in for the Google Mobile Ads SDK: no ad is ever served; every load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
