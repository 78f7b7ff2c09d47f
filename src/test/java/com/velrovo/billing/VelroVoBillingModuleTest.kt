/*
 * Robolectric tests of the VelroVoBilling native module against the billing stub, whose global
 * BillingStore is emptied and refilled before each launch. A test hands a RecordingPromise to a
 * module method and idles the main looper, where the stub posts its answers. It then checks the
 * resolved rows, the reject code or the events recorded on the React context. Paid and failed
 * purchase updates are delivered by calling the module's onPurchasesUpdated directly, since the
 * stub answers an open purchase sheet only with a cancel one second later.
 */
package com.velrovo.billing

import android.os.Looper
import com.android.billingclient.api.AccountIdentifiers
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.PricingPhases
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.android.billingclient.api.ProductDetails.RecurrenceMode.INFINITE_RECURRING
import com.android.billingclient.api.ProductDetails.RecurrenceMode.NON_RECURRING
import com.android.billingclient.api.Purchase
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReactApplicationContext
import com.velrovo.RecordingPromise
import com.velrovo.idleMainLooper
import com.velrovo.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VelroVoBillingModuleTest {
  private lateinit var context: ReactApplicationContext
  private val billing get() = context.nativeModules["VelroVoBilling"] as VelroVoBillingModule
  /**
   * 64 characters, used as account and profile id alike; purchase accepts this length but rejects
   * a 5-character or 65-character id with STORE_REFRESH.
   */
  private val id = "a".repeat(64)

  @Before
  fun setUp() {
    BillingStore.products.clear()
    BillingStore.purchases.clear()
    BillingStore.products += ProductDetails("coins", ProductType.INAPP, "Coins", listOf(offer("coins-base"), offer("coins-sale", "sale")))
    BillingStore.products += ProductDetails("gems", ProductType.INAPP, "Gems", listOf(offer("gems-base")))
    context = launchApp()
  }

  private fun offer(token: String, offerId: String? = null) = OneTimePurchaseOfferDetails(offerId, token, "option-$token", "$1.99", "USD", 1_990_000)

  /**
   * The offer token joins base plan and offer id, so a null offer id gives a token such as
   * "monthly-null".
   */
  private fun plan(basePlanId: String, offerId: String?, vararg phases: PricingPhase) =
    SubscriptionOfferDetails(basePlanId, offerId, "$basePlanId-$offerId", PricingPhases(phases.toList()))

  private fun phase(period: String, recurrenceMode: Int) = PricingPhase("$9.99", "USD", 9_990_000, period, recurrenceMode)

  /**
   * Idles only what is due now, not the stub's one-second cancel, so a started purchase stays open
   * until a test advances the clock with idleFor.
   */
  private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block).also { idleMainLooper() }

  private fun ids(vararg ids: String) = JavaOnlyArray(ids.toMutableList())

  private fun rows(promise: RecordingPromise) = (promise.value as JavaOnlyArray).toArrayList()

  /**
   * A row as queryProducts resolves it: every value is a string, so 1_990_000 micros arrives as
   * "1990000". The title is the id with its first letter upper-cased ("coins" gives "Coins"),
   * which matches the stored title.
   */
  private fun product(id: String, token: String) =
    mapOf(
      "productId" to id, "title" to id.replaceFirstChar { it.uppercase() }, "formattedPrice" to "$1.99", "currency" to "USD",
      "amountMicros" to "1990000", "offerToken" to token, "purchaseOptionId" to "option-$token",
    )

  private fun owned(token: String, pending: Boolean) =
    mapOf("token" to token, "productId" to "coins", "accountId" to id, "profileId" to id, "pending" to pending)

  private fun purchase(token: String, state: Int) = Purchase(token, listOf("coins"), state, AccountIdentifiers(id, id))

  @Test
  fun queryProductsListsOneRowPerBaseOffer() {
    // unknown is not in the store and coins-sale has an offer id, so neither gives a row.
    val products = call { billing.queryProducts(ids("coins", "gems", "unknown"), it) }
    assertEquals(listOf(product("coins", "coins-base"), product("gems", "gems-base")), rows(products))
  }

  @Test
  fun querySubscriptionsListsBasePlansWithOneInfinitePhase() {
    val monthly = plan("monthly", null, phase("P1M", INFINITE_RECURRING))
    val intro = plan("intro", null, phase("P1W", INFINITE_RECURRING), phase("P1M", INFINITE_RECURRING))
    val once = plan("once", null, phase("P1Y", NON_RECURRING))
    val trial = plan("monthly", "trial", phase("P1M", INFINITE_RECURRING))
    BillingStore.products += ProductDetails("vip", ProductType.SUBS, "Vip", subscriptionOfferDetails = listOf(monthly, intro, once, trial))
    // Only monthly gives a row: intro has two phases, once does not recur and trial has an offer
    // id. coins is an INAPP product, and the stub matches product type, so this SUBS query does
    // not find it.
    val plans = call { billing.querySubscriptions(ids("vip", "coins"), it) }
    val row = mapOf(
      "productId" to "vip", "basePlanId" to "monthly", "title" to "Vip", "formattedPrice" to "$9.99", "currency" to "USD",
      "amountMicros" to "9990000", "offerToken" to "monthly-null", "billingPeriod" to "P1M",
    )
    assertEquals(listOf(row), rows(plans))
  }

  @Test
  fun queryPurchasesAndMembershipsListWhatTheStoreHolds() {
    BillingStore.purchases += ProductType.INAPP to purchase("bought", Purchase.PurchaseState.PENDING)
    BillingStore.purchases += ProductType.SUBS to purchase("member", Purchase.PurchaseState.PURCHASED)
    // Each purchase is listed only under its own product type; PENDING shows as pending true and
    // PURCHASED as false.
    assertEquals(listOf(owned("bought", true)), rows(call(billing::queryPurchases)))
    assertEquals(listOf(owned("member", false)), rows(call(billing::queryMemberships)))
  }

  @Test
  fun purchaseResolvesAndEmitsWhenPaid() {
    call { billing.queryProducts(ids("coins"), it) }
    val paid = call { billing.purchase("coins", "coins-base", id, id, it) }
    assertFalse(paid.settled)
    // The promise resolves, and the same purchase row is emitted as a VelroVoPurchase event.
    billing.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase("paid", Purchase.PurchaseState.PURCHASED)))
    assertEquals(true, paid.settled)
    assertEquals(null, paid.code)
    assertEquals(listOf("VelroVoPurchase" to owned("paid", false)), context.events)
  }

  @Test
  fun purchaseNeedsQueriedProductsAndIdsAndRunsOneFlowAtATime() {
    assertEquals("STORE_REFRESH", call { billing.purchase("coins", "coins-base", id, id, it) }.code)
    call { billing.queryProducts(ids("coins"), it) }
    assertEquals("STORE_REFRESH", call { billing.purchase("coins", "coins-base", "short", id, it) }.code)
    assertEquals("STORE_REFRESH", call { billing.purchase("coins", "coins-base", id, id + "b", it) }.code)
    // gems-base is not an offer token of coins; the stub's launchBillingFlow answers that with
    // DEVELOPER_ERROR, and the expected reject is PAYMENT_NOT_STARTED.
    assertEquals("PAYMENT_NOT_STARTED", call { billing.purchase("coins", "gems-base", id, id, it) }.code)

    val cancelled = call { billing.purchase("coins", "coins-base", id, id, it) }
    // While the first sheet is open, a second purchase is rejected at once. One second of clock
    // then lets the stub's USER_CANCELED reach the first.
    assertEquals("PAYMENT_PENDING", call { billing.purchase("coins", "coins-base", id, id, it) }.code)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("USER_CANCELLED", cancelled.code)

    val unknown = call { billing.purchase("coins", "coins-base", id, id, it) }
    billing.onPurchasesUpdated(BillingResult(BillingResponseCode.DEVELOPER_ERROR), null)
    assertEquals("PAYMENT_UNKNOWN", unknown.code)

    val closed = call { billing.purchase("coins", "coins-base", id, id, it) }
    billing.invalidate()
    // The stub's delayed cancel runs within this second. The promise ends as STORE_CLOSED, and
    // RecordingPromise would have thrown had it been settled twice.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals("STORE_CLOSED", closed.code)
  }

  @Test
  fun invalidateClosesCallsWaitingForTheConnection() {
    val calls = listOf(RecordingPromise().also(billing::queryPurchases), RecordingPromise().also(billing::queryMemberships))
    // Runs just two posted tasks, so both calls are still unanswered when invalidate comes. Each
    // must then be rejected with STORE_CLOSED, and the later idle must not settle them again.
    repeat(2) { shadowOf(Looper.getMainLooper()).runOneTask() }
    assertFalse(calls.any { it.settled })
    billing.invalidate()
    idleMainLooper()
    assertEquals(listOf("STORE_CLOSED", "STORE_CLOSED"), calls.map { it.code })
  }
}
