/* Stand-in for the ad network's listener (not served here): AdView calls onAdLoaded. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
