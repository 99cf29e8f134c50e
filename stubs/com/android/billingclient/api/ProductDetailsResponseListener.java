// Stand-in for Google Play Billing (com.android.billingclient), which no registry reachable here serves; see
// BillingClient.java. Gets the answer to queryProductDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
