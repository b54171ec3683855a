// Stand-in for Google Mobile Ads' rewarded video ad, with no network: loading does nothing.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    public void loadAd(String adUnitId, AdRequest request) {
    }
}
