package `fun`.enza.webview

import android.webkit.WebSettings

object WebViewConfig {
    fun configure(settings: WebSettings, packageName: String, versionName: String, versionCode: Int) {
        settings.userAgentString = UserAgent.build(packageName, versionName, versionCode)
    }
}
