/*
 * After a successful startup, shows the loading view and the WebView on the UI thread and loads
 * the start URL. Nothing happens if the activity is destroyed or a page is already loaded. A deep
 * link with host "sc-host-prefix" can replace the start URL with its query string, but only when
 * isGameServerUrl accepts that string.
 */
package com.galnetra.shinycolors

import android.net.Uri
import android.view.View

internal class StartWebViewAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread { showAndLoadStartUrl(activity) }
    }

    private fun showAndLoadStartUrl(activity: MainActivity) {
        if (activity.isDestroyed) return

        activity.binding.loadingView.visibility = View.VISIBLE
        activity.binding.webView.visibility = View.VISIBLE

        var url: String? = MainActivity.getCurrentUrl(activity)
        val uri = activity.intent?.data
        val urlParam = uri?.query
        if (uri?.host == "sc-host-prefix") {
            val paramUrl = urlParam ?: ""
            if (paramUrl.startsWith("https://") && isGameServerUrl(activity, paramUrl)) {
                url = paramUrl
            }
        }
        // Skipped when the WebView already has a URL, so a repeated startup does not reload the
        // page.
        if (activity.binding.webView.url == null && url != null) {
            activity.binding.webView.loadUrl(url)
        }
    }

    private fun isGameServerUrl(activity: MainActivity, target: String): Boolean {
        if (target.contains('\\')) return false
        val home = Uri.parse(activity.getString(R.string.cs_server_web_home))
        val candidate = Uri.parse(target)
        val homeHost = home.host ?: return false
        val candidateHost = candidate.host ?: return false
        return candidate.scheme.equals("https", ignoreCase = true) &&
            candidate.userInfo == null &&
            candidateHost.equals(homeHost, ignoreCase = true) &&
            candidate.port == home.port
    }
}
