// Stand-in for Google Play Billing (com.android.billingclient), which no registry reachable here serves; see
// BillingClient.java. Told when the connection to the store is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
