/*
 * Stand-in for Google Play Billing's client: the Play Store's billing service is not here. It is backed by
 * BillingStore: set-up answers OK on the main looper, queries are answered from the store's catalogue and
 * owned purchases, and the purchase sheet opens for a product's offer and answers unpaid (the user cancels).
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The store's side: the catalogue that a run or test fills, as the store console would, and the owned
 * purchases, each with its product type, which only a test's own call adds.
 */
object BillingStore {
  val products = mutableListOf<ProductDetails>()
  val purchases = mutableListOf<Pair<String, Purchase>>()
}

class BillingClient(private val listener: PurchasesUpdatedListener) {
  private val main = Handler(Looper.getMainLooper())

  var isReady = false
    private set

  fun startConnection(listener: BillingClientStateListener) {
    // Set-up always answers OK and onBillingServiceDisconnected is never called, unlike Play
    // Billing, whose connection can fail or drop.
    main.post {
      isReady = true
      listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }
  }

  fun endConnection() {
    isReady = false
  }

  fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
    val found = params.productList.mapNotNull { wanted ->
      BillingStore.products.find { it.productId == wanted.productId && it.productType == wanted.productType }
    }
    main.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found)) }
  }

  fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
    val owned = BillingStore.purchases.filter { it.first == params.productType }.map { it.second }
    main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
  }

  /** Opens the sheet for an offer of the product; the user closes it a moment later without paying. */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val offered = params.productDetailsParamsList.all { it.offerToken in it.productDetails.offerTokens() }
    if (!offered) return BillingResult(BillingResponseCode.DEVELOPER_ERROR)
    main.postDelayed({ listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }, 1_000)
    return BillingResult(BillingResponseCode.OK)
  }

  class Builder {
    private var listener: PurchasesUpdatedListener? = null

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

    /**
     * Ignored here; Play Billing's build() throws unless pending purchases were enabled.
     */
    fun enablePendingPurchases(params: PendingPurchasesParams) = this

    fun enableAutoServiceReconnection() = this

    fun build() = BillingClient(listener!!)
  }

  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val DEVELOPER_ERROR = 5
  }

  object ProductType {
    const val INAPP = "inapp"
    const val SUBS = "subs"
  }

  companion object {
    fun newBuilder(context: Context) = Builder()
  }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)

  fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(result: BillingResult, detailsResult: QueryProductDetailsResult)
}

fun interface PurchasesResponseListener {
  fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}
