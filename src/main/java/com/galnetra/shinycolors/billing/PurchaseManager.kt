/*
 * Wraps a Google Play Billing client for one-time in-app products and turns store results into
 * calls on a PurchaseListener or on callbacks the caller supplies. Every public operation except
 * endConnection goes through ensureConnected. That method runs the work at once on a ready client,
 * or builds a fresh client and runs the work after setup succeeds. queryProductDetails must
 * succeed before launchPurchaseFlow can start a purchase, because it fills the cached
 * productDetails list that the flow and revenue tracking read. Results of a launched flow arrive
 * asynchronously in onPurchasesUpdated, and the caller later passes the order id to
 * consumePurchase, which consumes the purchase and reports revenue.
 */
package com.galnetra.shinycolors.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galnetra.shinycolors.AdjustTracker
import com.galnetra.shinycolors.PurchaseInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.json.JSONObject

/**
 * Registers itself as the purchases-updated listener of each billing client it builds, so purchase
 * results for this activity arrive in onPurchasesUpdated.
 */
class PurchaseManager(
    private val activity: Activity,
    private val purchaseListener: PurchaseListener
) : PurchasesUpdatedListener {
    /**
     * ensureConnected replaces this client whenever it is not ready, so code must read the field
     * at the moment of use rather than keep an older reference.
     */
    private var billingClient: BillingClient
    /**
     * Holds the result of the last successful product details query. While it is empty,
     * launchPurchaseFlow fails and trackPurchase does nothing.
     */
    private var productDetails: List<ProductDetails> = emptyList()

    init {
        billingClient = createBillingClient()
    }

    /**
     * Passing this as the listener routes the results of every billing flow started on the client
     * to onPurchasesUpdated.
     */
    private fun createBillingClient(): BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * Checks only that the purchase has a non-blank order id and package name, then hands the raw
     * purchase JSON to the listener as verified; otherwise it reports an error.
     */
    private fun validatePurchase(purchase: Purchase) {
        val receipt = purchase.originalJson
        if (!purchase.orderId.isNullOrBlank() &&
            purchase.packageName.isNotBlank()
        ) {
            purchaseListener.onPurchaseVerified(receipt)
        } else {
            purchaseListener.onPurchaseError()
        }
    }

    /**
     * Queries owned in-app purchases and passes the list on OK and null on any other response
     * code, so callers treat null as failure.
     */
    private fun queryPurchases(handleSuccess: (purchases: List<Purchase>?) -> Unit) {
        ensureConnected {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build()
            ) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    handleSuccess(purchases)
                } else {
                    handleSuccess(null)
                }
            }
        }
    }

    /**
     * Runs handleSuccess directly on a ready client; otherwise it swaps in a new client and runs
     * the work only after setup returns OK. If setup fails, the work is dropped and only the
     * listener hears onSetupFailed, so failure callbacks passed to the public methods are not
     * called. A later disconnect is ignored here, and the next call reconnects because isReady is
     * then false.
     */
    private fun ensureConnected(handleSuccess: () -> Unit) {
        if (billingClient.isReady) {
            handleSuccess()
        } else {
            billingClient = createBillingClient()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {}

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        handleSuccess()
                    } else {
                        purchaseListener.onSetupFailed()
                    }
                }
            })
        }
    }

    /**
     * Looks up the price in the cached details; if the product is not cached, nothing is tracked.
     */
    private fun trackPurchase(orderId: String, productId: String) {
        val productDetails = productDetails.find { it.productId == productId } ?: return
        // Micros are millionths of the currency unit, so 1200000000 micros become 1200.0.
        val revenue = productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros.toDouble() / 1000000 // priceAmountMicros
        val currency = productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode // priceCurrencyCode
        AdjustTracker.trackRevenue(
            PurchaseInfo(
                revenue,
                currency,
                orderId
            )
        )
    }

    /**
     * OK with a list validates each purchase, and USER_CANCELED reports a cancellation. Every
     * other case, including OK with a null list, reports an error and logs the response code to
     * Crashlytics.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) validatePurchase(purchase)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchaseListener.onPurchaseCanceled()
        } else {
            purchaseListener.onPurchaseError()
            FirebaseCrashlytics.getInstance()
                .recordException(Exception("Failed to complete a purchase with responseCode ${billingResult.responseCode}"))
        }
    }

    /**
     * Skips the call when the client is not ready.
     */
    fun endConnection() {
        if (!billingClient.isReady) return
        billingClient.endConnection()
    }

    /**
     * Finds the owned purchase with this order id in a fresh query and consumes it by its purchase
     * token, which lets the one-time product be bought again.
     */
    fun consumePurchase(orderId: String, handleSuccess: () -> Unit, handleFailure: () -> Unit) {
        queryPurchases { purchases ->
            if (purchases == null) {
                handleFailure()
                return@queryPurchases
            }
            val searchedPurchase = purchases.find {
                it.orderId == orderId
            }
            if (searchedPurchase == null) {
                handleFailure()
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("Failed to consume a purchase. Not found orderId $orderId"))
                return@queryPurchases
            }
            billingClient.consumeAsync(
                ConsumeParams.newBuilder()
                    .setPurchaseToken(searchedPurchase.purchaseToken)
                    .build()
            ) { billingResult, _ ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK ||
                    billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                ) {
                    // ITEM_NOT_OWNED is counted like OK here, and the product id is read from the
                    // purchase's raw JSON.
                    val productId = JSONObject(searchedPurchase.originalJson)
                        .getString("productId")
                    // Revenue is tracked only after a successful consume, and only if
                    // queryProductDetails has cached this product.
                    trackPurchase(orderId, productId)
                    handleSuccess()
                } else {
                    handleFailure()
                    FirebaseCrashlytics.getInstance()
                        .recordException(Exception("Failed to consume a purchase with responseCode ${billingResult.responseCode}"))
                }
            }
        }
    }

    /**
     * Always calls back and gives an empty list when the query fails, so a caller cannot tell a
     * failure from having no purchases.
     */
    fun queryPurchaseJsons(handleSuccess: (receipts: List<String>) -> Unit) {
        queryPurchases { purchases ->
            val purchaseJsons = mutableListOf<String>()
            if (purchases == null) {
                handleSuccess(purchaseJsons)
                return@queryPurchases
            }
            for (purchase in purchases) purchaseJsons.add(purchase.originalJson)
            handleSuccess(purchaseJsons)
        }
    }

    /**
     * Queries every id as a one-time in-app product. On OK the details replace the cache and are
     * returned as a JSON array of ProductEntry.
     */
    fun queryProductDetails(
        skuIds: List<String>,
        handleSuccess: (productEntriesJson: String) -> Unit,
        handleFailure: () -> Unit
    ) {
        ensureConnected {
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    skuIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    }
                )
                .build()
            billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsResult ->
                val details = productDetailsResult.productDetailsList
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Overwrites the whole cache, so ids left out of this request drop out of it.
                    productDetails = details
                    val productEntryAdapter = Moshi.Builder()
                        .build()
                        .adapter<List<ProductEntry>>(
                            Types.newParameterizedType(
                                List::class.java,
                                ProductEntry::class.java
                            )
                        )
                    handleSuccess(
                        productEntryAdapter.toJson(
                            details.map {
                                // Strips parenthesized text from the title, so "Gems (App)"
                                // becomes "Gems " with its trailing space kept.
                                ProductEntry(
                                    it.productId,
                                    it.oneTimePurchaseOfferDetails!!.priceAmountMicros,
                                    it.title.replace(Regex("""\(.+\)"""), ""),
                                    it.oneTimePurchaseOfferDetails!!.priceCurrencyCode,
                                    it.oneTimePurchaseOfferDetails!!.formattedPrice
                                )
                            }
                        )!!
                    )
                } else {
                    handleFailure()
                }
            }
        }
    }

    /**
     * If the sku is already owned, that purchase goes back through validatePurchase instead of
     * starting a new flow. This covers purchases that were paid for but not yet consumed.
     */
    fun launchPurchaseFlow(sku: String, handleFailure: () -> Unit) {
        queryPurchases { purchases ->
            if (purchases == null) {
                handleFailure()
                return@queryPurchases
            }
            val unconsumedPurchase = purchases.find {
                it.products.contains(sku)
            }
            if (unconsumedPurchase != null) {
                validatePurchase(unconsumedPurchase)
                return@queryPurchases
            }

            // The sku must be in the cache that queryProductDetails fills.
            val productDetail = productDetails.find { it.productId == sku }
            if (productDetail == null) {
                handleFailure()
                return@queryPurchases
            }
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetail)
                    .build()
            )
            // Only a failure to launch is reported here; the purchase outcome arrives later in
            // onPurchasesUpdated.
            val responseCode = billingClient.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
            ).responseCode
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                handleFailure()
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("Failed to request a purchase with responseCode $responseCode"))
            }
        }
    }

    /**
     * Serialized by a Moshi-generated adapter, with field names as JSON keys. priceCode holds the
     * store's currency code and price holds the store's formatted price string.
     */
    @JsonClass(generateAdapter = true)
    class ProductEntry(
        val sku: String,
        val priceAmountMicros: Long,
        val title: String,
        val priceCode: String,
        val price: String
    )
}
