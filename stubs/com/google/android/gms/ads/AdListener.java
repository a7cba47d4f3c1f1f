// Stands in for Mobile Ads' AdListener (com.google.android.gms.ads, not served here): told when an ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
