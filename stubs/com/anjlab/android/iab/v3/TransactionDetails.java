// Stand-in for the billing library (anjlab android-inapp-billing-v3): details of a purchase (none are kept).
package com.anjlab.android.iab.v3;

public class TransactionDetails {
}
