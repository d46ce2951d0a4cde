/*
 * The app's start on this machine: MainActivity launched under Robolectric as a phone launches it,
 * against the game-server stand-in, printing the URL its WebView loaded, the cookie that was set
 * and each script sent to the page. Run it with the README's start command.
 */
package com.galnetra.shinycolors

import android.os.Looper
import android.webkit.CookieManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStore
import stubs.GameServer

/** What the phone has and this machine lacks: the game's servers and the device's key store. */
fun startHost() {
    GameServer.start()
    AndroidKeyStore.install()
}

/** Runs the main looper, as the phone's UI thread does, until condition holds while background work ends. */
fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        startHost()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val webView = activity.binding.webView
        // The page loads as on a phone: the WebView's client hears when it has finished.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        awaitMain { ScriptRecorder.scripts(webView).isNotEmpty() }
        println("loaded: ${webView.url}")
        println("cookie: ${CookieManager.getInstance().getCookie(activity.getString(R.string.param_cookie_url))}")
        controller.pause().resume()
        awaitMain { true }
        ScriptRecorder.scripts(webView).forEach { println("script: $it") }
    }
}
