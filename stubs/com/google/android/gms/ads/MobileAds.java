// Stands in for Mobile Ads' MobileAds (com.google.android.gms.ads, not served here for support-library apps): the ad
// service is a plain local placeholder (see InterstitialAd), so there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
