/*
 * Wraps a Play Billing client for one-time in-app products whose ids are given at construction.
 * The constructor builds the client and connects. Once setup reports OK, it queries owned
 * purchases and loads product details, and a disconnect starts the connection again. Purchases
 * from that query and from the purchase listener both go through processPurchases, which checks
 * each signature with the stored public key, acknowledges new ones and reports premium state and
 * messages through the two abstract callbacks. purchase and getPrice depend on product details
 * that arrive asynchronously, so until then they do nothing or return an empty string.
 */
package app.fonts;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClientHelper {

    private String tag = "BillingClientHelper";

    private Context context;
    /**
     * Copied from the constructor argument and must hold only Strings, since every loop casts it
     * to ArrayList<String>.
     */
    ArrayList productIds = null;
    String publicKey = null;

    private BillingClient billingClient = null;
    /**
     * Stays null until the first product-details response arrives; getPrice and purchase both test
     * for that.
     */
    private List productDetails = null;

    public abstract void onMessage(String msg);
    public abstract void onPremiumChanged(boolean value);

    protected BillingClientHelper(Context context, List productIds, String publicKey) {
        Log.d("BillingClientHelper", "Created");
        this.context = context;
        this.productIds = new ArrayList(productIds);
        this.publicKey = publicKey;
        // Called last, so context, ids and public key are all set before the connection can report
        // back and trigger queries.
        setupBillingClient();
    }

    private void queryProductDetails() {
        ArrayList productList = new ArrayList<>();

        // Builds one INAPP product entry per configured id; an empty id list gives an empty
        // product list.
        for (String productId: (ArrayList<String>)productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        Log.d(tag, "getProductDetailsList - productList.size="+ productList.size());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        BillingClientHelper h = this;
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    Log.d(tag, "productDetailsList.size="+productDetailsList.size());
                    // Replaces the whole cached list, so an id the store did not return becomes
                    // unknown to getPrice and purchase.
                    h.productDetails = productDetailsList;
                    for (ProductDetails productDetails : productDetailsList) {
                        String id = productDetails.getProductId();
                        String name = productDetails.getName();
                        String desc = productDetails.getDescription();
                        String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        Log.d(tag, ("IN APP item: id="+id+",name="+name+",desc="+desc+",price="+price));
                    }
                }
        );
    }

    private void launchPurchaseFlow(ProductDetails productDetails) {
        ArrayList productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // The context passed at construction must be an Activity, or this cast throws
        // ClassCastException.
        billingClient.launchBillingFlow((Activity) context, billingFlowParams);
    }

    private boolean verifyPurchase(String signedData, String signature) {
        // Delegates to SignatureVerifier with the key from the constructor; processPurchases
        // treats false as an invalid purchase.
        return SignatureVerifier.verify(publicKey, signedData, signature);
    }

    void startConnection() {
        billingClient.startConnection(
            new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int rc = billingResult.getResponseCode();
                    if (rc == BillingClient.BillingResponseCode.OK) {
                        Log.d(tag, "Connection Established");
                        Log.d(tag, "calling queryPurchases()...");
                        // Purchases are queried independently of product details, so premium state
                        // can be restored even if details never load.
                        queryPurchases();
                        Log.d(tag, "calling getProductDetailsList()...");
                        queryProductDetails();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(tag, "Connection NOT Established");
                    // Reconnects immediately on every disconnect, with no delay and no retry
                    // limit.
                    startConnection();
                }
            }
        );
    }

    //get product price info
    public String getPrice(String productId) {
        // Returns the formatted one-time price of the first cached product with exactly this id.
        // It returns an empty string when details are not loaded yet or the id is absent.
        if(productDetails != null) {
            for (ProductDetails productDetails : (List<ProductDetails>)productDetails) {
                if (productDetails.getProductId().equals(productId)) {
                    return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
            }
        }

        return "";
    }

    /**
     * For each purchase, compares only its first product id with the configured ids and handles
     * the first match. purchaseCompleted is true only from the purchase listener, so the thank-you
     * message follows a new purchase but not a restore.
     */
    void processPurchases(List purchases, boolean purchaseCompleted) {
        for (Purchase purchase : (List<Purchase>) purchases) {
            for (String productId : (ArrayList<String>)productIds) {
                if (((String) purchase.getProducts().get(0)).equals(productId)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // A failed signature check reports an error and returns, so purchases
                        // later in the list are not processed.
                        if(this.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                            if(purchaseCompleted) {
                                onMessage("premium_buy_thank_you");
                            }
                            // A new purchase grants premium only after its acknowledgement returns
                            // OK; one already acknowledged grants it at once.
                            if(!purchase.isAcknowledged()) {
                                AcknowledgePurchaseParams ackPurchase = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                BillingClientHelper h = this;
                                billingClient.acknowledgePurchase(ackPurchase, billingResult -> {
                                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        h.onPremiumChanged(true);
                                    }
                                });
                            } else {
                                onPremiumChanged(true);
                            }
                            // Both breaks leave the id loop after the first matching id, so each
                            // purchase is handled once.
                            break;
                        } else {
                            onMessage("Error: Invalid Purchase");
                            return;
                        }
                    }
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        onMessage("inappbilling_purchase_pending");
                    }
                    else {
                        // Any state other than PURCHASED or PENDING, such as an unspecified state,
                        // revokes premium.
                        onPremiumChanged(false);
                    }
                    break;
                }
            }
        }
    }

    void setupBillingClient() {
        BillingClientHelper h = this;
        // enablePendingPurchases lets PENDING purchases reach the listener, where processPurchases
        // reports them without granting premium.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    int rc = billingResult.getResponseCode();
                    Log.d(tag, "billingResult.getResponseCode()=" + billingResult.getResponseCode());
                    // OK with a null list is not treated as success; it falls through to the error
                    // branch and reports the debug message.
                    if (rc == BillingClient.BillingResponseCode.OK
                            && list != null) {
                        Log.d(tag, "Response is OK");
                        h.processPurchases(list, true);
                    } else if (rc == BillingClient.BillingResponseCode.USER_CANCELED) {
                        h.onMessage("inappbilling_purchase_canceled");
                    } else {
                        // Handle any other error codes.
                        Log.d(tag, "Response NOT OK");
                        h.onMessage("Error " + billingResult.getDebugMessage());
                    }
                }
            }).build();

        // The client is assigned before this call because startConnection uses billingClient
        // directly.
        startConnection();
    }

    public boolean isReady() {
        // billingClient is assigned during construction, so this is never reached with a null
        // client.
        return billingClient.isReady();
    }

    public void purchase(String productId) {
        // Does nothing, and shows no message, until the client is ready and product details have
        // loaded.
        if(null != this.billingClient &&
                true == this.billingClient.isReady() &&
                null != this.productDetails &&
                this.productDetails.size() > 0) {
            for (ProductDetails productDetails : (List<ProductDetails>) productDetails) {
                // Matching ignores case, unlike getPrice, and the flow is launched for every
                // matching entry.
                if (productDetails.getProductId().equalsIgnoreCase(productId)) {
                    launchPurchaseFlow(productDetails);
                }
            }
        }
    }

    public void queryPurchases() {
        BillingClientHelper h = this;
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
        new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                Log.d(tag, "queryPurchases-->billingResult="+billingResult.toString());
                // An empty or null list means nothing is owned, so premium is switched off.
                // Otherwise the purchases are processed without the thank-you message.
                if (null != list && list.size() > 0) {
                    Log.d(tag, "purchases="+list.toString());
                    h.processPurchases(list, false);
                } else {
                    h.onPremiumChanged(false);
                }
            }
        });
    }

}
