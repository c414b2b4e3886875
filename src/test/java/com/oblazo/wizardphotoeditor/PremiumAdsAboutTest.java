/*
 * Drives MainActivity through EditorDriver under Robolectric to check the premium purchase flow
 * against BillingClient, banner and interstitial ads, the rate dialog and the About page with its
 * EULA buttons. Outcomes are read from the latest toast or dialog, the static counters on
 * AdManagerAdView and InterstitialAd, PremiumHelper.isPremium and the "settings" preferences.
 * Static fields on the helpers and the billing and ad classes persist from one driver to the next,
 * so freshProcess resets them before every test. bannerIsRequestedWhileNotPremiumAndNotOncePremium
 * also calls it between two drivers to mimic a restart.
 */
package com.oblazo.wizardphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.fonts.CameraHelper;

/** Premium purchase, ads, the About page and the rate dialog, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAdsAboutTest {

    /**
     * Supplies files that are deleted after each test, such as the red picture opened in the
     * interstitial test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each app start is a new process; here the services' static state is cleared instead. */
    @Before
    public void freshProcess() {
        // Cleared so the next MainActivity does not start with a billing manager left over from an
        // earlier test.
        PremiumHelper.billingManager = null;
        AdsHelper.adsInitialized = false;
        // Play is reachable by default; only
        // buyingWhilePlayIsOutOfReachSaysNotConnectedAndReconnects switches it off, and only for
        // its first start.
        BillingClient.serviceAvailable = true;
        AdsHelper.interstitialAd = null;
        // The assertions compare these counters with absolute numbers, so both must start at zero.
        AdManagerAdView.loadCount = 0;
        InterstitialAd.showCount = 0;
    }

    /**
     * These are the preferences the app persists, read here to check isPremium and eulaAccepted.
     */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    /**
     * Throws ClassCastException if the view with id is not a TextView, and NullPointerException if
     * the dialog has no such view.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseDialogShowsPricesAndAPurchaseAttemptLeavesTheAppUnpaid() {
        EditorDriver driver = new EditorDriver();
        driver.acceptEula();
        driver.click(R.id.llBuyPremium);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // BillingClient assigns prices by request order, not by product: the first product gets
        // $2.99 and every later one $1.49. So these two lines also check the order in which the
        // app requests its products.
        assertEquals("$2.99", text(dialog, R.id.tvPrice));
        assertEquals("$1.49", text(dialog, R.id.tvPriceOffer));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llPriceOffer).getVisibility());

        dialog.findViewById(R.id.positiveButton).performClick();
        // launchBillingFlow posts USER_CANCELED to the main looper, so the looper must run before
        // the cancel toast can be read.
        driver.idle();
        assertEquals(driver.activity.getString(R.string.inappbilling_purchase_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumHelper.isPremium);
        // With default true this passes only if isPremium was actually written as false; a missing
        // key would fail it.
        assertFalse(settings().getBoolean("isPremium", true));
    }

    @Test
    public void buyingWhilePlayIsOutOfReachSaysNotConnectedAndReconnects() {
        // Setup on the first start gets BILLING_UNAVAILABLE and the client stays not ready. The
        // flag goes back on before the click so a reconnect can succeed.
        BillingClient.serviceAvailable = false;
        EditorDriver driver = new EditorDriver();
        driver.acceptEula();
        BillingClient.serviceAvailable = true;
        driver.click(R.id.llBuyPremium);
        // The first click finds billing not ready and shows this toast; the second click then
        // reaches the price dialog, so a connection was made in between.
        assertEquals(driver.activity.getString(R.string.error_google_play_not_connected), ShadowToast.getTextOfLatestToast());
        driver.click(R.id.llBuyPremium);
        assertEquals("$2.99", text(ShadowDialog.getLatestDialog(), R.id.tvPrice));
    }

    @Test
    public void purchaseForcedByTheTestIsRefusedBySignatureCheck() throws Exception {
        EditorDriver driver = new EditorDriver();
        driver.acceptEula();
        // Hands the listener a purchase as if the user paid. The JSON has no purchaseState, so
        // Purchase reports it as PURCHASED, but the signature does not verify and the app must
        // refuse it.
        BillingClient.reportPurchaseForTest(new Purchase(
                "{\"productId\":\"remove_ads\",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"));
        driver.idle();
        assertEquals("Error: Invalid Purchase", ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumHelper.isPremium);
        // A refused purchase leaves the ads in place.
        assertTrue(driver.activity.hasBanner());
    }

    @Test
    public void bannerIsRequestedWhileNotPremiumAndNotOncePremium() {
        EditorDriver driver = new EditorDriver();
        // Exactly one banner request for one non-premium start.
        assertEquals(1, AdManagerAdView.loadCount);
        // adBanner is a container, and its first child must be the very view that AdsHelper holds.
        View banner = ((ViewGroup) driver.activity.adBanner).getChildAt(0);
        assertSame(AdsHelper.getBannerView(), banner);
        banner.performClick();
        // lastEvents holds pairs whose second element is the event Bundle; the newest entry must
        // carry action ad_opened.
        assertEquals("ad_opened", FirebaseAnalytics.lastEvents.get(FirebaseAnalytics.lastEvents.size() - 1)
                .second.getString("action"));

        // commit() writes synchronously, so the value is already stored when the next driver
        // starts.
        settings().edit().putBoolean("isPremium", true).commit();
        // Resets loadCount, so the 0 below counts only the premium start.
        freshProcess();
        EditorDriver premium = new EditorDriver();
        assertEquals(0, AdManagerAdView.loadCount);
        assertFalse(premium.activity.hasBanner());
        assertEquals(View.GONE, premium.activity.findViewById(R.id.llBuyPremium).getVisibility());
    }

    @Test
    public void interstitialBeforeSaveIsThrottled() throws Exception {
        // Without mounted external storage, saveImage would have nowhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EditorDriver driver = new EditorDriver();
        driver.acceptEula();
        // The picture is 40 by 30, so pixel (20, 15) below is its centre.
        driver.openPicture(EditorDriver.writePicture(tmp.newFile("red.png"), 40, 30, Color.RED));
        File dir = new File(CameraHelper.getPictureAbsolutePath(driver.activity.getString(R.string.app_name)));
        // These are cumulative show counts. The first save shows an ad, and the second falls
        // inside the interval and shows none. Before the third, the last show time is moved back
        // past the interval, so an ad shows again.
        int[] shown = {1, 1, 2};
        for (int i = 0; i < 3; i++) {
            // This moves the clock back instead of sleeping. The extra 1000 ms makes the elapsed
            // time exceed the interval rather than merely equal it.
            if (i == 2) AdsHelper.lastInterstitialTime -= AdsHelper.getInterstitialIntervalMs() + 1000;
            driver.activity.saveImage(null);
            driver.idle();
            assertEquals(shown[i], InterstitialAd.showCount);
            File[] saved = dir.listFiles();
            // Every save adds exactly one file, whether or not an ad was shown.
            assertEquals(i + 1, saved.length);
            int pixel = BitmapFactory.decodeFile(saved[i].getPath()).getPixel(20, 15);
            // The thresholds allow small colour shifts from encoding while still requiring the
            // saved centre to be red.
            assertTrue(Color.red(pixel) > 230 && Color.green(pixel) < 30);
            // Puts each save at a later millisecond than the previous one.
            Thread.sleep(2);
        }
    }

    @Test
    public void rateDialogComesOnTheThirdLaunchAndNeverKeepsItAway() {
        for (int launch = 1; launch <= 6; launch++) {
            new EditorDriver();
            // getShownDialogs accumulates over the whole test. Sizes of 0, 0, 1, 1, 1, 1 therefore
            // mean the only dialog ever shown is the one on launch 3: none before it and none
            // after "never" was pressed.
            assertEquals(launch < 3 ? 0 : 1, ShadowDialog.getShownDialogs().size());
            if (launch == 3) {
                ShadowDialog.getLatestDialog().findViewById(R.id.loRateNever).performClick();
                // Pressing "never" must also dismiss the dialog.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    @Test
    public void aboutPageShowsVersionAndMoreHistoryAndEulaDeclineClosesTheApp() {
        EditorDriver driver = new EditorDriver();
        assertEquals("1.0", ((TextView) driver.activity.findViewById(R.id.tvAppVersion)).getText().toString());
        TextView history = driver.activity.findViewById(R.id.tvVersionHistory);
        int shortLength = history.getText().length();
        driver.click(R.id.tvVersionHistoryMore);
        // "More" must replace the short history with a longer text.
        assertTrue(history.getText().length() > shortLength);

        driver.click(R.id.iDoNotAgreeBtn);
        assertTrue(driver.activity.isFinishing());
        // Default true means this passes only if declining stored eulaAccepted as false.
        assertFalse(settings().getBoolean("eulaAccepted", true));
    }
}
