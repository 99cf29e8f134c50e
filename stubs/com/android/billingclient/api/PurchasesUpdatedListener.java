// Stand-in for Google Play Billing (com.android.billingclient), which no registry reachable here serves; see
// BillingClient.java. Told of purchases that a purchase flow made.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
