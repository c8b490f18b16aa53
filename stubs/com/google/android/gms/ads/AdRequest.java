// Stand-in for the Google Mobile Ads SDK: no ad is ever served; every load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
