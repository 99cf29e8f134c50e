// Stand-in for Google Play Billing's BillingClient (com.android.billingclient), which no registry reachable
// here serves and whose store cannot be reached: it connects, finds no purchase and offers nothing to buy,
// so the app stays unpaid. Only test code may make it report a purchase (setOwnedProductsForTests).
// Answers come at once, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /** The products bought: empty unless a test fills it. */
    private static final Set<String> sOwnedProducts = new HashSet<>();
    /** The purchase tokens acknowledged so far. */
    private static final Set<String> sAcknowledgedTokens = new HashSet<>();

    /**
     * Test hook, for test code only (the app never calls it): from now on the stand-in reports these
     * products as bought, none acknowledged yet. No arguments make it answer unpaid again.
     */
    @VisibleForTesting
    public static synchronized void setOwnedProductsForTests(String... productIds) {
        sOwnedProducts.clear();
        sAcknowledgedTokens.clear();
        Collections.addAll(sOwnedProducts, productIds);
    }

    private static synchronized List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String productId : sOwnedProducts) {
            String token = "token-" + productId;
            purchases.add(Purchase.of(productId, token, sAcknowledgedTokens.contains(token)));
        }
        return purchases;
    }

    private static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : ownedPurchases()) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                sAcknowledgedTokens.add(purchaseToken);
                return true;
            }
        }
        return false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            return new BillingClient();
        }
    }

    private boolean ready;

    private BillingClient() {
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    private BillingResult notReady() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    /** Offers nothing to buy: the list of product details is always empty. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(ready ? new BillingResult(BillingResponseCode.OK, "") : notReady(),
                new ArrayList<>());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(notReady(), new ArrayList<>());
            return;
        }
        List<Purchase> purchases = ProductType.INAPP.equals(params.getProductType()) ? ownedPurchases()
                : new ArrayList<>();
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        if (!ready) {
            listener.onPurchaseHistoryResponse(notReady(), null);
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (ProductType.INAPP.equals(params.getProductType())) {
            for (Purchase purchase : ownedPurchases()) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        }
        listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), records);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result;
        if (!ready) {
            result = notReady();
        } else if (acknowledge(params.getPurchaseToken())) {
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
        }
        listener.onAcknowledgePurchaseResponse(result);
    }

    /** Nothing is offered, so no purchase flow can start. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return ready ? new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "nothing is offered for sale")
                : notReady();
    }
}
