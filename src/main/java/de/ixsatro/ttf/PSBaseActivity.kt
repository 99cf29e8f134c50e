/*
 * Connects an activity to Google Play Billing for a single in-app product and records its purchase
 * in shared preferences. setupBilling lazily builds one BillingClient and, once connected, queries
 * the product's details and the user's existing purchases. Purchases arrive through the client
 * listener, queryPurchasesAsync or the purchase history, and pass through handlePurchase or
 * registerPurchase, which store the purchase JSON and signature and then call the
 * onPurchaseRegistered hook. A main-looper Handler re-runs dropped connections and
 * acknowledgements after a delay, and a fragment registered by tag receives the state through the
 * Billing interface.
 */
package de.ixsatro.ttf

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.material.snackbar.Snackbar

import de.ixsatro.ttf.dialogs.BuyFullVersionDialog
import de.ixsatro.ttf.dialogs.OnlyForPayingUsersDialog

import kotlinx.coroutines.launch

/**
 * Subclasses that extend this activity inherit a purchase re-check on every resume; billing
 * callbacks only reach a fragment after setBillingFragmentTag has been called.
 */
open class PSBaseActivity : AppCompatActivity() {

    /**
     * Looked up through MyApp on each access rather than cached in a field.
     */
    val prefs: SharedPreferences
        get() = MyApp.getDefaultPrefs()

    /**
     * -1 if not connected, otherwise the response code of the billing setup (0 if connected)
     */
    var billingState: Int = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        /**
         * Only the BillingClientStateListener callbacks change this value, so it holds the raw
         * response code of the latest setup attempt or disconnect.
         */
        private set
    /**
     * Stays null until a successful product details query returns an entry with the matching
     * product id; launchPurchase does nothing while it is null.
     */
    private var mProductDetails: ProductDetails? = null
    /**
     * Created once by setupBilling and reused by every later call; onDestroy ends its connection
     * but does not clear the field.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Backing field for retryHandler, filled on first access.
     */
    private var mRetryHandler: Handler? = null
    /**
     * Resolved again through the fragment manager on every callback, so a removed or replaced
     * fragment simply gets no notifications.
     */
    private var mBillingFragmentTag: String? = null

    override fun onDestroy() {
        mBillingClient?.endConnection()
        super.onDestroy()
    }

    /**
     * checkPurchases returns early while the client is missing or not ready, so a resume before
     * setup finishes queries nothing.
     */
    override fun onResume() {
        super.onResume()

        checkPurchases()
    }

    /**
     * The retry argument counts connection attempts and is passed back in by the retry handler; a
     * direct call starts again at zero.
     */
    protected fun setupBilling(retry: Int = 0) {
        // Clears any queued connection and acknowledgement retries so that a new setup does not
        // overlap a scheduled one; dropped acknowledgements are picked up again by checkPurchases
        // once connected.
        mRetryHandler?.run {
            removeMessages(RETRY_CONNECTION)
            removeMessages(RETRY_ACKNOWLEDGE)
        }
        // The listener routes every purchase flow result into onPurchasesUpdated.
        val billingClient = mBillingClient ?: run {
            BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener { billingResult, list -> onPurchasesUpdated(billingResult, list) }
                .build().also {
                    mBillingClient = it
                }
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Cached so that a fragment registered later can be given this state by
                // setBillingFragmentTag.
                billingState = billingResult.responseCode
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // The BillingClient is ready. You can query purchases here.
                        val queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                    listOf(
                                        QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(SKU)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()
                                    )
                                )
                                .build()

                        // Runs asynchronously; checkPurchases below does not wait for the product
                        // details.
                        billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams
                        ) { billingResult: BillingResult, productDetailsList: MutableList<ProductDetails> ->
                            onProductDetailsResponse(billingResult, productDetailsList)
                        }

