/*
 * Holds premium state, the billing client and the context in static fields. setContext must be
 * called first with the MainActivity, because getActivity and the billing callbacks cast the
 * stored context to Activity and MainActivity. initBillingClient builds a BillingClientHelper for
 * the remove-ads product and offer. Its onPremiumChanged callback stores the new state, saves
 * preferences, and then either hides the banner and the buy entry or starts AdsHelper's consent
 * flow. buyRemoveAds opens the purchase dialog only when billing checks pass, and otherwise
 * re-creates the client.
 */
package com.oblazo.wizardphotoeditor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.fonts.BillingClientHelper;
import app.fonts.PremiumPurchaseDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class PremiumHelper
{
    /**
     * Because this starts as true, initBillingClient and initBilling return at once, and no
     * billing client is created while it stays true.
     */
    public static boolean isPremium = true;
    public static BillingClientHelper billingManager;
    private static Context context;

    //region Properties

    public static void showShortToast(String message) {
        // Both toast helpers do nothing until setContext has supplied a context.
        if(context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String message) {
        if(context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    //endregion

    public static void logStatus(String message)
    {
    }

    //region Initialization

    public static Context getContext()
    {
        return PremiumHelper.context;
    }

    public static Activity getActivity()
    {
        // A context that is not an Activity makes this cast throw ClassCastException.
        return (Activity)PremiumHelper.context;
    }

    public static String getString(int id)
    {
        return PremiumHelper.context.getString(id);
    }

    public static String getRemoveAdsProductId()
    {
        return "remove_ads";
    }

    public static String getRemoveAdsOfferId()
    {
        return "remove_ads_offer";
    }

    private static String getPublicKey() {
        String s1 = "YOUR_BASE64_PUBLIC_KEY_PART_1";
        String s2 = "YOUR_BASE64_PUBLIC_KEY_PART_2";
        String s3 = "YOUR_BASE64_PUBLIC_KEY_PART_3";
        String s4 = "YOUR_BASE64_PUBLIC_KEY_PART_4";
        return  s1 + s2 + s3 + s4;
    }

    public static void initBilling() {
        initBillingClient(false);
    }

    public static void initBillingClient(boolean forceReinit) {
        if(isPremium) return;

        Log.d("CONTROL", "initializeBillingClient");
        // A ready client is kept unless forceReinit is set, as buyRemoveAds does after a failed
        // check.
        if(!forceReinit && billingManager != null && billingManager.isReady()) return; // Billing is already initialized
        logStatus("initializeBillingClient");
        List<String> productList = new ArrayList<>();
        productList.add(getRemoveAdsProductId());
        productList.add(getRemoveAdsOfferId());
        billingManager = new BillingClientHelper(getContext(), productList, PremiumHelper.getPublicKey())
        {
            @Override
            public void onPremiumChanged(boolean premiumState) {
                Log.d("CONTROL", "onPlayStoreQueryPremiumFinished-->isPremium=" + premiumState);
                boolean initiallyWasPremium = PremiumHelper.isPremium;
                PremiumHelper.isPremium = premiumState;

                // Any exception in this block is ignored, for example a context that is not a
                // MainActivity, and isPremium has already been updated by then.
                try
                {
                    MainActivity mainActivity = (MainActivity)PremiumHelper.context;
                    mainActivity.savePreferences();
                    // Premium hides the banner and the buy-premium entry in the sidebar, each only
                    // if it is found. Otherwise the consent flow starts, unless ads are already
                    // initialized.
                    if(PremiumHelper.isPremium)
                    {
                        View banner = mainActivity.adBanner;
                        if(banner != null) banner.setVisibility(View.GONE);

                        View sidebar = mainActivity.findViewById(R.id.scrollViewSideBar);
                        if(sidebar != null)
                            sidebar = sidebar.findViewById(R.id.llBuyPremium);
                        if(sidebar != null) sidebar.setVisibility(View.GONE);
                    }
                    else if(!AdsHelper.adsInitialized)
                        AdsHelper.requestConsent();
                } catch (Exception exception) {
                }
            }

            @Override
            public void onMessage(String message){
                // Known message keys are shown as localized strings; any other message is shown as
                // it is, in a long toast.
                switch(message){
                    case "premium_buy_thank_you":
                        PremiumHelper.showLongToast(PremiumHelper.getString(R.string.buy_remove_ads_ok));
                        break;
                    case "inappbilling_purchase_pending":
                        PremiumHelper.showLongToast(PremiumHelper.getString(R.string.inappbilling_purchase_pending));
                        break;
                    case "inappbilling_purchase_canceled":
                        PremiumHelper.showLongToast(PremiumHelper.getString(R.string.inappbilling_purchase_canceled));
                        break;
                    default:
                        PremiumHelper.showLongToast(message);
                        break;
                }
            }
        };
    }

    public static boolean shouldShowAds()
    {
        // True only while AppInfo reports fewer than two days since first launch: 0 or 1 gives
        // true, and 2 gives false.
        return (AppInfo.daysSinceFirstLaunch() < 2);
    }

    //endregion

    //region Events

    public static void buyRemoveAds()
    {
        // If any of these checks fails, the user sees a toast and the client is rebuilt with
        // forceReinit, so a later tap can open the dialog.
        if(PremiumHelper.billingManager == null ||
            PremiumHelper.billingManager.getPrice(PremiumHelper.getRemoveAdsProductId()) == "" ||
            !PremiumHelper.billingManager.isReady())
        {
            showShortToast(getString(R.string.error_google_play_not_connected));
            initBillingClient(true); // force re-initialization
            return;
        }

        new PremiumPurchaseDialog()
        {
            @Override
            public void onCancelled()
            {

            }

            @Override
            public void onPurchase(String productId)
            {
                // Readiness is checked again at purchase time. If it is lost, initBilling runs,
                // which builds a new client unless the current one reports ready.
                if(!PremiumHelper.billingManager.isReady()) {
                    PremiumHelper.showShortToast(PremiumHelper.getString(R.string.error_google_play_not_connected));
                    PremiumHelper.initBilling();
                }
                else
                {
                    PremiumHelper.billingManager.purchase(productId);
                }
            }
        };
    }

    /**
     * Stores the context that every other method here relies on, so this must be called before
     * them.
     */
    public static void setContext(Context context) {
        PremiumHelper.context = context;
    }
    //endregion
}
