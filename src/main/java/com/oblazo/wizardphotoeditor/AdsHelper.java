/*
 * Keeps banner and interstitial ad state in static fields and drives it through the Google Mobile
 * Ads and User Messaging Platform SDKs, using PremiumHelper's context, which must be the
 * MainActivity. requestConsent calls initMobileAds once consent allows ads. When initialization
 * completes it sets adsInitialized and calls MainActivity.showAds. The banner methods need
 * loadBanner to have created bannerView first, since pause, resume, destroy and loadBannerAd use
 * it without a null check. Interstitials are loaded by maybeLoadInterstitial, limited by time in
 * showInterstitial, and loaded again from the full-screen callbacks after a dismissal or a failed
 * show.
 */
package com.oblazo.wizardphotoeditor;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public abstract class AdsHelper
{
    //region Properties
    static AdManagerAdView bannerView;
    private static ConsentInformation consentInformation;
    static InterstitialAd interstitialAd;
    static long lastInterstitialTime;
    public static int interstitialShowCount;
    //endregion

    //region Initialization
    public static boolean adsInitialized;
    /**
     * Both ad unit IDs stay empty until initMobileAds assigns them, so any load started before
     * that uses an empty ID.
     */
    public static String bannerAdUnitId = "";
    public static String interstitialAdUnitId = "";


    /**
     * 180000 ms is three minutes, the least gap between interstitials once one has been shown
     * since the last reset of the count.
     */
    public static long getInterstitialIntervalMs() {
        return 180000;
    }

    public static void loadBanner()
    {
        bannerView = new AdManagerAdView(PremiumHelper.getActivity());
        bannerView.setAdUnitId(bannerAdUnitId);
        // getCurrentWindowMetrics exists only from API 30 (R), so older devices fall back to the
        // fixed standard banner size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            bannerView.setAdSizes(getAdaptiveAdSize());
        else
            bannerView.setAdSizes(AdSize.BANNER);
        
        // Register the ad listener
        bannerView.setAdListener(new AdListener() {

            // If an ad fails to load, log the error
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.d("CONTROL", "onAdFailedToLoad-->" + adError.toString());
            }

            @Override
            public void onAdLoaded() {
                Log.d("CONTROL", "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                // Each banner open logs one analytics event, and the cast requires the application
                // object to be an OblaZoApplication.
                OblaZoApplication oblaZoApplication = ((OblaZoApplication) PremiumHelper.getActivity().getApplication());
                oblaZoApplication.logEvent("stats", "ad_opened", "banner", 1);
            }
        });

        loadBannerAd();
    }

    public static void pauseBanner()
    {
        bannerView.pause();
    }

    private static AdSize getAdaptiveAdSize()
    {
        Rect rect = PremiumHelper.getActivity().getWindowManager().getCurrentWindowMetrics().getBounds();
        float widthPixels = rect.width();
        float density = PremiumHelper.getActivity().getResources().getDisplayMetrics().density;
        // Adaptive banners take a width in dp, so the window width in pixels is divided by the
        // density: 1080 px at density 2.625 gives 411 dp after truncation.
        int adWidth = (int)(widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(PremiumHelper.getActivity(), adWidth);
    }

    public static View getBannerView()
    {
        return bannerView;
    }

    public static void maybeLoadInterstitial() {
        if(interstitialAd != null) return; // already loaded
        // Setting the count to zero lets the next showInterstitial show the ad without waiting for
        // the interval. The timestamp is also set here, but it is ignored while the count is zero.
        interstitialShowCount = 0;
        lastInterstitialTime = System.currentTimeMillis();
        loadInterstitialAd();
    }

    public static void requestConsent()
    {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation = UserMessagingPlatform.getConsentInformation(PremiumHelper.getContext());
        // The consent update is asynchronous. On success, the form is shown only if it is
        // required, and ads are then initialized whenever canRequestAds allows it, even if the
        // form reported an error.
        consentInformation.requestConsentInfoUpdate(PremiumHelper.getActivity(), params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            PremiumHelper.getActivity(),
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("CONSENT", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                if (consentInformation.canRequestAds()) {
                                    initMobileAds();
                                }
                            });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("CONSENT", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Initialize right away if the current consent information already allows it
        if (consentInformation.canRequestAds()) {
            // adsInitialized becomes true only in the completion callback, so the guard in
            // initMobileAds covers calls made after initialization has finished.
            initMobileAds();
        }
    }

    public static void initMobileAds()
    {
        if(adsInitialized) return;

        // The IDs are assigned before initialization starts, so later banner and interstitial
        // loads pick them up.
        bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
        interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";

        MobileAds.initialize(PremiumHelper.getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // The flag is set before showAds runs, and the cast requires the stored activity
                // to be a MainActivity.
                adsInitialized = true;
                Log.d("CONTROL", "AdsHelper-->onInitializationComplete");
                ((MainActivity) PremiumHelper.getActivity()).showAds();
            }
        });
    }

    public static void loadBannerAd()
    {
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        bannerView.loadAd(adRequest);
    }

    public static void resumeBanner()
    {
        bannerView.resume();
    }

    static void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // load an interstitial ad
        InterstitialAd.load(
                PremiumHelper.getContext(),
                interstitialAdUnitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    // A failed load leaves interstitialAd null, so the next maybeLoadInterstitial
                    // call starts a new load.
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError)
                    {
                        // Handle the error
                        interstitialAd = null;
                        Log.d("CONTROL", "InterstitialAd-onAdFailedToLoad-->"  + adError.toString());
                    }
                    @Override
                    public void onAdLoaded(InterstitialAd loadedInterstitialAd)
                    {
                        Log.d("CONTROL", "InterstitialAd-onAdLoaded");
                        interstitialAd = loadedInterstitialAd;
                        // Once the ad is shown, the field is cleared so the same ad is not shown
                        // twice. After a dismissal or a failed show,
                        // MainActivity.onInterstitialClosed runs and another load starts.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d("CONTROL", "InterstitialAd-onAdDismissedFullScreenContent");
                                MainActivity mainActivity = ((MainActivity) PremiumHelper.getActivity());
                                mainActivity.onInterstitialClosed();
                                loadInterstitialAd(); // Preload another
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                Log.d("CONTROL", "InterstitialAd-onAdFailedToShowFullScreenContent");
                                MainActivity mainActivity = ((MainActivity) PremiumHelper.getActivity());
                                mainActivity.onInterstitialClosed();
                                loadInterstitialAd(); // Preload another
                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                interstitialAd = null;
                                Log.d("CONTROL", "InterstitialAd-onAdShowedFullScreenContent");
                            }
                        });
                    }
                });
    }
    //endregion

    //region Events

    public static void destroyBanner()
    {
        bannerView.destroy();
    }

    public static boolean showInterstitial()
    {
        try {
            long now = System.currentTimeMillis();
            // After a show at 1,000,000 ms, the next show is allowed only once now exceeds
            // 1,180,000; the first show after a reset needs only a loaded ad. Any exception from
            // show is swallowed and reported as false.
            if (interstitialAd != null && (interstitialShowCount == 0 || now > lastInterstitialTime + getInterstitialIntervalMs())) {
                lastInterstitialTime = now;
                interstitialAd.show(PremiumHelper.getActivity());
                interstitialShowCount += 1;
                return true;
            }
        } catch (Exception ignored){}
        return false;
    }
    //endregion
}
