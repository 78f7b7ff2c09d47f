/*
 * Stand-in for Google Play Billing's products and purchases (the Play Store's billing service is not here):
 * plain values that the store stand-in's catalogue and purchases hold, and the parameters the app builds.
 */
package com.android.billingclient.api

class ProductDetails(
  val productId: String,
  val productType: String,
  val title: String,
  val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails>? = null,
  val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
  /**
   * A helper of this stub only; Play Billing's ProductDetails has no offerTokens().
   */
  internal fun offerTokens() =
    oneTimePurchaseOfferDetailsList.orEmpty().map { it.offerToken } + subscriptionOfferDetails.orEmpty().map { it.offerToken }

  class OneTimePurchaseOfferDetails(
    val offerId: String?,
    val offerToken: String,
    val purchaseOptionId: String?,
    val formattedPrice: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long,
  )

  class SubscriptionOfferDetails(val basePlanId: String, val offerId: String?, val offerToken: String, val pricingPhases: PricingPhases)

  class PricingPhases(val pricingPhaseList: List<PricingPhase>)

  class PricingPhase(
    val formattedPrice: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long,
    val billingPeriod: String,
    val recurrenceMode: Int,
  )

  object RecurrenceMode {
    const val INFINITE_RECURRING = 1
    const val NON_RECURRING = 3
  }
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class Purchase(val purchaseToken: String, val products: List<String>, val purchaseState: Int, val accountIdentifiers: AccountIdentifiers?) {
  /**
   * Lacks Play Billing's UNSPECIFIED_STATE.
   */
  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

class PendingPurchasesParams {
  class Builder {
    fun enableOneTimeProducts() = this

    fun build() = PendingPurchasesParams()
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryProductDetailsParams(val productList: List<Product>) {
  class Product(val productId: String, val productType: String) {
    class Builder {
      private var productId = ""
      private var productType = ""

      fun setProductId(productId: String) = apply { this.productId = productId }

      fun setProductType(productType: String) = apply { this.productType = productType }

      /**
       * Builds even without id or type, which then stay empty; Play Billing's builder throws for a
       * missing product id or type.
       */
      fun build() = Product(productId, productType)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var productList = listOf<Product>()

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }

    fun build() = QueryProductDetailsParams(productList)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class QueryPurchasesParams(val productType: String) {
  class Builder {
    private var productType = ""

    fun setProductType(productType: String) = apply { this.productType = productType }

    /**
     * Builds with an empty type if none was set, where Play Billing's builder throws.
     */
    fun build() = QueryPurchasesParams(productType)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>) {
  class ProductDetailsParams(val productDetails: ProductDetails, val offerToken: String) {
    class Builder {
      private lateinit var productDetails: ProductDetails
      private var offerToken = ""

      fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

      fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }

      fun build() = ProductDetailsParams(productDetails, offerToken)
    }

    companion object {
      fun newBuilder() = Builder()
    }
  }

  /** The store stand-in keeps no account, so the obfuscated ids are accepted and not kept. */
  class Builder {
    private var productDetailsParamsList = listOf<ProductDetailsParams>()

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

    fun setObfuscatedAccountId(accountId: String) = this

    fun setObfuscatedProfileId(profileId: String) = this

    fun build() = BillingFlowParams(productDetailsParamsList)
  }

  companion object {
    fun newBuilder() = Builder()
  }
}