                        checkPurchases()
                    }
                    // A debug message is added to the stored set only when it is not already
                    // there, so each distinct setup error is kept once.
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR, BillingClient.BillingResponseCode.ERROR -> {
                        prefs.getStringSet(PREF_PURCHASE_ERRORS, mutableSetOf())?.let { purchaseErrors ->
                            if (billingResult.debugMessage !in purchaseErrors) {
                                // Edits a copy, because the set returned by getStringSet must not
                                // be modified in place.
                                prefs.edit().putStringSet(PREF_PURCHASE_ERRORS, purchaseErrors.toMutableSet().apply {
                                    add(billingResult.debugMessage)
                                }).apply()
                            }
                        }
                    }
                }
                // The fragment is notified for every response code, error codes included.
                getBillingFragment()?.onBillingSetupFinished(billingState)
            }

            override fun onBillingServiceDisconnected() {
                billingState = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                getBillingFragment()?.onBillingServiceDisconnected()
                // The limit and the pending-message check keep a single chain of reconnects alive;
                // arg1 carries the attempt count. For example, retry 0 posts arg1 0, which leads
                // to setupBilling(1); a disconnect at retry 9 still posts, while one at retry 10
                // does not, giving at most ten reconnects ten seconds apart.
                if (retry < MAX_BILLING_RETRIES && !retryHandler.hasMessages(RETRY_CONNECTION)) {
                    val message = Message.obtain(retryHandler, RETRY_CONNECTION, retry, 0)
                    retryHandler.sendMessageDelayed(message, RETRY_DELAY_MILLIS)
                }
            }
        })
    }

    /**
     * Returns null when no tag is set, no fragment has that tag, or the fragment does not
     * implement Billing.
     */
    private fun getBillingFragment(): Billing? =
        mBillingFragmentTag?.let {
            supportFragmentManager.findFragmentByTag(it)
        } as? Billing

    /**
     * Built on the main looper so that retries run on the UI thread, then cached in mRetryHandler.
     */
    private val retryHandler: Handler
        get() = mRetryHandler ?: Handler(
            Looper.getMainLooper()
        ) { msg ->
            when (msg.what) {
                RETRY_CONNECTION -> setupBilling(msg.arg1 + 1)
                // For acknowledgements the message obj holds the purchase token; any other obj
                // type is ignored.
                RETRY_ACKNOWLEDGE -> {
                    (msg.obj as? String)?.let { purchaseToken ->
                        acknowledgePurchase(purchaseToken, msg.arg1 + 1)
                    }
                }
            }
            // Returning true marks the message as handled.
            true
        }.also {
            mRetryHandler = it
        }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { handlePurchase(it) }
            }
            // With no purchases delivered, matching records from the purchase history are
            // registered directly; the history query's own result code is ignored, and these
            // records are not acknowledged.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (purchases != null) {
                    purchases.forEach { handlePurchase(it) }
                } else {
                    // no purchases delivered, look them up in the purchase history
                    val queryPurchasesParams = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    mBillingClient?.queryPurchaseHistoryAsync(queryPurchasesParams) { _, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>? ->
                        purchaseHistoryRecordList?.forEach { record ->
                            record.products.forEach { product ->
                                if (SKU == product)
                                    registerPurchase(product, record.originalJson, record.signature)
                            }
                        }
                    }
                }
            }
            // Only a short notice is shown; nothing is stored or retried.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Toast.makeText(this, R.string.buy_project_schedule_in_app_canceled, Toast.LENGTH_SHORT).show()
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                // Anchored to the toolbar when the layout has one and left open until dismissed
                // with OK; without a toolbar a long toast is shown instead.
                findViewById<View?>(R.id.toolbar)?.let {
                    Snackbar.make(
                        it,
                        R.string.buy_project_schedule_in_app_service_not_available,
                        Snackbar.LENGTH_INDEFINITE
                    )
                        .setAction(android.R.string.ok, null)
                        .show()
                } ?: run {
                    Toast.makeText(
                        this,
                        R.string.buy_project_schedule_in_app_service_not_available,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            else -> {
                // show dialog with error message and code
                lifecycleScope.launch {
                    // Waits until the activity is at least STARTED, so the dialog's fragment
                    // transaction does not run after state has been saved.
                    lifecycle.withStarted {
                        ThemedActivity.ErrorDialog.showWithArgs(
                            supportFragmentManager,
                            R.string.error,
                            R.string.buy_project_schedule_in_app_service_unrecoverable_error,
                            BillingException("Error code ${billingResult.responseCode} - Error message ${billingResult.debugMessage}")
                        )
                    }
                }
            }
        }
    }

    private fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>
    ) {
        // On failure the earlier product details are kept, and the fragment still receives them
        // together with the setup state rather than this query's code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The ProductDetails reference is saved for use when launching the purchase flow.
            mProductDetails = productDetailsList.firstOrNull { it.productId == SKU }
        }
        getBillingFragment()?.onProductDetailsResponse(billingState, mProductDetails)
    }

    private fun checkPurchases() {
        // Does nothing while the client is missing or not connected.
        mBillingClient?.takeIf { it.isReady }?.run {
            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchaseList.forEach { handlePurchase(it) }
                }
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending and unspecified purchases are skipped and picked up by a later check once they
        // become PURCHASED.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // makePaid registers every product id in the purchase, but registerPurchase keeps only
            // the one matching SKU.
            if (purchase.products.contains(SKU)) {
                makePaid(purchase)
                if (!purchase.isAcknowledged) {
                    acknowledgePurchase(purchase.purchaseToken)
                }
            }
        }
    }

    /**
     * Acknowledgement is attempted only while the client is ready; if it is not, no retry is
     * scheduled here.
     */
    private fun acknowledgePurchase(purchaseToken: String, retry: Int = 0) {
        mBillingClient?.takeIf { it.isReady }?.run {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                when (billingResult.responseCode) {
                    // Only service-availability codes lead to a retry; success and every other
                    // code end the attempt silently.
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                        // retry later while the service is not reachable
                        if (retry < MAX_BILLING_RETRIES) {
                            retryHandler.run {
                                // A message with the same what code and the same token object
                                // already queued means a retry is pending, so no second one is
                                // posted.
                                if (!hasMessages(RETRY_ACKNOWLEDGE, purchaseToken)) {
                                    val message =
                                        Message.obtain(retryHandler, RETRY_ACKNOWLEDGE, retry, 0, purchaseToken)
                                    retryHandler.sendMessageDelayed(message, RETRY_DELAY_MILLIS)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first registration triggers billing setup; later ones replay the cached state and
     * product details to the newly registered fragment straight away.
     */
    fun setBillingFragmentTag(fragmentTag: String) {
        mBillingFragmentTag = fragmentTag
        if (mBillingClient == null) {
            setupBilling()
        } else {
            getBillingFragment()?.run {
                onBillingSetupFinished(billingState)
                onProductDetailsResponse(billingState, mProductDetails)
            }
        }
    }

    fun removeBillingFragmentTag() {
        mBillingFragmentTag = null
    }

    /**
     * Returns silently unless the client is ready and product details have been loaded.
     */
    fun launchPurchase() {
        mBillingClient?.takeIf { it.isReady }?.let { billingClient ->
            mProductDetails?.let { productDetails ->
                intent = intent ?: Intent()
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

                // Launch the billing flow
                billingClient.launchBillingFlow(this, billingFlowParams)
            }
        }
    }

    /**
     * Called after every registration of the product, including repeated ones from routine
     * purchase checks.
     */
    protected open fun onPurchaseRegistered() {
    }

    protected fun makePaid(purchase: Purchase?) {
        if (purchase != null) {
            purchase.products.forEach { productId ->
                registerPurchase(productId, purchase.originalJson, purchase.signature)
            }
        } else {
            // A null purchase falls back to querying the current purchases from the client.
            checkPurchases()
        }
    }

    /**
     * Purchases for any other product id are ignored.
     */
    private fun registerPurchase(productId: String, purchaseJson: String, signature: String) {
        if (SKU == productId) {

            // purchases are checked every time -> check isPaid upfront, and only
            // show the "unlocked" toast once
            val isPaid = prefs.contains(PREF_PURCHASE_JSON)
            // The JSON and signature are overwritten on every check; apply writes them
            // asynchronously.
            prefs.edit()
                .putString(PREF_PURCHASE_JSON, purchaseJson)
                .putString(PREF_PURCHASE_SIGNATURE, signature)
                .apply()
            // isPaid was read before the write above, so the unlocked toast appears only when no
            // purchase JSON was stored before.
            if (isPaid.not()) {
                Toast.makeText(this, R.string.buy_project_schedule_unlocked, Toast.LENGTH_SHORT).show()
            }
            onPurchaseRegistered()
        }
    }

    /**
     * The dialog waits until the activity is at least STARTED before it is shown.
     */
    fun showOnlyForPayingUsersDialog() {
        lifecycleScope.launch {
            lifecycle.withStarted {
                OnlyForPayingUsersDialog().show(supportFragmentManager, "only_for_paying_users")
            }
        }
    }

    /**
     * The Buy action opens the full-version dialog once the activity is at least STARTED.
     */
    fun showOnlyForPayingUsersSnackbar(view: View) {
        Snackbar.make(view, R.string.only_for_paying_users_msg, Snackbar.LENGTH_SHORT)
            .setActionTextColor(ContextCompat.getColor(this, R.color.ps_text_primary))
            .setAction(R.string.buy) {
                lifecycleScope.launch {
                    lifecycle.withStarted {
                        BuyFullVersionDialog().show(supportFragmentManager, "tag_full_version")
                    }
                }
            }
            .show()
    }

    class BillingException(message: String) : RuntimeException(message)

    class AcknowledgeException(message: String) : RuntimeException(message)

    /**
     * Implemented by the fragment whose tag is set; billingState is the raw setup response code
     * described on the activity field.
     */
    interface Billing {

        fun onBillingSetupFinished(billingState: Int)

        fun onBillingServiceDisconnected()

        fun onProductDetailsResponse(billingState: Int, productDetails: ProductDetails?)
    }

    companion object {
        /**
         * A single intent instance shared by every caller of the companion.
         */
        val buyIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=de.ixsatro.tt"))

        /**
         * The key for the JSON used for checking the purchase.
         */
        const val PREF_PURCHASE_JSON = "de.ixsatro.tt.themed.purchaseJson"

        /**
         * The key for the signature used for checking the purchase.
         */
        const val PREF_PURCHASE_SIGNATURE = "de.ixsatro.tt.themed.purchaseSignature"

        /**
         * The only product id that is queried, registered or acknowledged.
         */
        private const val SKU = "paid_feature_set"

        /**
         * The what codes used to tell the two kinds of retry apart in retryHandler.
         */
        private const val RETRY_CONNECTION = 1
        private const val RETRY_ACKNOWLEDGE = 2

        /**
         * Applies separately to connection retries and to acknowledgement retries for each token.
         */
        private const val MAX_BILLING_RETRIES = 10

        /**
         * Ten seconds between attempts.
         */
        private const val RETRY_DELAY_MILLIS = 10000L

        /**
         * Holds the distinct debug messages from setup errors, written in setupBilling.
         */
        const val PREF_PURCHASE_ERRORS = "de.ixsatro.tt.themed.purchaseErrors"

    }
}
