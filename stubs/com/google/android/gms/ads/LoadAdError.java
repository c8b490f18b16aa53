// Stand-in for the Google Mobile Ads SDK: no ad is ever served; every load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class LoadAdError {
    private final String message;
    private final String domain;

    public LoadAdError(String message, String domain) {
        this.message = message;
        this.domain = domain;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    /** Reports a failed load to listener later on the main looper, as the SDK does. */
    static void postNoFill(AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onAdFailedToLoad(new LoadAdError("No fill.", "com.google.android.gms.ads")));
        }
    }
}
