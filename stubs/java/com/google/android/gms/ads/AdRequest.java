// Stand-in for an ad request of the Google Mobile Ads SDK, which is not rebuilt here: no ad server
// is reached. A request "loads" when the device has a connected network and fails with
// ERROR_CODE_NETWORK_ERROR otherwise, reported to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    AdRequest() {
    }

    /** Reports the outcome of a load to the listener and returns whether it loaded. */
    boolean deliver(Context context, AdListener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        boolean loaded = network != null && network.isConnected();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            });
        }
        return loaded;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
