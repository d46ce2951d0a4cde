/*
 * Checks that purchase calls and store updates reach the web page as JavaScript calls on
 * window.NativeProxyPurchaseInstance. Each test starts the activity with started(). Then sent()
 * runs one bridge or billing call, waits until activity.scripts() has grown, and strips the proxy
 * prefix from the newest script. The assertions therefore compare only the called function and its
 * JSON argument.
 */
package com.galnetra.shinycolors

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseTest : HostTest() {
    private lateinit var activity: MainActivity
    private val proxy = "javascript:window.NativeProxyPurchaseInstance."

    @Before
    fun start() {
        activity = started()
    }

    private fun sent(call: () -> Unit): String {
        val before = activity.scripts().size
        call()
        // Waits until the list grows past the count taken before the call, so only a script added
        // by this call ends the wait, and the last one is taken as its answer.
        awaitMain { activity.scripts().size > before }
        return activity.scripts().last().removePrefix(proxy)
    }

    @Test
    fun withoutTheStoreThePageHearsThatSetupFailed() {
        assertEquals("onRetryPurchaseProductError('{}');", sent { activity.bridge.initIab("user-1") })
        assertEquals("onRetryPurchaseProductError('{}');", sent { activity.bridge.startPurchase("gem_100") })
    }

    @Test
    fun purchasesFromTheStoreReachThePage() {
        // Wraps a receipt JSON around the given orderId and hands it, as a single purchase with
        // the given response code, to the billing manager's update listener.
        fun update(code: Int, orderId: String = "GPA.1234") = sent {
            val receipt = """{"orderId":"$orderId","packageName":"com.galnetra.shinycolors","productId":"gem_100","purchaseToken":"token","purchaseState":1}"""
            activity.billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), listOf(Purchase(receipt, "signature")))
        }
        assertEquals(
            """onPurchaseProductResponse('{"orderId":"GPA.1234","packageName":"com.galnetra.shinycolors","productId":"gem_100","purchaseToken":"token","purchaseState":1}');""",
            update(BillingResponseCode.OK)
        )
        // Even with response code OK, a receipt whose orderId is blank ends in
        // onPurchaseProductError with an empty object rather than the response.
        assertEquals("onPurchaseProductError('{}');", update(BillingResponseCode.OK, orderId = " "))
        assertEquals("onPurchaseProductError('{ \"isCanceled\": true }');", update(BillingResponseCode.USER_CANCELED))
        assertEquals("onPurchaseProductError('{}');", update(BillingResponseCode.ERROR))
    }

    @Test
    fun callsThatCannotBeServedAnswerWithTheirError() {
        assertEquals("onPurchaseProductError('{}');", sent { activity.bridge.finishPurchase("""{"orderId": "GPA.1234", "isSuccess": false}""") })
        // JSON cut off mid-object or mid-array is answered by the error callback that belongs to
        // the call it was passed to.
        assertEquals("onPurchaseProductError('{}');", sent { activity.bridge.finishPurchase("""{"orderId": """) })
        assertEquals("onFetchPurchasableProductsError('{}');", sent { activity.bridge.queryProducts("""["gem_100" """) })
    }
}
