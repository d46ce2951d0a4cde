package L

import android.view.LayoutInflater
import android.view.View
import com.galnetra.shinycolors.R
import jp.co.jallenix.yasu.CustomWebView

/**
 * View binding of layout activity_main: its root and the two views MainActivity drives.
 */
class ActivityMainBinding private constructor(
    val root: View,
    val webView: CustomWebView,
    val loadingView: View
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(root, root.findViewById<CustomWebView>(R.id.webView), root.findViewById<View>(R.id.loadingView))
        }
    }
}
