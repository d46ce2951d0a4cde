package jp.co.jallenix.yasu

import android.webkit.JavascriptInterface
import com.galnetra.shinycolors.NativeBridge
import com.squareup.moshi.Moshi

/**
 * The page's calls on the older screen, exposed as window.androidNative: the exit dialog and the
 * purchase calls, in NativeBridge's form. Purchase outcomes reach the page through the screen's
 * PurchaseListener.
 */
class AndroidNativeBridge(private val activity: MainActivity) {
    private val purchaseError = "javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');"

    @JavascriptInterface
    fun confirmApplicationFinish() {
        activity.showExitDialog()
    }

    @JavascriptInterface
    fun startPurchase(sku: String) {
        activity.billingManager.launchPurchaseFlow(sku) { activity.runScript(purchaseError) }
    }

    @JavascriptInterface
    fun finishPurchase(json: String) {
        val payment = runCatching {
            Moshi.Builder().build().adapter(NativeBridge.PurchaseResult::class.java).fromJson(json)
        }.getOrNull()
        if (payment == null || !payment.isSuccess) {
            activity.runScript(purchaseError)
            return
        }
        activity.billingManager.consumePurchase(payment.orderId, {
            activity.runScript("javascript:window.NativeProxyPurchaseInstance.onFinishPurchaseResponse('%s');")
        }, {
            activity.runScript(purchaseError)
        })
    }
}
