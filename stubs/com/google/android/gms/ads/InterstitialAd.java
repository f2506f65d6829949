/*
 * Plain stand-in for the Google Mobile Ads SDK (not rebuilt here): a full-screen ad that shows
 * nothing. loadAd succeeds (onAdLoaded) unless a test's own call has set loadErrorCode; it then
 * fails with that code (onAdFailedToLoad, as when offline or with no fill). show() opens and at
 * once closes the ad (onAdOpened, onAdClosed). The listener hears each on the main thread, as
 * with the real SDK.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    /** Set only by a test's own call: a non-zero code makes every load fail with it. */
    public static int loadErrorCode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = loadErrorCode == 0;
                if (mAdListener == null) return;
                if (mLoaded) mAdListener.onAdLoaded();
                else mAdListener.onAdFailedToLoad(loadErrorCode);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdOpened();
                    mAdListener.onAdClosed();
                }
            }
        });
    }
}
