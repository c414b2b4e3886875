// Stand-in for the Google Mobile Ads SDK, which no registry here serves; written for this project.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A banner that shows nothing: every load succeeds (onAdLoaded on the main looper) and a tap on a
 * loaded banner opens the "ad" (onAdOpened).
 */
public class AdManagerAdView extends FrameLayout {

    /** Test hook: how many banner requests were loaded, in all views. */
    public static int loadCount;

    private AdListener adListener;
    private boolean loaded;

    public AdManagerAdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && adListener != null) adListener.onAdOpened();
        });
    }

    /**
     * Ignored here, like the sizes.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Loads with no ad unit id or size set, where the SDK's loadAd throws IllegalStateException.
     */
    public void loadAd(AdManagerAdRequest request) {
        loadCount++;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
