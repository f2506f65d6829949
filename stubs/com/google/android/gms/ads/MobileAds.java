/*
 * Plain stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: it lets
 * the app's code run and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "ads stand-in initialized for " + applicationCode);
    }
}
