/*
 * Bottom sheet that offers two routes to the full version: an in-app purchase started through the
 * host PSBaseActivity, or a separate paid app opened through a chooser. When its view is created
 * it hands its TAG to the activity, and onDestroy removes it again. The Billing callbacks store
 * the product details and refresh the status text and the unlock button from the latest billing
 * state. Tabs switch which of the two option groups is visible.
 */
package de.ixsatro.ttf.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.annotation.StringRes

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout

import de.ixsatro.ttf.PSBaseActivity
import de.ixsatro.ttf.R

class BuyFullVersionDialog : BottomSheetDialogFragment(), PSBaseActivity.Billing {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_in_app_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // "?" stands in for the price until product details supply a formatted one.
        view.findViewById<Button>(R.id.unlock).text = getString(R.string.buy_project_schedule_in_app_unlock, "?")
        (activity as? PSBaseActivity)?.setBillingFragmentTag(TAG)
        // Both buttons dismiss with dismissAllowingStateLoss, which does not throw if the activity
        // state has already been saved, and then hand off the purchase or the chooser.
        view.findViewById<View>(R.id.unlock).setOnClickListener {
            dismissAllowingStateLoss()
            (activity as? PSBaseActivity)?.launchPurchase()
        }
        view.findViewById<View>(R.id.paid_app).setOnClickListener {
            dismissAllowingStateLoss()
            startActivity(Intent.createChooser(PSBaseActivity.buyIntent, null))
        }

        val iapGroup = view.findViewById<View>(R.id.iap_group)
        val paidGroup = view.findViewById<View>(R.id.paid_group)

        view.findViewById<TabLayout>(R.id.purchase_tabs).apply {
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Tab 0 shows the in-app group; any other position, including a null tab,
                    // shows the paid-app group. INVISIBLE keeps the hidden group's space in the
                    // layout.
                    if (tab?.position == 0) {
                        iapGroup.visibility = View.VISIBLE
                        paidGroup.visibility = View.INVISIBLE
                    } else {
                        iapGroup.visibility = View.INVISIBLE
                        paidGroup.visibility = View.VISIBLE
                    }
                }
                override fun onTabUnselected(tab: TabLayout.Tab?) {}
                // Reselecting a tab applies the same visibility again.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    onTabSelected(tab)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // A dimension of 1 px or less counts as no maximum and leaves the window size unchanged.
        val width = resources.getDimension(R.dimen.bottom_sheet_max_width_default).takeIf { it > 1f }
        if (width != null) {
            dialog?.window?.setLayout(width.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * The tag is cleared while the activity reference is still available, before super runs.
     */
    override fun onDestroy() {
        (activity as? PSBaseActivity)?.removeBillingFragmentTag()
        super.onDestroy()
    }

    override fun onBillingSetupFinished(billingState: Int) {
        updateBillingStatus(billingState)
    }

    override fun onBillingServiceDisconnected() {
        // -1 is a local marker for a disconnect, which updateIAPStatusText maps to the
        // disconnected text.
        updateBillingStatus(-1)
    }

    private fun updateBillingStatus(billingState: Int) {
        updateIAPStatusText(billingState)
        updateUnlockButton(billingState)
    }

    private fun updateUnlockButton(billingState: Int) {
        view?.findViewById<Button>(R.id.unlock)?.apply {
            // The label changes only when the product has a one-time offer price; otherwise it
            // keeps its previous text.
            mProduct?.oneTimePurchaseOfferDetails?.formattedPrice?.let {
                text = getString(R.string.buy_project_schedule_in_app_unlock, it)
            }
            // Enabled only with a product and an OK state; an OK state without a product leaves
            // the button disabled and shows the ok_but_no_sku status.
            isEnabled = mProduct != null && billingState == BillingClient.BillingResponseCode.OK
        }
    }

    private fun updateIAPStatusText(billingState: Int) {
        @StringRes val id = when (billingState) {
            BillingClient.BillingResponseCode.OK -> if (mProduct != null) {
                R.string.buy_project_schedule_in_app_status_ok
            } else {
                R.string.buy_project_schedule_in_app_status_ok_but_no_sku
            }
            -1 -> R.string.buy_project_schedule_in_app_status_disconnected
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> R.string.buy_project_schedule_in_app_status_unavailable
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> R.string.buy_project_schedule_in_app_status_not_available
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> R.string.buy_project_schedule_in_app_status_timeout
            else -> R.string.buy_project_schedule_in_app_status_error
        }
        view?.findViewById<TextView>(R.id.billing_status)?.setText(id)
    }

    /**
     * Null until product details arrive; a null response clears any product stored earlier.
     */
    private var mProduct: ProductDetails? = null

    override fun onProductDetailsResponse(billingState: Int, product: ProductDetails?) {
        mProduct = product
        updateBillingStatus(billingState)
    }

    companion object {
        const val TAG = "tag_full_version"
    }

}
