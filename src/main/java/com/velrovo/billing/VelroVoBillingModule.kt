/*
 * Bridges Google Play Billing to React Native: every JS-callable method first goes through
 * ready(), which makes sure a connected BillingClient exists and then runs the request. The
 * product and subscription queries fill a shared ProductDetails cache that purchase() needs, so
 * one of them must run for a product before it can be bought. purchase() parks its promise in a
 * single slot that onPurchasesUpdated settles, while each purchase it reports is also emitted to
 * JS as a "VelroVoPurchase" event. invalidate() ends the connection and rejects whatever calls are
 * still waiting.
 */
package com.velrovo.billing

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule

class VelroVoBillingModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), PurchasesUpdatedListener {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Calls waiting for the connection, each with its promise (for rejection) and the action to run
   * once connected; only touched on the UI queue thread or in invalidate().
   */
  private val connecting = mutableListOf<Pair<Promise, () -> Unit>>()
  /**
   * ProductDetails by product id, written by both query methods and overwritten on each refresh;
   * purchase() rejects ids not found here.
   */
  private val details = mutableMapOf<String, ProductDetails>()
  private var client = newClient()
  /**
   * Promise of the one purchase flow in progress, or null; a second purchase() is rejected while
   * this is set.
   */
  private var flow: Promise? = null

  override fun getName() = "VelroVoBilling"

  private fun newClient() = BillingClient.newBuilder(context)
    .setListener(this)
    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
    .enableAutoServiceReconnection()
    .build()

  /**
   * Runs action at once if connected; otherwise queues it and, for the first waiter only, starts a
   * connection with an 8-second timeout.
   */
  private fun ready(promise: Promise, action: () -> Unit) {
    context.runOnUiQueueThread {
      if (client.isReady) return@runOnUiQueueThread action()
      connecting += promise to action
      // A connection attempt is already under way; for example, a second call made before setup
      // finishes just joins the queue and runs or fails with the first.
      if (connecting.size > 1) return@runOnUiQueueThread
      val current = client
      // If the connection is still not ready after the delay, drop this client and fail all waiting calls.
      val timeout = Runnable {
        // Checking identity keeps a timer left over from a replaced client from discarding a newer
        // client's queue.
        if (this.client === current && !current.isReady) {
          val waiting = connecting.toList()
          connecting.clear()
          current.endConnection()
          // A fresh client is built so the next call starts a clean connection instead of reusing
          // the one that hung.
          client = newClient()
          waiting.forEach { it.first.reject("STORE_TIMEOUT", "Google Play 连接超时，请确认商店已登录后重试。") }
        }
      }
      handler.postDelayed(timeout, 8_000)
      current.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          // Ignores a late result from a client the timeout has already replaced, since its
          // waiters were already rejected.
          if (client !== current) return
          handler.removeCallbacks(timeout)
          val waiting = connecting.toList()
          connecting.clear()
          waiting.forEach { (promise, action) ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
              action()
            } else {
              promise.reject("STORE_UNAVAILABLE", "Google Play 暂不可用，请稍后重试。")
            }
          }
        }

