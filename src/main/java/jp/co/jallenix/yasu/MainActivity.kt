/*
 * Hosts the custom WebView and bridges it to native features. Purchase results become calls on the
 * page's NativeProxyPurchaseInstance object. Page loading waits for a local "startWebView"
 * broadcast, which starts a chain: fetch the game id from the CDN, fetch an app token, then load
 * the start URL. A deep link may replace the start URL with an https URL on the same authority.
 * Pause, resume and back presses are passed to page scripts only after a URL is loaded.
 */
package jp.co.jallenix.yasu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.ValueCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.enza.token.TokenManager
import com.galnetra.shinycolors.AdjustTracker
import com.galnetra.shinycolors.R
import com.galnetra.shinycolors.billing.PurchaseListener
import com.galnetra.shinycolors.billing.PurchaseManager
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.getOrElse
import `fun`.enza.webview.WebViewConfig
import java.nio.charset.Charset

class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate and closed in onDestroy; its listener reports back through runScript.
     */
    lateinit var billingManager: PurchaseManager
    private var startWebViewReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        billingManager = PurchaseManager(this, object: PurchaseListener {
            override fun onSetupFailed() {
                // Setup failure and purchase errors both send an empty JSON object, and only a
                // cancel adds isCanceled.
                runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');")
            }

            override fun onPurchaseCanceled() {
                runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{ \"isCanceled\": true }');")
            }

            override fun onPurchaseError() {
                runScript("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');")
            }

            override fun onPurchaseVerified(json: String) {
                val script = String.format("javascript:window.NativeProxyPurchaseInstance.onPurchaseProductResponse('%s');", json)
                runScript(script)
            }
        })

        WebViewConfig.configure(findViewById<CustomWebView>(R.id.webView).settings,
              "com.example.app",
              "1.0.6",
              106)
        // getSize fills the point with the display's width and height. The view needs that size
        // before its first measure to work out its fixed-ratio size.
        val p = Point(0, 0)
        windowManager.defaultDisplay.getSize(p)
        findViewById<CustomWebView>(R.id.webView).displaySize = p
        // Exposes the bridge object to page scripts as window.androidNative.
        findViewById<CustomWebView>(R.id.webView).addJavascriptInterface(AndroidNativeBridge(this), "androidNative")
        findViewById<CustomWebView>(R.id.webView).settings.setSupportMultipleWindows(false)
        // Nothing loads until some component sends this local broadcast. Each broadcast restarts
        // the fetch chain, and loadStartUrl skips the load if a page is already there.
        startWebViewReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                loadStartUrl()
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(startWebViewReceiver!!, IntentFilter("startWebView"))
        AdjustTracker.initialize(this)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // A null URL means the start page hasn't been loaded yet, so there is no page to resume.
        if (findViewById<CustomWebView>(R.id.webView).url == null) return
        findViewById<CustomWebView>(R.id.webView).onResume()
        findViewById<CustomWebView>(R.id.webView).resumeTimers()
        // The && chain makes this a no-op when the page hasn't defined the bridge.
        runScript("javascript:window.nativeBridgeForApplicationState && window.nativeBridgeForApplicationState.onResume();")
    }

    override fun onPause() {
        super.onPause()
        if (findViewById<CustomWebView>(R.id.webView).url == null) return
        // The page is told it is suspending before its timers and the view are paused. onResume
        // does the reverse order.
        runScript("javascript:window.nativeBridgeForApplicationState && window.nativeBridgeForApplicationState.onSuspend();")
        findViewById<CustomWebView>(R.id.webView).pauseTimers()
        findViewById<CustomWebView>(R.id.webView).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startWebViewReceiver!!)
        findViewById<CustomWebView>(R.id.webView).destroy()
        billingManager.endConnection()
    }

    override fun onBackPressed() {
        // super is never called, so back never closes the activity by default; the page's
        // handleBackKey decides. Before any URL loads, the press is ignored.
        if (findViewById<CustomWebView>(R.id.webView).url == null) return
        runScript("javascript:window.android && window.android.handleBackKey && window.android.handleBackKey();")
    }

    fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_finish_dialog_title))
        builder.setMessage(getString(R.string.app_finish_dialog_content))
        // Yes finishes the activity; No only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.button_yes)) { _, _ -> this.finish() }
        builder.setNegativeButton(getString(R.string.button_no), DismissClickListener)
        builder.show()
    }

    fun runScript(script: String) {
        // Callers such as the billing listener may not be on the main thread, and WebView calls
        // belong on the UI thread, so the call is posted there. Results are discarded.
        runOnUiThread {
            findViewById<CustomWebView>(R.id.webView).evaluateJavascript(script, NoOpValueCallback)
        }
    }

    private fun fetchGameId(callback: (String) -> Unit) {
        // Builds a Basic auth header from the credentials for the CDN request.
        val credential = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD"
        val data = credential.toByteArray(Charset.defaultCharset())
        val auth = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP)
        val url = "${getString(R.string.cdn_url)}/GAME_ID"
        val defaultGameId = "01"
        // Any failed request falls back to "01". A successful body is passed through as is, with
        // no trimming.
        url.httpGet().header("Authorization", auth).responseString { result ->
            callback(result.getOrElse { defaultGameId })
        }
    }

    private fun loadStartUrl() {
        // Token fetch runs only after the game id arrives. Its success and error handlers both
        // switch to the UI thread because they touch views.
        this@MainActivity.fetchGameId { gameId ->
            TokenManager(this@MainActivity, gameId).fetchAppTokenSync(
                onSuccess = {
                    runOnUiThread {
                        var startUrl = getString(R.string.cdn_url)
                        val uri = intent?.data
                        val query = uri?.query
                        if (uri?.host == "sc-host-prefix") {
                            if (query != null && query.startsWith("https://") && hasSameAuthority(query, startUrl)) {
                                startUrl = query
                            }
                        }
                        val webView = findViewById<CustomWebView>(R.id.webView)
                        // Guards against reloading when a retry or a second broadcast finishes
                        // after a page is already shown.
                        if (webView.url == null)
                            webView.loadUrl(startUrl)
                    }
                },
                onError = { _: Exception ->
                    runOnUiThread {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(getString(R.string.login_error_dialog_title))
                        builder.setMessage(getString(R.string.login_error_dialog_content))
                        // Retry restarts the whole chain from the game id fetch. Because the
                        // dialog can't be cancelled, this is the only way out.
                        builder.setNeutralButton(getString(R.string.button_retry)) { di, _ ->
                            loadStartUrl()
                            di.dismiss()
                        }
                        builder.setCancelable(false)
                        builder.show()
                    }
                })
        }
    }

    /**
     * Only the target must be https; the base scheme isn't checked. Authorities are compared
     * case-insensitively and include any user info and port, so "cdn.example:443" doesn't match
     * "cdn.example". A target with no authority fails.
     */
    private fun hasSameAuthority(url: String, base: String): Boolean {
        val target = Uri.parse(url)
        val baseUri = Uri.parse(base)
        val authority = target.encodedAuthority ?: return false
        return target.scheme.equals("https", true) &&
                authority.equals(baseUri.encodedAuthority, true)
    }

    private object DismissClickListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object NoOpValueCallback: ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            // do nothing
        }
    }
}
