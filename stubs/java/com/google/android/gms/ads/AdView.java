// Stand-in for a banner view of the Google Mobile Ads SDK, which is not rebuilt here: nothing is
// fetched; a loaded banner shows a plain grey box of the ad size with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdSize adSize;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setVisibility(GONE);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        float density = getResources().getDisplayMetrics().density;
        setHeight((int) (adSize.height * density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (request.deliver(getContext(), listener)) {
            setText("Ad");
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setVisibility(VISIBLE);
        }
    }

    /**
     * This does nothing here, whereas the SDK's pause halts the banner's processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
        setVisibility(GONE);
    }
}
