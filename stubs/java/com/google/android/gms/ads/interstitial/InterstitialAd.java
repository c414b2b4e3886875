// Stand-in for the Google Mobile Ads SDK, which no registry here serves; written for this project.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Every load succeeds on the main looper. show() reports the ad shown at once, and the user
 * closing it (onAdDismissedFullScreenContent) on the main looper right after.
 */
public class InterstitialAd {

    /** Test hooks: how many interstitials were loaded and shown. */
    public static int loadCount;
    public static int showCount;

    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    /**
     * Always succeeds and ignores the unit id and request, where the SDK may call
     * onAdFailedToLoad.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        loadCount++;
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Draws nothing, and the activity is unused.
     */
    public void show(Activity activity) {
        showCount++;
        FullScreenContentCallback c = callback;
        if (c == null) return;
        c.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(c::onAdDismissedFullScreenContent);
    }
}
