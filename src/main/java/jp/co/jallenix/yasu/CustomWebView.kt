/*
 * A WebView subclass that turns on JavaScript and DOM storage, pins text zoom at 100, and installs
 * a client for three jobs. After each finished page it runs the bundled asset script js/main.js.
 * It answers HTTP auth only for the host of cdn_url and hands URLs matching a fixed list to
 * outside apps. Its measured size is the largest box of a fixed height-to-width ratio that fits
 * inside displaySize, so that field must be set before the first layout pass. Both constructors
 * repeat the same setup.
 */
package jp.co.jallenix.yasu

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galnetra.shinycolors.R

class CustomWebView: WebView {

    private val userName = "YOUR_USERNAME"
    private val password = "YOUR_PASSWORD"
    /**
     * Height divided by width, so 0.5625 is a 16:9 landscape box.
     */
    private val aspectRatio = 0.5625f
    /**
     * Starts at 0×0 until the activity assigns the real display size.
     */
    var displaySize = Point()

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.textZoom = 100
        webViewClient  = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The asset is opened and read again on every finished page; use closes the reader
                // after readText.
                val buffer = resources.assets.open("js/main.js")
                val script = buffer.bufferedReader().use { it.readText() }
                // The "javascript:" prefix goes in front of the script, and the callback ignores
                // whatever value the script returns.
                view?.evaluateJavascript("javascript:" + script, ValueCallback<String> { })
            }

            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // The credentials are the CDN's, so only its host gets them.
                if (host == Uri.parse(resources.getString(R.string.cdn_url)).host) handler.proceed(userName, password) else handler.cancel()
            }

            // The match is a case-insensitive substring test anywhere in the URL, so a listed host
            // inside a query string also matches. The first match opens the URL with ACTION_VIEW
            // and returns true so this view doesn't load it. With no match, false lets the WebView
            // load it itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val customUrls = arrayOf(
                        "portal.platform.example/line/auth/cushion_redirect", "account.publisher-id.example/signup.html",
                        "account.publisher-id.example/login.html", "portal.sb-platform.example/line/auth/cushion_redirect",
                        "cp-account.publisher-id.example/signup.html", "cp-account.publisher-id.example/login.html",
                        "api.twitter.com", "faq.support.example", "legal.publisher.example")
                for (cUrl in customUrls) {
                    if (url.contains(cUrl, true)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        view.context.startActivity(intent)
                        return true
                    }
                }
                return false
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.textZoom = 100
        webViewClient  = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val buffer = resources.assets.open("js/main.js")
                val script = buffer.bufferedReader().use { it.readText() }
                view?.evaluateJavascript("javascript:" + script, ValueCallback<String> { })
            }

            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // The credentials are the CDN's, so only its host gets them.
                if (host == Uri.parse(resources.getString(R.string.cdn_url)).host) handler.proceed(userName, password) else handler.cancel()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val customUrls = arrayOf(
                        "portal.platform.example/line/auth/cushion_redirect", "account.publisher-id.example/signup.html",
                        "account.publisher-id.example/login.html", "portal.sb-platform.example/line/auth/cushion_redirect",
                        "cp-account.publisher-id.example/signup.html", "cp-account.publisher-id.example/login.html",
                        "api.twitter.com", "faq.support.example", "legal.publisher.example")
                for (cUrl in customUrls) {
                    if (url.contains(cUrl, true)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        view.context.startActivity(intent)
                        return true
                    }
                }
                return false
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width: Int
        var height: Int
        // Example: 1920×1200 gives 0.625 > 0.5625, so width stays 1920 and height becomes 1080.
        // 2400×1080 gives 0.45, so height stays 1080 and width becomes 1920. An unset 0×0 size
        // gives NaN, which fails the test and measures 0×0.
        val realAspect = displaySize.y.toFloat() / displaySize.x.toFloat()
        if (realAspect > aspectRatio) {
            width = displaySize.x
            height = (width * aspectRatio).toInt()
        } else {
            height = displaySize.y
            width = (height / aspectRatio).toInt()
        }
        setMeasuredDimension(width, height)

        // The specs are rebuilt with the computed sizes but keep the parent's modes. The final
        // size is whatever the superclass measure sets from them, which replaces the call above.
        val wMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val hMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val wMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, wMode)
        val hMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, hMode)
        super.onMeasure(wMeasureSpec, hMeasureSpec)
    }
}
