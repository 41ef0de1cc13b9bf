package com.teltevik.world.credit.fragment

import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.teltevik.world.TelteVikFragment
import com.teltevik.world.PreferenceUtility
import com.teltevik.world.R
import com.teltevik.world.credit.InAppPurchasesListener
import com.teltevik.world.credit.adapter.InAppPurchasesAdapter
import com.teltevik.world.credit.dialog.CreditsRewardDialog
import com.teltevik.world.dataprovider.network.inapp.InAppResponse
import com.teltevik.world.dataprovider.network.inapp.InAppViewModel

/**
 * Use this abstract fragment as basic Fragment for launch In App purchases User credit
 * When purchases are finished results of purchase will be sent to server and credit will be modified
 */
abstract class InAppPurchasesFragment : TelteVikFragment(),
    PurchasesUpdatedListener, InAppPurchasesListener {

    /**
     * Set only in createBillingClient when a context exists; queryPurchases and buyProduct throw
     * if it was never set.
     */
    private lateinit var billingClient: BillingClient
    protected lateinit var productsRecyclerView: RecyclerView

    /**
     * Creating and setup billing client
     * after connection to billing client list of available products will be obtained
     *
     */
    protected fun createBillingClient() {
        context?.let {
            billingClient = BillingClient.newBuilder(it)
                .enablePendingPurchases()
                .setListener(this)
                .build()
            // Products and stored purchases are queried only after setup returns OK.
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    Log.d(TAG, "Disconnected from Billing.")
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Success; Connected to Billing.")
                        // Billing calls back on its own thread; resent purchases observe LiveData,
                        // which needs the main thread.
                        activity?.runOnUiThread { queryPurchases() }
                    } else {
                        Log.d(TAG, "Error: ${billingResult.responseCode}")
                    }
                }
            })
        }
    }

    /**
     * If some purchases is in GOOGLE storage then try resend it to server
     *
     */
    protected fun queryPurchases() {
        // Returns the cached owned purchases. A purchase is consumed only after the server accepts
        // it, so an unconsumed one shows up here again and is resent.
        val purchasesResult =
            billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchasesResult.purchasesList?.let { listPurchases ->
                for (purchase in listPurchases) {
                    // Pending purchases are skipped until they complete.
                    if (purchase.purchaseState != Purchase.PurchaseState.PENDING) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
        // Runs whether or not the purchase query succeeded.
        queryProducts()
    }

    /**
     * Consume purchase
     * This call finished in app transaction
     *
     * @param purchase
     */
    private fun consumePurchase(purchase: Purchase) {
        // Consuming makes the product buyable again. If it fails, the purchase stays owned and is
        // resent by queryPurchases on the next connection.
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "In-App consume failed")
            }
        }
    }

    /**
     * List of products is created here
     * Only products, what are in R.array.product_ids will be listed
     * Result will be shown in productsRecyclerView
     */
    private fun queryProducts() {
        // resources needs an attached fragment; the callback below may arrive after detaching.
        if (activity == null || context == null) return
        val skuList = ArrayList<String>()
        val productsIDs = resources.getStringArray(R.array.product_ids)
        skuList.addAll(productsIDs)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                showProducts(skuDetailsList)
            } else {
                Log.d(TAG, "Cannot load products: ${billingResult.responseCode}")
            }
        }
    }

    /**
     * List of products is sorted and set into recycler view
     *
     * @param skuDetailsList
     */
    private fun showProducts(skuDetailsList: MutableList<SkuDetails>?) {

        // A null list shows nothing. The adapter is built on the UI thread, and it is null if the
        // context is gone.
        skuDetailsList?.let { purchasesList ->
            activity?.runOnUiThread {
                productsRecyclerView.adapter = context?.let {
                    InAppPurchasesAdapter(
                        it,
                        purchasesList.sortedWith(compareBy { product -> product.priceAmountMicros }),
                        this
                    )
                }
            }
        }
    }

    /**
     * Purchase product will proceed
     * result will be received in onPurchasesUpdated call back
     *
     * @param product
     */
    override fun buyProduct(product: SkuDetails) {
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(product)
            .build()

        activity?.let {
            billingClient.launchBillingFlow(it, params)
        }
    }

    /**
     * Result of purchase will be in purchases param here
     * NOT RIGHT after this call !!!
     * purchases list must be SEND to server
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Cancellations, errors and a null list are ignored; nothing is sent or consumed.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchases != null
        ) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    /**
     * handle purchases to server
     * purchases data will be send to FC server
     * server result of verification of purchase will be received in callback
     * when verification is correct the purchase is consumed
     * In case of failure process will be stopped
     *
     * @param purchase
     */
    private fun handlePurchase(purchase: Purchase) {
        val signedData = purchase.signature
        val originalJson = purchase.originalJson

        // ViewModelProvider(this) and observe need an attached fragment. Otherwise the purchase is
        // not sent now, but it is picked up again by queryPurchases.
        if (isAdded) {
            // One view model per purchase: a shared LiveData would hand one purchase's answer
            // (and its last value) to every purchase's observer.
            val viewModel = ViewModelProvider(this).get(purchase.purchaseToken, InAppViewModel::class.java)
            context?.let {
                val user = PreferenceUtility.getUser(it)
                // Without a stored user the purchase is not sent and stays unconsumed.
                if (user != null) {
                    viewModel.getInAppData(user.userName, user.pass, originalJson, signedData)
                    val inAppLiveData = viewModel.inAppLiveData
                    inAppLiveData.observe(this, { response: InAppResponse? ->
                        Log.d("RegistrationActivity", "inApp purchase response:$response.response")
                        // Only the exact response "OK" consumes the purchase. A null or other
                        // response leaves it owned for a later retry.
                        if (response?.response == "OK") {
                            Log.d(TAG, "In-App OK")
                            consumePurchase(purchase)
                        } else {
                            Log.d(TAG, "In-App ERROR")
                        }
                    })
                }
            }
        }
    }

    fun showCongratulationDialog(creditsAdded: String, creditStatus: String, mode: Int) {
        // parentFragmentManager requires an attached fragment, so no dialog is shown otherwise.
        if (isAdded) {
            val fragment = CreditsRewardDialog.newInstance(creditsAdded, creditStatus, mode)
            fragment.show(parentFragmentManager, "CreditsRewardDialog")
        }
    }

    companion object {
        const val TAG: String = "InAppPaymentFragment"
    }
}
