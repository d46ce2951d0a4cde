/*
 * Runs start-up and bridge checks on the jp.co.jallenix.yasu MainActivity, whose CustomWebView
 * loads GameServer's /cdn URL. The local launch and started wrap HostTest's launch with this
 * activity class, and started also waits until the web view has a URL. Tests then reach into the
 * screen. They drive the JavaScript interface registered as androidNative and read the scripts
 * ScriptRecorder kept. They also check the web view client's URL and auth handling, the web view's
 * measured size and the Firebase messaging service's log lines under tag YasuFCM.
 */
package jp.co.jallenix.yasu

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.util.Base64
import android.view.View.MeasureSpec
import android.webkit.HttpAuthHandler
import androidx.appcompat.app.AlertDialog
import com.galnetra.shinycolors.R
import com.galnetra.shinycolors.ScriptRecorder
import com.galnetra.shinycolors.awaitDialog
import com.galnetra.shinycolors.awaitMain
import com.galnetra.shinycolors.HostTest
import com.galnetra.shinycolors.closeActivities
import com.galnetra.shinycolors.json
import com.galnetra.shinycolors.request
import com.galnetra.shinycolors.text
import com.galnetra.shinycolors.launch
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class YasuTest : HostTest() {
    private val cdn = "https://localhost:18443/cdn"

    private fun launch(intent: Intent? = null) = launch(MainActivity::class.java, intent) { webView }

    private val MainActivity.webView get() = findViewById<CustomWebView>(R.id.webView)

    private fun started(intent: Intent? = null) =
        launch(intent).get().also { activity -> awaitMain { activity.webView.url != null } }

    @Test
    fun theOlderScreenSignsInAndLoadsTheCdnUrl() {
        val activity = started()
        assertEquals(cdn, activity.webView.url)
        // The older screen fetches its game id from /cdn/GAME_ID, which GameServer answers only
        // when an Authorization header starting with Basic is present.
        val credentials = Base64.encodeToString("YOUR_USERNAME:YOUR_PASSWORD".toByteArray(), Base64.NO_WRAP)
        assertEquals("Basic $credentials", request("/cdn/GAME_ID").getHeader("Authorization"))
        assertEquals("02", request("/api/app_token").json().getString("app_id"))
        assertEquals(listOf("/cdn/GAME_ID", "/api/app_token", "/api/user_token"), GameServer.paths())
        val mainJs = activity.assets.open("js/main.js").bufferedReader().readText()
        // The first script run is the whole of assets/js/main.js, loaded as a javascript: URL; the
        // later tests skip it with drop(1).
        assertEquals("javascript:$mainJs", ScriptRecorder.scripts(activity.webView).first())

        fun loadedFor(link: String): String? {
            closeActivities()
            return started(Intent(Intent.ACTION_VIEW, Uri.parse(link))).webView.url
        }
        // A deep link to a page under the CDN URL is loaded, while one on another port falls back
        // to the CDN URL.
        assertEquals("$cdn/event", loadedFor("app://sc-host-prefix?$cdn/event"))
        assertEquals(cdn, loadedFor("app://sc-host-prefix?https://localhost:9999/cdn/event"))
    }

    @Test
    fun aFailedSignInShowsTheLoginErrorAndRetryStartsAgain() {
        GameServer.down = true
        val controller = launch()
        val activity = controller.get()
        val dialog = awaitDialog() as AlertDialog
        assertEquals(activity.getString(R.string.login_error_dialog_title), dialog.text(androidx.appcompat.R.id.alertTitle))
        // Before any page has loaded, back and a pause-resume cycle add no script to the web view.
        activity.onBackPressed()
        controller.pause().resume()
        assertEquals(emptyList<String>(), ScriptRecorder.scripts(activity.webView))

        GameServer.down = false
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        awaitMain { activity.webView.url != null }
        assertEquals(cdn, activity.webView.url)
        activity.onBackPressed()
        controller.pause().resume()
        awaitMain { true }
        // Only the text after the last " && " of each script is compared, so the assertion checks
        // the called function and the order back key, suspend, resume.
        assertEquals(
            listOf("window.android.handleBackKey();", "window.nativeBridgeForApplicationState.onSuspend();", "window.nativeBridgeForApplicationState.onResume();"),
            ScriptRecorder.scripts(activity.webView).drop(1).map { it.substringAfterLast(" && ") }
        )
    }

    @Test
    fun confirmApplicationFinishShowsTheExitDialog() {
        val activity = started()
        (shadowOf(activity.webView).getJavascriptInterface("androidNative") as AndroidNativeBridge).confirmApplicationFinish()
        val dialog = awaitDialog() as AlertDialog
        assertEquals(activity.getString(R.string.app_finish_dialog_title), dialog.text(androidx.appcompat.R.id.alertTitle))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { true }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun purchaseCallsReachThePurchaseManager() {
        val activity = started()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("androidNative") as AndroidNativeBridge
        val scripts = ScriptRecorder.scripts(activity.webView)
        val error = "javascript:window.NativeProxyPurchaseInstance.onPurchaseProductError('{}');"
        // Without the store, setup fails and the screen reports it as a failed purchase.
        bridge.startPurchase("gem_100")
        // Each bridge call adds one script after main.js, so waiting for a count of 2 and then 3
        // matches one answer per call.
        awaitMain { scripts.size == 2 }
        bridge.finishPurchase("""{"orderId": "GPA.1234", "isSuccess": false}""")
        awaitMain { scripts.size == 3 }
        assertEquals(listOf(error, error), scripts.drop(1))
    }

    @Test
    fun customWebViewOpensExternalHostsAnswersAuthAndKeepsItsAspect() {
        val activity = started()
        val webView = activity.webView
        val client = webView.webViewClient
        // A host other than the game's returns true and is handed to an ACTION_VIEW activity; a
        // CDN page returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://faq.support.example/contact"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://faq.support.example/contact", opened.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, "$cdn/page"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // Auth for localhost is answered with the built-in credentials; for another host the
        // handler's cancel is called, which clears answered.
        var answered: Pair<String, String>? = null
        client.onReceivedHttpAuthRequest(webView, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answered = username to password }
        }, "localhost", "game")
        assertEquals("YOUR_USERNAME" to "YOUR_PASSWORD", answered)
        client.onReceivedHttpAuthRequest(webView, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answered = username to password }
            override fun cancel() { answered = null }
        }, "other.example", "game")
        assertEquals(null, answered)

        val parent = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY)
        // The view ignores the 320px parent spec and fits 16:9 inside the display size. At
        // 1600x1000 the display is taller than 16:9, so the width stays and the height is
        // 1600*9/16 = 900. At 2000x1000 it is wider, so the height stays and the width is
        // 1000*16/9 = 1777.78, truncated to 1777.
        webView.displaySize = Point(1600, 1000)
        webView.measure(parent, parent)
        assertEquals(1600 to 900, webView.measuredWidth to webView.measuredHeight)
        webView.displaySize = Point(2000, 1000)
        // Without forceLayout, measuring again with an unchanged spec would reuse the cached size
        // and miss the new display size.
        webView.forceLayout()
        webView.measure(parent, parent)
        assertEquals(1777 to 1000, webView.measuredWidth to webView.measuredHeight)
    }

    @Test
    fun messagesAndNewTokensAreLogged() {
        val service = Robolectric.buildService(YasuFirebaseMessagingService::class.java).create().get()
        // The builder's argument sets the recipient, not the sender, so the logged sender is null.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("event", "start").build())
        service.onNewToken("token-1")
        assertEquals(
            listOf("From: null", "Message data payload: {event=start}", "Refreshed token: token-1"),
            ShadowLog.getLogsForTag("YasuFCM").map { it.msg }
        )
    }
}
