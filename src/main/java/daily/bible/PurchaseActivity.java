/*
 * Sells the product named by the product_id resource and keeps a "isPurchased" flag in the app
 * preferences. onCreate builds the billing processor and starts its initialization. The buy button
 * then launches the purchase flow for that product. Both a finished purchase and an owned product
 * found at initialization go through savePurchase. Billing errors only show a toast, and onDestroy
 * releases the processor.
 */
package daily.bible;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * Remove-ads screen. Offers the product_id purchase through the billing service and records a
 * completed purchase as isPurchased, which turns the ads off.
 */
public class PurchaseActivity extends BaseActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor billing;
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        productId = getString(R.string.product_id);
        // No license key is kept in the app.
        billing = new BillingProcessor(this, null, getString(R.string.merchant_id), this);
        billing.initialize();

        Button buyButton = findViewById(R.id.purchaseButton);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billing.purchase(PurchaseActivity.this, productId);
            }
        });
    }

    @Override
    public void onBillingInitialized() {
        // A purchase made earlier is restored.
        if (billing.isPurchased(productId)) {
            // This runs on each initialization, so reopening the screen sets the flag again. This
            // class only ever writes true and never clears it.
            savePurchase();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The callback's productId parameter hides the field and is not checked, so any reported
        // purchase sets the flag.
        savePurchase();
        Toast.makeText(this, R.string.purchase_ok, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
    }

    private void savePurchase() {
        AppHelper.INSTANCE.getPreferences(this).edit().putBoolean("isPurchased", true).apply();
    }

    @Override
    protected void onDestroy() {
        // The processor is released before super.onDestroy, so its connection ends while the
        // activity still exists.
        billing.release();
        super.onDestroy();
    }
}
