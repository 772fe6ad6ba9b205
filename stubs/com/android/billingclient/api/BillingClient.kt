/*
 * Stand-in for the Play billing client (com.android.billingclient.api, the 3.x API), which no registry here
 * serves; the real store is not rebuilt. Only the members the app calls. It answers unpaid: it holds no
 * purchase and every purchase flow ends cancelled, unless a test's own call fills heldPurchases or sets
 * nextPurchase. Its answers come later on the main thread, as the real client's do.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    private val main = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(heldPurchases.toList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        main.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skus.map { SkuDetails(it, PRICE) }) }
    }

    /**
     * No purchase screen appears, unlike the real client; the answer comes from nextPurchase and
     * is cancelled when that is unset or names another sku.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val bought = nextPurchase?.takeIf { it.sku == params.skuDetails.sku }
        nextPurchase = null
        main.post {
            if (bought == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else {
                heldPurchases += bought
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(bought))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        /** The stand-in's own price for every subscription it is asked about. */
        const val PRICE = "$0.99"
        /** What this user owns: nothing, unless a test adds a purchase. */
        @JvmField val heldPurchases = mutableListOf<Purchase>()
        /** What the next purchase flow buys: nothing (the user cancels), unless a test sets it. */
        @JvmField var nextPurchase: Purchase? = null

        @JvmStatic fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val price: String)

class Purchase(val sku: String, val purchaseToken: String, val purchaseState: Int = PurchaseState.PURCHASED) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}

class SkuDetailsParams(val skus: List<String>) {
    class Builder {
        private var skus = listOf<String>()
        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams {
    class Builder {
        /**
         * The token is ignored, so any token is acknowledged with OK, unlike the real client.
         */
        fun setPurchaseToken(purchaseToken: String) = this
        fun build() = AcknowledgePurchaseParams()
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}