        // Nothing is done here; the next ready() finds the client not ready and connects again.
        override fun onBillingServiceDisconnected() = Unit
      })
    }
  }

  @ReactMethod
  fun queryProducts(ids: ReadableArray, promise: Promise) {
    ready(promise) {
      // A null id in the array fails with an exception on the !! inside the action.
      val products = (0 until ids.size()).map {
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(ids.getString(it)!!)
          .setProductType(BillingClient.ProductType.INAPP)
          .build()
      }
      client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, detailResult ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("PRODUCTS_UNAVAILABLE", "无法读取商店价格，请稍后刷新。")
          return@queryProductDetailsAsync
        }
        val array = Arguments.createArray()
        detailResult.productDetailsList.forEach { item ->
          details[item.productId] = item
          // Only offers without an offer id (the base purchase options) are listed; one product
          // can yield several entries, one per such option.
          item.oneTimePurchaseOfferDetailsList.orEmpty().filter { it.offerId == null }.forEach { offer ->
            array.pushMap(Arguments.createMap().apply {
              putString("productId", item.productId)
              putString("title", item.title)
              putString("formattedPrice", offer.formattedPrice)
              putString("currency", offer.priceCurrencyCode)
              // Sent as a string because the bridge map has no long type; 1990000 micros is 1.99
              // in the given currency.
              putString("amountMicros", offer.priceAmountMicros.toString())
              putString("offerToken", offer.offerToken)
              putString("purchaseOptionId", offer.purchaseOptionId)
            })
          }
        }
        promise.resolve(array)
      }
    }
  }

  @ReactMethod
  fun querySubscriptions(ids: ReadableArray, promise: Promise) {
    ready(promise) {
      val products = (0 until ids.size()).map {
        QueryProductDetailsParams.Product.newBuilder()
          .setProductId(ids.getString(it)!!)
          .setProductType(BillingClient.ProductType.SUBS)
          .build()
      }
      client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, detailResult ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("PRODUCTS_UNAVAILABLE", "无法读取会员价格，请稍后刷新。")
          return@queryProductDetailsAsync
        }
        val array = Arguments.createArray()
        detailResult.productDetailsList.forEach { item ->
          details[item.productId] = item
          // As with one-time products, only base offers without an offer id are considered.
          item.subscriptionOfferDetails.orEmpty().filter { it.offerId == null }.forEach { offer ->
            val phases = offer.pricingPhases.pricingPhaseList
            // Only base plans with a single, infinitely recurring pricing phase are listed.
            if (phases.size != 1 || phases[0].recurrenceMode != ProductDetails.RecurrenceMode.INFINITE_RECURRING) return@forEach
            val phase = phases[0]
            array.pushMap(Arguments.createMap().apply {
              putString("productId", item.productId)
              putString("basePlanId", offer.basePlanId)
              putString("title", item.title)
              putString("formattedPrice", phase.formattedPrice)
              putString("currency", phase.priceCurrencyCode)
              putString("amountMicros", phase.priceAmountMicros.toString())
              putString("offerToken", offer.offerToken)
              putString("billingPeriod", phase.billingPeriod)
            })
          }
        }
        promise.resolve(array)
      }
    }
  }

  @ReactMethod
  fun queryMemberships(promise: Promise) {
    ready(promise) {
      client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { result, purchases ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("QUERY_PENDING", "正在恢复会员查询，请稍后再试。")
          return@queryPurchasesAsync
        }
        val array = Arguments.createArray()
        purchases.forEach { array.pushMap(map(it)) }
        promise.resolve(array)
      }
    }
  }

  @ReactMethod
  fun purchase(productId: String, offerToken: String, accountId: String, profileId: String, promise: Promise) {
    ready(promise) {
      val activity = context.currentActivity
      val item = details[productId]
      // Both identifiers must be exactly 64 characters; an id never loaded by a query also lands
      // here, asking JS to refresh first.
      if (activity == null || item == null || accountId.length != 64 || profileId.length != 64) {
        promise.reject("STORE_REFRESH", "请刷新商店商品后重试。")
        return@ready
      }
      if (flow != null) {
        promise.reject("PAYMENT_PENDING", "已有付款正在进行，请先核对订单。")
        return@ready
      }
      val params = BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(item)
        .setOfferToken(offerToken)
        .build()
      val flowParams = BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(listOf(params))
        .setObfuscatedAccountId(accountId)
        .setObfuscatedProfileId(profileId)
        .build()
      // Set before launching so onPurchasesUpdated can find this promise, and cleared again if the
      // launch fails.
      flow = promise
      val result = client.launchBillingFlow(activity, flowParams)
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        flow = null
        promise.reject("PAYMENT_NOT_STARTED", "未能打开付款页，请查询订单后再试。")
      }
    }
  }

  /**
   * Clears the slot first so a new purchase can start even if this result has no waiting promise.
   */
  override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
    val waiting = flow
    flow = null
    when (result.responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        // Purchases are emitted even when no flow promise is waiting; the promise itself resolves
        // with null, so JS reads the purchase data from the event.
        purchases?.forEach {
          context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("VelroVoPurchase", map(it))
        }
        waiting?.resolve(null)
      }
      BillingClient.BillingResponseCode.USER_CANCELED -> waiting?.reject("USER_CANCELLED", "已取消付款，创作草稿已保留。")
      else -> waiting?.reject("PAYMENT_UNKNOWN", "付款状态待核对，请查询订单，不要重复付款。")
    }
  }

  @ReactMethod
  fun queryPurchases(promise: Promise) {
    ready(promise) {
      client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { result, purchases ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          promise.reject("QUERY_PENDING", "正在恢复购买查询，请稍后再试。")
          return@queryPurchasesAsync
        }
        val array = Arguments.createArray()
        purchases.forEach { array.pushMap(map(it)) }
        promise.resolve(array)
      }
    }
  }

  /**
   * The JS event emitter calls these two; they do nothing because events are emitted through the
   * device emitter either way.
   */
  @ReactMethod fun addListener(name: String) = Unit
  @ReactMethod fun removeListeners(count: Double) = Unit

  /**
   * Converts a purchase to the JS shape shared by the event and both purchase queries; only the
   * first product id is kept.
   */
  private fun map(purchase: Purchase) = Arguments.createMap().apply {
    putString("token", purchase.purchaseToken)
    putString("productId", purchase.products.firstOrNull())
    putString("accountId", purchase.accountIdentifiers?.obfuscatedAccountId)
    putString("profileId", purchase.accountIdentifiers?.obfuscatedProfileId)
    putBoolean("pending", purchase.purchaseState == Purchase.PurchaseState.PENDING)
  }

  override fun invalidate() {
    // Removes pending timeouts first so none fires against a connection that is being closed.
    handler.removeCallbacksAndMessages(null)
    connecting.forEach { it.first.reject("STORE_CLOSED", "商店连接已关闭，请重新打开充值页面。") }
    connecting.clear()
    client.endConnection()
    flow?.reject("STORE_CLOSED", "付款结果可在订单中查询。")
    flow = null
    super.invalidate()
  }
}
