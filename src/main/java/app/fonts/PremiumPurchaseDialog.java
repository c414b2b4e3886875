/*
 * Shows a dialog offering the premium purchase with the regular price and, when
 * PremiumHelper.shouldShowAds is true, a highlighted offer price. The product id for the purchase
 * is chosen once at construction: the offer id when ads are shown, otherwise the regular id. The
 * positive button passes that id to onPurchase. The negative button, back press and outside touch
 * all end in onCancelled.
 */
package app.fonts;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.oblazo.wizardphotoeditor.R;
import com.oblazo.wizardphotoeditor.PremiumHelper;

public abstract class PremiumPurchaseDialog {

    Dialog dialog;

    public abstract void onPurchase(String productId);
    public abstract void onCancelled();

    public PremiumPurchaseDialog() {

        String WAED_product_id = PremiumHelper.shouldShowAds() ?
            PremiumHelper.getRemoveAdsOfferId() :
            PremiumHelper.getRemoveAdsProductId();

        dialog = new Dialog(PremiumHelper.getContext()) {
            @Override
            public void cancel() {
                super.cancel();
                onCancelled();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_premium_purchase);
        dialog.setCancelable(true);

        if(PremiumHelper.shouldShowAds()) {
            // The regular price is dimmed to a third of full opacity so the offer row stands out.
            dialog.findViewById(R.id.llPrice).setAlpha(0.33f);
            dialog.findViewById(R.id.llPriceOffer).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.llPriceOffer).setVisibility(View.GONE);
        }

        // Both prices are set once here and are not refreshed while the dialog is open.
        String price = PremiumHelper.billingManager.getPrice(PremiumHelper.getRemoveAdsProductId());
        ((TextView) dialog.findViewById(R.id.tvPrice)).setText(price);
        String priceOffer = PremiumHelper.billingManager.getPrice(PremiumHelper.getRemoveAdsOfferId());
        ((TextView) dialog.findViewById(R.id.tvPriceOffer)).setText(priceOffer);

        TextView tvNegative = dialog.findViewById(R.id.negativeButton);
        tvNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onCancelled();
                }
            }
        );

        TextView tvPositive = dialog.findViewById(R.id.positiveButton);
        tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses without calling onCancelled, since dismiss does not pass through
                    // the cancel override.
                    dialog.dismiss();
                    onPurchase(WAED_product_id);
                }
            }
        );

        dialog.show();
    }
}
