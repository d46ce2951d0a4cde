package com.galnetra.shinycolors

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric's WebView, keeping every script sent to the page in order where it keeps only the
 * last. Registered in robolectric.properties.
 */
@Implements(WebView::class)
class ScriptRecorder : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        fun scripts(webView: WebView): List<String> = Shadow.extract<ScriptRecorder>(webView).scripts
    }
}
