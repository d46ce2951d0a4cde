/*
 * Connects the page in the app's WebView to native features: each method marked with
 * JavascriptInterface takes strings from JavaScript, parses any JSON argument into one of the
 * nested classes, and hands the work to the activity's fullDownload, billingManager or
 * pushNotificationManager, or to the activity itself. Results go back to the page as javascript:
 * strings passed to activity.runScript, which call fixed global objects such as
 * NativeProxyPurchaseInstance. Any value placed inside those scripts goes through jsEscape first.
 * The activity reference is the only state the bridge keeps.
 */
package com.galnetra.shinycolors

import android.Manifest
import android.os.Build
import android.webkit.JavascriptInterface
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * Holds only the activity; every call is delegated to it or to the managers it exposes.
 */
class NativeBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun confirmApplicationFinish() {
        // The page's finish request shows the activity's retry dialog, and nothing is sent back to
        // the page from here.
        activity.showRetryDialog()
    }

    @JavascriptInterface
    fun currentAppVersion() {
        // The version is sent as a quoted string formatted from a fixed integer, so the page
        // receives the text '146'.
        val js = "javascript:window.nativeBridgeCurrentAppVersion('%d');".format(146)
        activity.runScript(js)
    }

    @JavascriptInterface
    fun downloadAssets(json: String) {
        println("downloadAssets")
        // If the manifest does not parse, the method returns quietly, so no download starts and
        // the page gets no callback.
        activity.fullDownload.startDownload(deserialize<AssetManifest>(json) ?: return)
    }

    @JavascriptInterface
    fun downloadCancel() {
        activity.fullDownload.cancelDownload()
    }

    @JavascriptInterface
    fun finishPurchase(json: String) {
        val payment = deserialize<PurchaseResult>(json)
        // A request that does not parse is reported with the same empty-object error used for
        // failed purchases.
        if (payment == null) {
            activity.runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');")
            return
        }
        // Only results marked successful are consumed by orderId. A failed consume and an
        // unsuccessful result both call onPurchaseProductError, so the page cannot tell them
        // apart.
        if (payment.isSuccess)
            activity.billingManager.consumePurchase(payment.orderId, {
                activity.runScript("javascript:window.NativeProxyPurchaseInstance.onFinishPurchaseResponse('%s');")
            }, {
                activity.runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');")
            })
        else
            activity.runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');")
    }

    @JavascriptInterface
    fun getTransactions() {
        // The whole result is turned into one escaped string through its toString, while initIab
        // sends each purchase separately.
        activity.billingManager.queryPurchaseJsons { transactions ->
            val js = "javascript:window.NativeProxyPurchaseInstance.onGetTransactionResponse('%s');".format(jsEscape(transactions))
            activity.runScript(js)
        }
    }

    @JavascriptInterface
    fun initIab(userId: String) {
        // The user id is set on the tracker and the crash reporter before pending purchases are
        // replayed to the page.
        AdjustTracker.setUserId(userId)

        FirebaseCrashlytics.getInstance().setUserId(userId)

        // Each purchase the query still returns is sent to the page as its own
        // onRetryPurchaseProductResponse call.
        activity.billingManager.queryPurchaseJsons { transactions ->
            for (transaction in transactions) {
                val js = "javascript:window.NativeProxyPurchaseInstance.onRetryPurchaseProductResponse('%s');".format(jsEscape(transaction))
                activity.runScript(js)
            }
        }
    }

    @JavascriptInterface
    fun loadBlob(json: String) {
        val obj = deserialize<LoadRequest>(json)!!
        // In the callback, originalRequest is the key into window.nativeBridgeForBlobs, and either
        // data or error goes to that entry's handler. Both the key and the payload are escaped
        // because they sit inside single-quoted literals.
        activity.fullDownload.loadAsset(obj, true, false) { originalRequest, data, error ->
            if (error == null) {
                println("loadBlob callback ${obj.url}")
                activity.runScript("javascript:window.nativeBridgeForBlobs['${jsEscape(originalRequest)}'].onloadByNative('${jsEscape(data)}');")
            } else {
                println("loadBlob error ${obj.url}")
                activity.runScript("javascript:window.nativeBridgeForBlobs['${jsEscape(originalRequest)}'].onerrorByNative('${jsEscape(error)}');")
            }
        }
    }

    @JavascriptInterface
    fun loadImage(json: String) {
        val obj = deserialize<LoadRequest>(json)!!
        // Works like loadBlob, but answers through window.nativeBridgeForImages.
        activity.fullDownload.loadAsset(obj, true, false) { originalRequest, data, error ->
            if (error == null) {
                println("loadImage callback ${obj.url}")
                activity.runScript("javascript:window.nativeBridgeForImages['${jsEscape(originalRequest)}'].onloadByNative('${jsEscape(data)}');")
            } else {
                println("loadImage error ${obj.url}")
                activity.runScript("javascript:window.nativeBridgeForImages['${jsEscape(originalRequest)}'].onerrorByNative('${jsEscape(error)}');")
            }
        }
    }

    @JavascriptInterface
    fun loadVideo(json: String) {
        val obj = deserialize<LoadRequest>(json)!!
        // Works like loadBlob, but answers through window.nativeBridgeForVideos.
        activity.fullDownload.loadAsset(obj, true, false) { originalRequest, data, error ->
            if (error == null) {
                println("loadVideo callback ${obj.url}")
                activity.runScript("javascript:window.nativeBridgeForVideos['${jsEscape(originalRequest)}'].onloadByNative('${jsEscape(data)}');")
            } else {
                println("loadVideo error ${obj.url}")
                activity.runScript("javascript:window.nativeBridgeForVideos['${jsEscape(originalRequest)}'].onerrorByNative('${jsEscape(error)}');")
            }
        }
    }

    @JavascriptInterface
    fun queryProducts(json: String) {
        // The page sends a JSON array of product id strings.
        val prices = deserialize<List<String>>(json)
        if (prices == null) {
            activity.runScript("javascript:window.NativeProxyPurchaseInstance.onFetchPurchasableProductsError('{}');")
            return
        }
        // On success the product result is escaped and sent as one string. On failure the page
        // gets the empty-object error.
        activity.billingManager.queryProductDetails(prices, { products ->
            activity.runScript("javascript:window.NativeProxyPurchaseInstance.onFetchPurchasableProductsResponse('%s');".format(jsEscape(products)))
        }, {
            activity.runScript("javascript:window.NativeProxyPurchaseInstance.onFetchPurchasableProductsError('{}');")
        })
    }

    @JavascriptInterface
    fun refreshPushNotification() {
        // Cancels every scheduled notification and schedules none in their place.
        activity.pushNotificationManager.cancelAllNotifications(activity)
    }

    @JavascriptInterface
    fun registerPushNotification(json: String) {
        // A registration that does not parse is dropped without telling the page.
        activity.pushNotificationManager.scheduleNotification(deserialize<PushRegistration>(json) ?: return, activity)
    }

    @JavascriptInterface
    fun releaseResources(json: String) {
        println("releaseResources")
        // The JSON array names the files to delete. If it does not parse, nothing is deleted.
        activity.fullDownload.deleteFiles(deserialize<Array<String>>(json) ?: return)
    }

    @JavascriptInterface
    fun removeOldAssets(json: String) {
        println("removeOldAssets")
        // The raw JSON is passed on as it is, without being parsed here.
        activity.fullDownload.removeOutdatedAssets(json)
    }

    @JavascriptInterface
    fun requestPermissions(json: String) {
        val permissions = deserialize<Array<String>>(json)
        if (permissions == null) {
            // A parse failure is reported with shouldShowRationale set to false.
            activity.runScript("javascript:window.NativePermissionProxyInstance.onRequestError({ \"shouldShowRationale\": %b, \"message\": '%s' });".format(false, "parse game permissions"))
            return
        }
        var nativePermissions = emptyArray<String>()
        // Maps the page's permission names to Android ones, in order.
        for (permission in permissions) {
            if (permission == "camera") {
                nativePermissions += Manifest.permission.CAMERA
            } else if (permission == "post_notifications") {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices
                // the entry is dropped instead of being requested.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    nativePermissions += Manifest.permission.POST_NOTIFICATIONS
            } else {
                // One unknown name stops the whole request, even if earlier names matched. For
                // example, ["camera","mic"] sends an error and asks for nothing.
                activity.runScript("javascript:window.NativePermissionProxyInstance.onRequestError({ \"shouldShowRationale\": %b, \"message\": '%s' });".format(false, jsEscape("unknown game permission: $permission")))
                return
            }

        }
        // For example, ["post_notifications"] on an API 31 device leaves the array empty, so the
        // page is told the request succeeded without any prompt.
        if (nativePermissions.isEmpty()) {
            activity.runScript("javascript:window.NativePermissionProxyInstance.onRequestResponse();")
            return
        }
        // The activity reports either a grant or a rationale flag with a message, and the message
        // is escaped before it is sent.
        activity.checkAndRequestPermissions(nativePermissions, {
            activity.runScript("javascript:window.NativePermissionProxyInstance.onRequestResponse();")
        }, { shouldShowRationale, message ->
            activity.runScript("javascript:window.NativePermissionProxyInstance.onRequestError({ \"shouldShowRationale\": %b, \"message\": '%s' });".format(shouldShowRationale, jsEscape(message)))
        })
    }

    @JavascriptInterface
    fun saveImageDataToFile(data: String, fileName: String) {
        // Success and failure each go to NativeScreenshotProxyInstance. The error always carries
        // an empty object.
        activity.saveImage(data, fileName, {
            activity.runScript("javascript:window.NativeScreenshotProxyInstance.onRequestResponse();")
        }, {
            activity.runScript("javascript:window.NativeScreenshotProxyInstance.onRequestError('{}');")
        })
    }

    @JavascriptInterface
    fun startPurchase(sku: String) {
        // Only a launch failure is reported from here; this method sends no success call.
        activity.billingManager.launchPurchaseFlow(sku) {
            activity.runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');")
        }
    }

    @JavascriptInterface
    fun trackTutorialEvent() {
        AdjustTracker.trackFixedEvent()
    }

    @JavascriptInterface
    fun unregisterPushNotification(json: String) {
        // An unregistration that does not parse is dropped without telling the page.
        activity.pushNotificationManager.cancelNotification(deserialize<PushUnregistration>(json) ?: return, activity)
    }

    // Escapes a value for use inside a quoted JavaScript string literal.
    private fun jsEscape(value: Any?): String {
        // Any value is turned into text with toString, so null becomes the text "null".
        val text = value.toString()
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '<', '>', '\u2028', '\u2029' -> sb.append("\\u%04x".format(c.code))
                else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }

    // Parses the JSON sent from the page with a plain Moshi adapter for the requested type; null
    // when it cannot be parsed.
    private inline fun <reified T : Any> deserialize(json: String): T? =
        runCatching { Moshi.Builder().build().adapter(T::class.java).fromJson(json) }.getOrNull()

    /**
     * The manifest given to startDownload: a version plus a map of string pairs for the assets.
     */
    @JsonClass(generateAdapter = true)
    class AssetManifest(val version: String, val assets: Map<String, String>)

    /**
     * The request passed to loadAsset; url is also written to the log messages.
     */
    @JsonClass(generateAdapter = true)
    class LoadRequest(val responseType: String, val url: String, val callbackKey: String)

    /**
     * orderId is the key passed to consumePurchase.
     */
    @JsonClass(generateAdapter = true)
    class PurchaseResult(val orderId: String, val isSuccess: Boolean)

    /**
     * Passed unchanged to scheduleNotification.
     */
    @JsonClass(generateAdapter = true)
    class PushRegistration(val comment: String, val imageId: String, val date: Long, val notificationType: String)

    /**
     * notificationType is the only field the cancel request carries.
     */
    @JsonClass(generateAdapter = true)
    class PushUnregistration(val notificationType: String)
}
