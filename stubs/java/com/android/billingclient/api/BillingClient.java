// Stand-in for Google Play Billing, which no registry here serves; written for this project.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An account that owns nothing and never pays: setup succeeds (unless serviceAvailable is off), every requested product is
 * offered, no purchase is owned and every purchase flow ends cancelled by the user. Only a test's
 * call to reportPurchaseForTest delivers a purchase. Every answer comes on the main looper.
 */
public class BillingClient {

    private static final String[] PRICES = {"$2.99", "$1.49"};

    /** Test hook: false while Play is out of reach; setup then fails and the client stays not ready. */
    public static boolean serviceAvailable = true;

    /** The client built last, the one reportPurchaseForTest reports to. */
    private static BillingClient lastClient;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the real builder keeps it to bind to Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: delivers the purchase, as made by the user, to the listener of the client built last. */
    public static void reportPurchaseForTest(Purchase purchase) {
        BillingClient client = lastClient;
        if (client == null) throw new IllegalStateException("no BillingClient built yet");
        post(() -> client.listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Never calls onBillingServiceDisconnected, which the real client calls when Play drops the
     * connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = serviceAvailable;
            stateListener.onBillingSetupFinished(ready ? ok()
                    : new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable"));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Prices go by request order, not by product: the first product gets $2.99 and each
            // later one $1.49.
            String price = PRICES[Math.min(details.size(), PRICES.length - 1)];
            details.add(new ProductDetails(product.productId, product.productId, product.productId, price));
        }
        post(() -> responseListener.onProductDetailsResponse(ok(), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        post(() -> responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks here; the real build throws without a listener or enablePendingPurchases.
         */
        public BillingClient build() {
            lastClient = new BillingClient(listener);
            return lastClient;
        }
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }
}
