// Stand-in for the billing library (anjlab android-inapp-billing-v3): answers "not purchased" for
// every product; only a test's own call to setPurchasedForTest marks a product as purchased.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    private static final Set<String> purchasedForTest = new HashSet<>();

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
    }

    // Test hook: no code of the app calls it.
    public static void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            purchasedForTest.add(productId);
        } else {
            purchasedForTest.remove(productId);
        }
    }

    public void initialize() {
        handler.onBillingInitialized();
    }

    public boolean isPurchased(String productId) {
        return purchasedForTest.contains(productId);
    }

    public boolean purchase(Activity activity, String productId) {
        if (!purchasedForTest.contains(productId)) {
            handler.onBillingError(1, null);
            return false;
        }
        handler.onProductPurchased(productId, null);
        return true;
    }

    public void release() {
    }

    public interface IBillingHandler {

        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
