/*
 * Plain stand-in for the Google Mobile Ads SDK (not rebuilt here): a banner that shows nothing.
 * loadAd always succeeds, and the listener hears onAdLoaded on the main thread afterwards, as
 * with the real SDK.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) mAdListener.onAdLoaded();
            }
        });
    }
}
