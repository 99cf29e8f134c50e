// Stand-in for Google Play Billing (com.android.billingclient), which no registry reachable here serves; see
// BillingClient.java. Gets the answer to queryPurchaseHistoryAsync (null records when not connected).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
