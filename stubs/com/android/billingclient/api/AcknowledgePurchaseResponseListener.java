// Stand-in for Google Play Billing (com.android.billingclient), which no registry reachable here serves; see
// BillingClient.java. Gets the answer to acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
